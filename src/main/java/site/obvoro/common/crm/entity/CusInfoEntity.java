package site.obvoro.common.crm.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** A customer (客户) of a corp. */
@Entity
@Table(name = "cusinfo")
@EntityKey(fields = { "CorpNo_", "Code_" })
@Getter
@Setter
public class CusInfoEntity extends CustomEntity {

    /** The sales price the customer buys at, stored as its ordinal in OutUPLevel_. */
    public enum OutUPLevelEnum {
        零售价, 批发价, 出厂价
    }

    private Long UID_;
    private String CorpNo_;
    private String Code_;
    private String ShortName_;
    private OutUPLevelEnum OutUPLevel_;
}

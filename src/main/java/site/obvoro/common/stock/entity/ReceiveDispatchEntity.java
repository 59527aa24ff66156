package site.obvoro.common.stock.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/**
 * A receive/dispatch category (收发类别) of a corp: whether stock comes in (收) or goes out (发) by
 * it, three tags the corp may name (see SvrSalaryFuncColDefine) and a remark.
 */
@Entity
@Table(name = "t_receive_dispatch")
@EntityKey(fields = { "corp_no_", "code_" })
@Getter
@Setter
public class ReceiveDispatchEntity extends CustomEntity {

    /** The direction, stored as its ordinal in type_. */
    public enum ReceiveDispatchEnum {
        收, 发
    }

    private Long UID_;
    private String corp_no_;
    private String code_;
    private String name_;
    private ReceiveDispatchEnum type_;
    private String tag1_;
    private String tag2_;
    private String tag3_;
    private String remark_;
}

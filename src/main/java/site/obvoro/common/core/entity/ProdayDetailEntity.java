package site.obvoro.common.core.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** A box of a lot of a product made (分箱维护), kept in t_proday_detail. */
@Entity
@Table(name = "t_proday_detail")
@EntityKey(fields = { "CorpNo_", "PartCode_", "LotNo_" })
@Getter
@Setter
public class ProdayDetailEntity extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String PartCode_;
    private String LotNo_;
}

package site.obvoro.common.stock.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** The totals of a lot (批号) of a product: in, out, and its first receipt and latest issue. */
@Entity
@Table(name = "t_lotno_total")
@EntityKey(fields = { "CorpNo_", "PartCode_", "LotNo_" })
@Getter
@Setter
public class LotNoTotalEntity extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String PartCode_;
    private String LotNo_;
    private Double InNum_;
    private Double OutNum_;
    private FastDate FirstInDate_;
    private String FirstInNo_;
    private Datetime LastOutDate_;
    private String LastOutNo_;
    private FastDate ProductionDate_;
    /** What is left of the lot, kept by the sales returns (InNum_ less OutNum_ elsewhere). */
    private Double SurplusNum_;
}

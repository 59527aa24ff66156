package site.obvoro.common.stock.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/**
 * A movement of a lot (批号) of a product made by a document line: in (入库) or out (出库). An out
 * row names in SrcNo_ the document that brought the lot in; UsedNum_ of an in row is what has gone
 * out of it since.
 */
@Entity
@Table(name = "t_lotno_detail")
@EntityKey(fields = { "CorpNo_", "PartCode_", "LotNo_", "TBNo_", "SrcNo_", "CWCode_" })
@Getter
@Setter
public class LotNoDetailEntity extends CustomEntity {

    /** Stored as its ordinal in Type_. */
    public enum LotNoTypeEnum {
        入库, 出库
    }

    private Long UID_;
    private String CorpNo_;
    private String PartCode_;
    private String LotNo_;
    private String TBNo_;
    private FastDate TBDate_;
    private LotNoTypeEnum Type_;
    private Double Num_;
    private Double UsedNum_;
    private String CWCode_;
    private Boolean Final_;
    private String SrcNo_;
    /** The storage code of a receipt's line. */
    private String STCode_;
    /** When the lot was finished (finished-goods receipts). */
    private Datetime LotNoFinalTime_;
}

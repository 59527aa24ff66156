/*
 * Maps one TranC2H head by corp and document number. There are no save hooks, so the creator and
 * updater fields, Status_ and Final_ are all set by whoever posts the row.
 */
package site.obvoro.common.stock.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** The head of a stock document kept in TranC2H (库存盘点单 AE and others). */
@Entity
@Table(name = "TranC2H")
@EntityKey(fields = { "CorpNo_", "TBNo_" })
@Getter
@Setter
public class Tranc2hEntity extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String ID_;
    private String TB_;
    private String TBNo_;
    private FastDate TBDate_;
    // Holds a TypeEnum and is stored as the constant's position.
    private TypeEnum Type_;
    private String DeptCode_;
    private String SalesCode_;
    private String WHCode_;
    private Integer PayType_;
    private String Currency_;
    private Double ExRate_;
    private Double TOriAmount_;
    private Double Tax_;
    private Integer Status_;
    private Boolean Final_;
    private String ManageNo_;
    private String Remark_;
    private String UpdateUser_;
    private Datetime UpdateDate_;
    private String AppUser_;
    private Datetime AppDate_;
    private String CostCorpNo_;
    private Boolean ToCost_;

    /** Where a stock count came from (来源), stored as the ordinal. */
    public enum TypeEnum {
        /**
         * The stored number is the constant's place in this list, so 停线手动盘点 is 0 and 盘点报告生成 is 4.
         * Inserting or reordering constants changes the meaning of saved rows.
         */
        停线手动盘点, 在线手动盘点, 自动异常盘点, 云仓管理盘点, 盘点报告生成
    }
}

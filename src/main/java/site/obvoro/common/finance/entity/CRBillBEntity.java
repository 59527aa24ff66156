package site.obvoro.common.finance.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/**
 * A line of a customer's statement (对账单): the receivable Amount_ of a source document SrcNo_,
 * what the ERP billed of it (BillAmount_), and whether it waits to be offset.
 */
@Entity
@Table(name = "CRBillB")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" })
@Getter
@Setter
public class CRBillBEntity extends CustomEntity {

    /** How the line is offset (ARStatus_, by ordinal). */
    public enum ARStatusEnum {
        待冲账, 自动冲账
    }

    private Long UID_;
    private String CorpNo_;
    private String TBNo_;
    private Integer It_;
    private String SrcNo_;
    private Double Amount_;
    private Double BillAmount_;
    private ARStatusEnum ARStatus_;
    private Boolean Final_;
}

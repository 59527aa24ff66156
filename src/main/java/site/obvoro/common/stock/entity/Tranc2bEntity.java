/*
 * Maps one TranC2B line, keyed by corp, document number and line number It_. There are no save
 * hooks, so the caller sets every field, UpdateKey_ included.
 */
package site.obvoro.common.stock.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** A line of a stock document kept in TranC2B: a product's book stock, counted stock and difference. */
@Entity
@Table(name = "TranC2B")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" })
@Getter
@Setter
public class Tranc2bEntity extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String TBNo_;
    private Integer It_;
    private String PartCode_;
    private String Desc_;
    private String Spec_;
    private String Unit_;
    private String CWCode_;
    private Double Num_;
    private Double SpareNum_;
    private Double CostUP_;
    private Double OriUP_;
    private Double OriAmount_;
    private Double CurStock_;
    private Double NewStock_;
    private Boolean Final_;
    private String UpdateKey_;
}

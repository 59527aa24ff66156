package site.obvoro.common.pdm.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** A product (商品) of a corp. */
@Entity
@Table(name = "PartInfo")
@EntityKey(fields = { "CorpNo_", "Code_" })
@Getter
@Setter
public class PartinfoEntity extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String Code_;
    private String Brand_;
    private String Class1_;
    private String Desc_;
    private String Spec_;
    private String Unit_;
    private String BoxUnit_;
    private Integer BoxNum_;
    private String ReadmeUrl_;
    private Double InUP_;
    private Double CostUP_;
    private String IDCode_;
    // the warehouse the product is usually put in (shown on documents)
    private String DefaultCW_;
    // the product's usual warehouse
    private String CWCode_;
    // the product's stock is kept by lot numbers (批号管理)
    private Boolean UseLotNumber_;

    /** How the corp comes by the product (PartSource_, by ordinal). */
    public enum PartSourceEnum {
        外购, 自制, 委外
    }
}

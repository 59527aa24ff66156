package site.obvoro.common.scm.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** A supplier (供应商) of a corp, with the bank account it is paid to; Discount_ is the rate its purchase prices are given at. */
@Entity
@Table(name = "supinfo")
@EntityKey(fields = { "CorpNo_", "Code_" })
@Getter
@Setter
public class SupInfoEntity extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String Code_;
    private String SupAccountNo_;
    private String SupAccountBank_;
    private String ShortName_;
    private Double Discount_;
}

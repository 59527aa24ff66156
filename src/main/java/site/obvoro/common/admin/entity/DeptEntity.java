package site.obvoro.common.admin.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** A department (部门) of a corp. */
@Entity
@Table(name = "Dept")
@EntityKey(fields = { "CorpNo_", "Code_" })
@Getter
@Setter
public class DeptEntity extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String Code_;
    private String Name_;
    // the department's running amount of stock adjustments (盘点金额)
    private Double Amount_;
    // the prefix of the lot numbers of the department's receipts
    private String Remark_;
}

package site.obvoro.common.finance.accounting.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** An accounting item (核算项目) of a corp, named on the documents by its code. */
@Entity
@Table(name = "t_accounting_item")
@EntityKey(fields = { "corp_no_", "code_" })
@Getter
@Setter
public class AccountingItemEntity extends CustomEntity {
    private Long UID_;
    private String corp_no_;
    private String code_;
    private String name_;
}

package site.obvoro.common.trade.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/**
 * The cost price of a product in a month (ym_, yyyyMM), as the cost accounting worked it out: at
 * the month's opening (init_inup_) and at its end (inup_).
 */
@Entity
@Table(name = "t_stock_cost_total")
@EntityKey(fields = { "corp_no_", "ym_", "part_code_" })
@Getter
@Setter
public class StockCostTotalEntity extends CustomEntity {
    private Long UID_;
    private String corp_no_;
    private String ym_;
    private String part_code_;
    private Double init_inup_;
    private Double inup_;
}

package site.obvoro.common.stock.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/**
 * A movement counted in a stock check report (异动明细, t_stock_change_detail): the document line
 * tbno_/it_ that moved the product after the report's day; type_ true in, false out.
 */
@Entity
@Table(name = "t_stock_change_detail")
@EntityKey(fields = { "corp_no_", "report_no_", "tbno_", "it_" })
@Getter
@Setter
public class StockChangeDetailEntity extends CustomEntity {
    private Long UID_;
    private String corp_no_;
    private String report_no_;
    private FastDate tb_date_;
    private String tbno_;
    private Integer it_;
    private String part_code_;
    private String cw_code_;
    private Boolean type_;
    private Double num_;
}

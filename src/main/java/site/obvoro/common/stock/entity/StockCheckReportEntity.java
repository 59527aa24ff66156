package site.obvoro.common.stock.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/**
 * A line of a stock check report (盘点报告单, t_stock_check_report): a product's stock in a
 * warehouse on the booking day tb_date_ against the counted stock, with the movements since;
 * status_ 0 waits, 1 has made the count document tbno_, -1 needs none.
 */
@Entity
@Table(name = "t_stock_check_report")
@EntityKey(fields = { "corp_no_", "report_no_", "tb_date_", "part_code_", "cw_code_" })
@Getter
@Setter
public class StockCheckReportEntity extends CustomEntity {
    private Long UID_;
    private String corp_no_;
    private String report_no_;
    private FastDate tb_date_;
    private String part_code_;
    private String cw_code_;
    private FastDate work_date_;
    private Double cur_stock_;
    private Double rea_stock_;
    private Double num_;
    private Double in_num_;
    private Double out_num_;
    private Integer status_;
    private String tbno_;
}

package site.obvoro.common.finance.accounting.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/**
 * A document handed to accounting (t_ac_source_data): its kind, number, date and state; to_acc_
 * is set once accounting has made its voucher.
 */
@Entity
@Table(name = "t_ac_source_data")
@EntityKey(fields = { "corp_no_", "tb_no_" })
@Getter
@Setter
public class AcSourceDataEntity extends CustomEntity {
    private Long UID_;
    private String corp_no_;
    private String tb_;
    private String tb_no_;
    private FastDate tb_date_;
    private TbStateEnum tb_state_;
    private Boolean to_acc_;
    private Datetime update_time_;

    /** The state of the document when it was handed over, stored as the ordinal. */
    public enum TbStateEnum {
        草稿, 生效, 作废
    }
}

package site.obvoro.common.stock.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** Which warehouse of a cloud warehouse corp (net_) a local warehouse stands for. */
@Entity
@Table(name = "t_contrast_stockcw")
@EntityKey(fields = { "corp_no_", "cw_code_" })
@Getter
@Setter
public class ContrastStockcwEntity extends CustomEntity {
    private Long UID_;
    private String corp_no_;
    private String cw_code_;
    private String net_corp_no_;
    private String net_cw_code_;
}

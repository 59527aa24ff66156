package site.obvoro.common.csm.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** A corp's access to a cloud warehouse corp (csm_corp_no_) for its warehouse wh_code_; status_ 2 is approved. */
@Entity
@Table(name = "t_csm_access")
@EntityKey(fields = { "corp_no_", "wh_code_" })
@Getter
@Setter
public class CsmAccessEntity extends CustomEntity {
    private Long UID_;
    private String corp_no_;
    private String csm_corp_no_;
    private String wh_code_;
    private Integer status_;
}

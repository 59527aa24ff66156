package site.obvoro.common.admin.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** A corp (帐套) of the program. */
@Entity
@Table(name = "OurInfo")
@EntityKey(fields = { "CorpNo_" })
@Getter
@Setter
public class OurInfoEntity extends CustomEntity {

    /** The edition the corp works in, stored as its ordinal in Original_: its own trade, or a cloud warehouse. */
    public enum OriginalEnum {
        ERP, CSM
    }

    private Long UID_;
    private String CorpNo_;
    private String ShortName_;
    private OriginalEnum Original_;
}

package site.obvoro.common.pdm.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/**
 * The automatic safety stock of a product in a warehouse: the cycles (days) its lower and upper
 * limits cover, and the limits counted from its average daily sales.
 */
@Entity
@Table(name = "t_safestock_compute")
@EntityKey(fields = { "CorpNo_", "PartCode_", "CWCode_" })
@Getter
@Setter
public class SafestockComputeEntity extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String PartCode_;
    private String CWCode_;
    private Double DayAvgSaleNum_;
    private Double SafeStock_;
    private Double UpSafeStock_;
    private Double SafeCycle_;
    private Double UpSafeCycle_;
    private String UpdateUser_;
    private Datetime UpdateDate_;
    private String AppUser_;
    private Datetime AppDate_;

    @Override
    protected void onInsertPost(IHandle handle) {
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    protected void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }
}

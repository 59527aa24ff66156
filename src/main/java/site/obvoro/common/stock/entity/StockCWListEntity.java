/*
 * Maps one stockcwlist row by corp and warehouse code. On insert it fills the creator fields only
 * when they are empty, and each insert or update restamps the updater.
 */
package site.obvoro.common.stock.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** A warehouse (库别) of a corp. */
@Entity
@Table(name = "stockcwlist")
@EntityKey(fields = { "CorpNo_", "CWCode_" })
@Getter
@Setter
public class StockCWListEntity extends CustomEntity {

    /** 仓别属性, stored as its ordinal in RepairedCW_. */
    public enum RepairedCWEnum {
        /**
         * RepairedCW_ stores the position of the constant. Adding or moving a constant changes
         * what stored values mean; for example, 云仓 is 4.
         */
        标准仓, 在途仓, 维修仓, 寄卖仓, 云仓, 委外仓
    }

    private Long UID_;
    private String CorpNo_;
    private Integer It_;
    private String CWCode_;
    private String Remark_;
    private Boolean InUse_;
    private Boolean OutUse_;
    private Boolean Default_;
    private Boolean Temp_;
    private Boolean Disable_;
    private Boolean NotScan_;
    private Integer StockState_;
    private RepairedCWEnum RepairedCW_;
    private String Group_;
    private Integer WayDays_;
    private Integer LatestWayDays_;
    private Boolean IsCsm_;
    private Boolean UseCost_;
    private String CWAccount_;
    private String UpdateUser_;
    private Datetime UpdateDate_;
    private String AppUser_;
    private Datetime AppDate_;
    private String UpdateKey_;

    @Override
    protected void onInsertPost(IHandle handle) {
        // Only an entity without a creator gets a creator, time and new UpdateKey_. One that
        // already carries AppUser_ keeps all three as they are.
        if (AppUser_ == null) {
            AppUser_ = handle.getUserCode();
            AppDate_ = new Datetime();
            UpdateKey_ = Utils.newGuid();
        }
        // Each insert also stamps the updater, through the same hook that updates use.
        onUpdatePost(handle);
    }

    @Override
    protected void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

}

/*
 * Maps one ScanBCT row by corp and document number. The insert and update hooks fill the creator
 * and updater columns from the handle, so callers do not set them.
 */
package site.obvoro.common.stock.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** The head of a picking list (备货单, SN) in ScanBCT; its sales invoices name it in TranB1H.SBNo_. */
@Entity
@Table(name = "ScanBCT")
@EntityKey(fields = { "CorpNo_", "TBNo_" })
@Getter
@Setter
public class ScanbctEntity extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String TB_;
    private String TBNo_;
    private FastDate TBDate_;
    private String CusCode_;
    private String BCNo_;
    private String ManageNo_;
    private Double Amount_;
    private Integer ScanStatus_;
    private Integer Status_;
    private String Remark_;
    private String Logistics_;
    private String FastMail_;
    private String AppUser_;
    private Datetime AppDate_;
    private String UpdateUser_;
    private Datetime UpdateDate_;

    // An insert stamps both the creator and the updater as the same user. Each field gets its own
    // new Datetime, so the two times can differ slightly.
    @Override
    protected void onInsertPost(IHandle handle) {
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    // Later posts change only the updater and the update time; the creator fields stay as they
    // were.
    @Override
    protected void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }
}

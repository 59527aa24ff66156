/*
 * Maps one CLProduct row by corp and document number. Its save hooks stamp the creating and
 * updating user and time from the handle.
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

/**
 * A split product (拆零商品) registered to go back to its maker: one product line, whether it was
 * returned (IsReturn_, RetureDate_) and its state Finish_ (0 未完成, 1 已完成, 2 已结案).
 */
@Entity
@Table(name = "CLProduct")
@EntityKey(fields = { "CorpNo_", "TBNo_" })
@Getter
@Setter
public class ClproductEntity extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String TBNo_;
    private FastDate TBDate_;
    private Integer It_;
    private String PartCode_;
    private String Desc_;
    private String Spec_;
    private String Unit_;
    private Double Num_;
    private Double GoodUP_;
    private Double OriUP_;
    private Double OriAmount_;
    private String Remark_;
    private Boolean IsReturn_;
    private Datetime RetureDate_;
    private Integer Finish_;
    private String AppUser_;
    private Datetime AppDate_;
    private String UpdateUser_;
    private Datetime UpdateDate_;

    // A new row gets its creator and time, then falls through to onUpdatePost, so its update
    // fields are stamped at insert as well.
    @Override
    protected void onInsertPost(IHandle handle) {
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    // Each post of an existing row overwrites the updating user and time with the handle's user
    // and the current time.
    @Override
    protected void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

}

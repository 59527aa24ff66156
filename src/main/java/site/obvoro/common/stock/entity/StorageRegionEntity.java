/*
 * Maps one t_storage_region row by corp, warehouse and region code. It records who created the row
 * and when.
 */
package site.obvoro.common.stock.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import lombok.Getter;
import lombok.Setter;

/** A storage region (储位) of a warehouse; a first-level region has the warehouse as parent. */
@Entity
@Table(name = "t_storage_region")
@EntityKey(fields = { "corp_no_", "cw_code_", "st_code_" })
@Getter
@Setter
public class StorageRegionEntity extends CustomEntity {
    private Long UID_;
    private String corp_no_;
    private String cw_code_;
    private String st_code_;
    private String parent_code_;
    private Double max_stock_;
    private String created_user_;
    private Datetime created_time_;

    // Only inserts stamp created_user_ and created_time_. Updates have no hook, so they leave both
    // fields unchanged.
    @Override
    protected void onInsertPost(IHandle handle) {
        created_user_ = handle.getUserCode();
        created_time_ = new Datetime();
    }

}

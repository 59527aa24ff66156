package site.obvoro.common.stock.bo;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

/** The products of the corp by code, each read once. */
public class GetPartInfo {
    private final IHandle handle;
    private final Map<String, PartinfoEntity> items = new HashMap<>();

    public GetPartInfo(IHandle handle) {
        this.handle = handle;
    }

    /** The product of that code; refused when the corp has none. */
    public PartinfoEntity lookup(String partCode) throws WorkingException {
        PartinfoEntity item = items.get(partCode);
        if (item == null) {
            item = EntityOne.open(handle, PartinfoEntity.class, partCode)
                    .getElseThrow(() -> new WorkingException("商品 %s 于系统中不存在", partCode));
            items.put(partCode, item);
        }
        return item;
    }

}

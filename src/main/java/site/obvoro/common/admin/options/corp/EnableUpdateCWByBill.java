package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

/** A confirmed document writes its line's default warehouse back to the product. */
public class EnableUpdateCWByBill extends CorpOption {

    @Override
    public String getTitle() {
        return "单据生效时更新商品默认仓别";
    }

    public static boolean isOn(IHandle handle) {
        return isOn(handle, EnableUpdateCWByBill.class.getSimpleName());
    }

}

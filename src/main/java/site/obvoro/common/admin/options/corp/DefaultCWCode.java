package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

/** The warehouse a corp uses when none is chosen. */
@Component
public class DefaultCWCode extends CorpOption {

    @Override
    public String getTitle() {
        return "默认仓别";
    }

    /** The corp's default warehouse, empty when none is set. */
    public static String getString(IHandle handle) {
        return getValue(handle, DefaultCWCode.class.getSimpleName());
    }

}

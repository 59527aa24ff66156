package site.obvoro.common.ui;

import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;

/** The status a document search asks for: every document not voided (-2), 草稿, 生效 or 作废. */
public class StatusField {

    public static FormStringField get(String field) {
        return new SsrFormStyleDefault().getString("单据状态", field).toMap("-2", "所有有效单据").toMap("0", "草稿")
                .toMap("1", "生效").toMap("-1", "作废");
    }

}

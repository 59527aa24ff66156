// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.IForm;

/** The bar of menus a page shows beside its own, built for the user of the form. */
public interface IMenuBar {

    String buildMenusBar(IForm form);

}

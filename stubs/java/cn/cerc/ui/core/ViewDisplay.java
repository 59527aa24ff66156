// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.core;

/** How a block of a search form is shown; blocks take the ordinal, and 0 is the default. */
public enum ViewDisplay {
    /** Shown. */
    选择显示,
    /** Folded away until the user opens the form's further conditions. */
    默认隐藏,
    /** Shown, whatever the user chose. */
    强制显示
}

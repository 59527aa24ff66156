// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.security;

/** The menu group a form is listed under. */
public enum MenuGroupEnum {
    日常操作, 管理报表, 基本设置, 选购菜单, 其它工具
}

// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.ado;

/** Whether a record is in use; stored as its ordinal. */
public enum UsedEnum {
    未使用, 使用中, 已停用
}

package site.obvoro.common.admin.entity;

/** How a user may see a price: hidden, shown, or shown and changed. Stored as its ordinal. */
public enum TUserUPControl {
    upHide, upReadonly, upReadWrite
}

package site.obvoro.common;

/** The status of a finance document, stored as its ordinal in Status_. */
public enum TBStatusEnum {
    未生效, 已生效, 已作废
}

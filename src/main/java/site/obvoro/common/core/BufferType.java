package site.obvoro.common.core;

/** The kinds of values kept in MemoryBuffer (Redis). */
public enum BufferType {
    getUserForm, getShopping, getKanBan
}

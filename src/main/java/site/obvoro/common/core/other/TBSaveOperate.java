package site.obvoro.common.core.other;

/** How a kind of document saves its head and lines (see TBStore.getSaveOperate). */
public interface TBSaveOperate {
}

package site.obvoro.common.core.other;

/** How a kind of document changes its status (see TBStore.getStatusOperate). */
public interface TBStatusOperate {
}

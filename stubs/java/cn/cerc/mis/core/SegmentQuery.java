// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

/**
 * A query over a span of dates that could be answered in pieces; here the whole span is read in one
 * call, so every call is the first (and last) piece.
 */
public class SegmentQuery {

    public SegmentQuery(CustomService owner) {
    }

    /** Names the fields of the span's first and last day. */
    public SegmentQuery enable(String fromField, String toField) {
        return this;
    }

    public boolean isFirstTime() {
        return true;
    }

}

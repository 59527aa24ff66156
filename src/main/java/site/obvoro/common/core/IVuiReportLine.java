package site.obvoro.common.core;

/** A card whose answer is drawn as lines: key_ names a point of the axis, the other fields the value of each line. */
public interface IVuiReportLine {
}

package site.obvoro.common.core;

/** A card whose answer is drawn as a pie: key_ names a slice, value_ its size. */
public interface IVuiReportPie {
}

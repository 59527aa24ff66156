package site.obvoro.common.core;

/** A card whose answer is drawn as a list of figures: key_ names a figure, value_ is its value. */
public interface IVuiReportGroup {
}

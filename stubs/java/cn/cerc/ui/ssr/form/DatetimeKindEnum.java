// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.form;

/** What a time input asks for. */
public enum DatetimeKindEnum {
    Datetime, Date, YearMonth
}

// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/** A point in time, written as yyyy-MM-dd HH:mm:ss. */
public class Datetime {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The value of an empty time: a field that holds none. */
    static final LocalDateTime EMPTY = LocalDateTime.of(1, 1, 1, 0, 0);
    protected final LocalDateTime value;

    public Datetime() {
        this(LocalDateTime.now().withNano(0));
    }

    public Datetime(LocalDateTime value) {
        this.value = value;
    }

    /** Reads yyyy-MM-dd HH:mm:ss, yyyy-MM-dd or yyyyMM. */
    public Datetime(String text) {
        this(parse(text));
    }

    static LocalDateTime parse(String text) {
        String s = text.trim();
        if (s.length() == 6)
            return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4)), 1).atStartOfDay();
        if (s.length() == 10)
            return LocalDate.parse(s).atStartOfDay();
        return LocalDateTime.parse(s.substring(0, 19).replace(' ', 'T'));
    }

    static LocalDateTime of(Object value) {
        if (value instanceof Datetime)
            return ((Datetime) value).value;
        if (value instanceof Timestamp)
            return ((Timestamp) value).toLocalDateTime();
        if (value instanceof LocalDateTime)
            return (LocalDateTime) value;
        if (value instanceof java.sql.Date)
            return ((java.sql.Date) value).toLocalDate().atStartOfDay();
        if (value instanceof LocalDate)
            return ((LocalDate) value).atStartOfDay();
        return parse(value.toString());
    }

    /** The units a time is counted in. */
    public enum DateType {
        Day, Month
    }

    /** This time moved by offset units. */
    public Datetime inc(DateType type, int offset) {
        return new Datetime(type == DateType.Day ? value.plusDays(offset) : value.plusMonths(offset));
    }

    /** The days from the day of other to the day of this time, or the calendar months between their months. */
    public int subtract(DateType type, Datetime other) {
        if (type == DateType.Month)
            return (value.getYear() - other.value.getYear()) * 12 + value.getMonthValue() - other.value.getMonthValue();
        return (int) ChronoUnit.DAYS.between(other.value.toLocalDate(), value.toLocalDate());
    }

    /** Earlier (below 0), the same time (0) or later. */
    public int compareTo(Datetime other) {
        return value.compareTo(other.value);
    }

    /** The time in a pattern of DateTimeFormatter, such as yyyy-MM-dd. */
    public String format(String pattern) {
        return value.format(DateTimeFormatter.ofPattern(pattern));
    }

    /** The first day of the month. */
    public FastDate toMonthBof() {
        return new FastDate(value.toLocalDate().withDayOfMonth(1));
    }

    /** The last day of the month. */
    public FastDate toMonthEof() {
        LocalDate day = value.toLocalDate();
        return new FastDate(day.withDayOfMonth(day.lengthOfMonth()));
    }

    /** The day, as yyyy-MM-dd. */
    public String getDate() {
        return isEmpty() ? "" : value.toLocalDate().toString();
    }

    public boolean isEmpty() {
        return value.equals(EMPTY);
    }

    public LocalDateTime asLocalDateTime() {
        return value;
    }

    /** This time is later than other. */
    public boolean after(Datetime other) {
        return value.isAfter(other.value);
    }

    /** yyyyMM */
    public String getYearMonth() {
        return value.format(DateTimeFormatter.ofPattern("yyyyMM"));
    }

    public FastDate toFastDate() {
        return new FastDate(value.toLocalDate());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Datetime && ((Datetime) obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return isEmpty() ? "" : value.format(FORMAT);
    }

}

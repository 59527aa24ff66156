// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.UUID;

/** Small helpers on texts and numbers. */
public class Utils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    /** A new unique key, 32 hexadecimal digits in braces-free form. */
    public static String newGuid() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /** Rounds half up; scale -2 keeps two decimals, scale 2 rounds to hundreds. */
    public static double roundTo(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(-scale, RoundingMode.HALF_UP).doubleValue();
    }

    /** The text is a number (digits, a sign, a decimal point). */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[-+]?\\d+(\\.\\d+)?");
    }

    /** The text with its quotes doubled, to stand inside quotes in SQL. */
    public static String safeString(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("'", "''");
    }

    /** The whole part of the value (its decimals dropped). */
    public static double trunc(double value) {
        return value < 0 ? Math.ceil(value) : Math.floor(value);
    }

    /** The text with every oldText replaced by newText. */
    public static String replace(String text, String oldText, String newText) {
        return text.replace(oldText, newText);
    }

    /** The smallest whole number not below the value. */
    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static String formatFloat(String pattern, double value) {
        return new DecimalFormat(pattern).format(value);
    }

    public static String encode(String text, String charset) {
        try {
            return URLEncoder.encode(text, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static int strToIntDef(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return def;
        }
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    /** The part of text from position start (counted from 1) of length count. */
    public static String copy(String text, int start, int count) {
        if (text == null || start > text.length())
            return "";
        int from = Math.max(start, 1) - 1;
        return text.substring(from, Math.min(text.length(), from + count));
    }

    /** The text without blanks at either end; empty for null. */
    public static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    /** Where sub first stands in text, counted from 1; 0 when it does not. */
    public static int pos(String sub, String text) {
        return text.indexOf(sub) + 1;
    }

    public static double strToDoubleDef(String text, double def) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return def;
        }
    }

}

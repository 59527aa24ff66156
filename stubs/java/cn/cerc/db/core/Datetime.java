// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** A point in time, written as yyyy-MM-dd HH:mm:ss. */
public class Datetime {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final LocalDateTime value;

    public Datetime() {
        this.value = LocalDateTime.now().withNano(0);
    }

    public LocalDateTime asLocalDateTime() {
        return value;
    }

    @Override
    public String toString() {
        return value.format(FORMAT);
    }

}

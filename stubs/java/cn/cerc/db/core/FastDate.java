// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import java.time.LocalDate;

/** A day, written as yyyy-MM-dd. */
public class FastDate extends Datetime {

    public FastDate() {
        this(LocalDate.now());
    }

    public FastDate(LocalDate date) {
        super(date.atStartOfDay());
    }

    public FastDate(String text) {
        this(Datetime.parse(text).toLocalDate());
    }

    public LocalDate asLocalDate() {
        return value.toLocalDate();
    }

    @Override
    public String toString() {
        return isEmpty() ? "" : value.toLocalDate().toString();
    }

}

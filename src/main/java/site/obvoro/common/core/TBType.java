package site.obvoro.common.core;

import site.obvoro.common.core.other.TBNotSupportException;

/**
 * The kinds of documents (单别); a document number starts with its name. The ordinal is stored
 * (TranHAE.Type_, where 1 marks the stock counts that 盘点清单查询 lists), so constants keep their
 * places: new ones go at the end.
 */
public enum TBType {
    AA, AE, AB, AD, AG, AH, AI, AL, AM, AO, AQ, BA, BC, BE, BG, BI, BO, BQ, BR, CE, CL, DA, FA, IW, MK, ML,
    OD, OP, OW, RA, RB, SN, AP, AR, PA, PB;

    /** The kind of that name, or null when there is none. */
    public static TBType of(String name) {
        for (TBType item : values())
            if (item.name().equals(name))
                return item;
        return null;
    }

    /** The kind of that name; a name of no kind is refused. */
    public static TBType ofElseThrow(String name) throws TBNotSupportException {
        TBType result = of(name);
        if (result == null)
            throw new TBNotSupportException(name);
        return result;
    }
}

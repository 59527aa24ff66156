// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

/** The kinds of values the framework keeps in MemoryBuffer (Redis). */
public class SystemBuffer {

    public enum User {
        /** The input of a query, kept so that an export can run it again. */
        ExportKey
    }

}

// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.page;

/** A query to export or print again: its service and the key its input is kept under (see ServiceExport). */
public class ExportFile {
    private final String service;
    private final String key;

    public ExportFile(String service, String key) {
        this.service = service;
        this.key = key;
    }

    public String getService() {
        return service;
    }

    public String getKey() {
        return key;
    }

}

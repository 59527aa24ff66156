package site.obvoro.common;

import cn.cerc.mis.core.Application;

/** The program's configuration, read from its settings (application.properties). */
public class MyConfig {

    /**
     * The edition the setting obvoro.product names: PLC is the chain-store edition (Product4PLC),
     * anything else the standard one.
     */
    public static ProductImpl product() {
        if ("PLC".equalsIgnoreCase(Application.getProperty("obvoro.product", "")))
            return new Product4PLC();
        return new ProductImpl() {
        };
    }

}

package site.obvoro.common;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import cn.cerc.mis.core.Application;

/** Groups of corps that work in their own way, as the program's settings name them. */
public class CustomerList {

    /**
     * The corps of the customer group "GZ jewelry", whose delivery notes print the available stock of the line's own
     * warehouse: the setting obvoro.customers.gz-jewelry (corp numbers separated by commas).
     */
    public static List<String> CustomerGZJewelryList() {
        return Arrays.stream(Application.getProperty("obvoro.customers.gz-jewelry", "").split(","))
                .map(String::trim)
                .filter(corpNo -> !corpNo.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * The corps whose transfer lines name their own source and target warehouses: the setting
     * obvoro.customers.langwang-csm (corp numbers separated by commas).
     */
    public static List<String> langWangCsmCorpNos() {
        return Arrays.stream(Application.getProperty("obvoro.customers.langwang-csm", "").split(","))
                .map(String::trim)
                .filter(corpNo -> !corpNo.isEmpty())
                .collect(Collectors.toList());
    }

}

package site.obvoro.common.pdm.bo;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import cn.cerc.mis.core.Application;

/**
 * Virtual products: codes that stand for no goods in a warehouse (fees, services), so they are
 * never counted or printed as stock. The codes are a setting of the program, obvoro.virtual-parts
 * (separated by commas).
 */
public class TVirtualProduct {
    private final Set<String> codes;

    public TVirtualProduct() {
        codes = Arrays.stream(Application.getProperty("obvoro.virtual-parts", "").split(","))
                .map(String::trim)
                .filter(code -> !code.isEmpty())
                .collect(Collectors.toSet());
    }

    public boolean IsVirtual(String partCode) {
        return codes.contains(partCode);
    }

}

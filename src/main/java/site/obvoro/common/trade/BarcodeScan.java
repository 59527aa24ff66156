package site.obvoro.common.trade;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** The input a barcode scanner types into, placed where its owner puts it. */
public class BarcodeScan extends UIComponent {

    public BarcodeScan() {
        super(null);
        setId("barcodeScan");
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"text\" id=\"%s\" name=\"barcode\" placeholder=\"请扫描条码\"/>", getId());
    }

}

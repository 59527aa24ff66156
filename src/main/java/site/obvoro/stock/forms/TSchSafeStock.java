/*
 * Builds a safe-stock alert report: search values, kept in a per-user memory buffer, are passed to
 * a local stock service, and the rows it returns are shown as card blocks on phones or as a grid
 * on other clients. When any shopping cart exists and a "tb" request parameter is present, the
 * page also adds checkboxes, an editable purchase quantity column, a footer add button and page
 * scripts so that rows can be posted into that cart. A toolbar link passes the service id and
 * export key to export, which queues an Excel export.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * The form is registered under module TStock and needs the base.product.manage permission;
 * prototype scope makes Spring create a new instance on each lookup.
 */
@Webform(module = "TStock", name = "安全库存报警", group = MenuGroupEnum.管理报表)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-10")
public class TSchSafeStock extends CustomForm {

    /**
     * Steps run in a fixed order: page chrome, search form, input check, service call, rendering,
     * export link, then any pending buffer message; a failed check or service call returns early
     * with only the message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("安全库存报警 ");

        // 加入底部菜单布局信息
        UIFooter footer = jspPage.getFooter();
        // Cart mode needs both a non-empty tb value and an existing cart, and this same test is
        // repeated further down; each isShop call reads four carts again.
        String toTB = getRequest().getParameter("tb");
        if (isShop() && !Utils.isEmpty(toTB)) {
            // A back link is added to the header only when resultUrl is given; resultName is used
            // as its label.
            String url = getRequest().getParameter("resultUrl");
            if (!Utils.isEmpty(url)) {
                String name = getRequest().getParameter("resultName");
                header.addLeftMenu(url, name);
            }
            footer.setCheckAllTargetId("chkPartCode");
            footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", jsString(toTB)));
        }

        // 加入工具条布局
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("安全库存报警");

        // 加入查询区
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSafeStock")) {

            // 加入加购物车代码
            if (isShop() && !Utils.isEmpty(toTB)) {
                // 获取勾选加入采购单中的值，存入勾选入购物车的标签中
                jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
                // The input handler rewrites the row's checkbox value as "PartCode_,num" whenever
                // the quantity is edited, which keeps the same "code,quantity" format the grid
                // writes when it first renders.
                jspPage.addScriptCode(html -> {
                    html.println("clearNearHidden();");
                    html.println("trCheck();");
                    html.println("trPosition();");
                    html.println("addShortcuts();");
                    html.println("$('#num').click(function(){this.select();});");
                    html.println("$('.dbgrid input[name=\"num\"]').on('input',function(){\n" +
                            "        var row = new GridRow($(this).closest('tr'));\n" +
                            "        var value = row.get('PartCode_')+','+row.get('num');\n" +
                            "        $(this).closest('tr').find('input[name=\"chkPartCode\"]').val(value);\n" +
                            "    });\n");
                });
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            DataRow row = new DataRow();
            search.dataRow(row);

            // Phones hide the optional fields by default and use the plain template; other clients
            // let the user choose which fields to show and use the "_pc" template, while the
            // "采购大于" field is always shown.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(
                    formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search
                    .addBlock(formStyle.getString("商品品牌", "BrandText_")
                            .dialog(new String[]{DialogConfig.showBrandDialog()}))
                    .display(display);
            search
                    .addBlock(formStyle.getString("商品类别", "PartClass_").dialog(new String[]{
                            "showProductClassDialog"}).readonly(true).placeholder("请点击选择大类"))
                    .display(display);
            search
                    .addBlock(formStyle.getString("安全库存", "Index_").toMap("", "默认排序").toMap("1", "安全库存下限升序排序")
                            .toMap("2", "安全库存下限降序排序").toMap("3", "安全库存上限升序排序").toMap("4", "安全库存上限降序排序"))
                    .display(display);
            // The pattern only limits what the browser accepts; the server re-checks the value
            // with Utils.isNumeric before querying.
            search.addBlock(formStyle.getString("采购大于", "daNum").patten("[0-9,.]*")
                    .placeholder("请输入数字")).display(ViewDisplay.强制显示.ordinal());

            // The 500-row default is set before loadConfig and readAll, so those later steps can
            // replace it.
            row.setValue("MaxRecord_", 500);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // An empty value skips the check; a non-empty value that is not numeric stops the page
            // before the service is called.
            if (!Utils.isEmpty(search.dataRow().getString("daNum")) && !Utils.isNumeric(search.dataRow().getString("daNum"))) {
                jspPage.setMessage("查询条件【采购大于】不是数字，请输入数字！");
                return jspPage;
            }

            // The class levels are added to a copy, so the search row is left as it was.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // A path such as "A->B->C" sets Class1_=A, Class2_=B and Class3_=C, and any deeper
            // levels are dropped; an empty string splits into one empty element, so Class1_ is set
            // to empty.
            String[] partClass = headIn.getString("PartClass_").split("->");
            if (partClass.length > 0) headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1) headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2) headIn.setValue("Class3_", partClass[2]);

            // On failure the page shows only the service message, with no grid and no export link.
            ServiceSign svr = StockServices.TAppStockCWT.DownloadHints.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");

            // Phones get stacked blocks: item and description, then current stock with its safety
            // limits, then quantities in progress, then picking and suggested purchase with a link
            // to the MRP page.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();
                VuiBlock2101 descBlock = new VuiBlock2101(chunk);
                descBlock.slot0(chunkStyle.getIt());
                descBlock.slot1(commonStyle.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));
                VuiBlock3201 stockBlock = new VuiBlock3201(chunk);
                stockBlock.slot0(commonStyle.getCustomString("当前库存", "Stock_", () -> {
                    return String.format("<font color='red'>%s</font>", dataOut.getDouble("Stock_", -4));
                }));
                stockBlock.slot1(chunkStyle.getNumber("安全下限", "SafeStock_"));
                stockBlock.slot2(chunkStyle.getNumber("安全上限", "UpSafeStock_"));
                VuiBlock3201 planBlock = new VuiBlock3201(chunk);
                planBlock.slot0(chunkStyle.getNumber("待进货量", "PurNum_"));
                planBlock.slot1(chunkStyle.getNumber("待生产量", "MakeNum_"));
                planBlock.slot2(chunkStyle.getNumber("待出货量", "OrdNum_"));
                VuiBlock2201 adviceBlock = new VuiBlock2201(chunk);
                adviceBlock.slot0(chunkStyle.getNumber("待领料量", "PlanNum_"));
                // The URL is built from the current dataOut record, so each card links to its own
                // part code.
                adviceBlock.slot1(chunkStyle.getNumber("建议采购", "AdvNum").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfoMRP");
                    url.putParam("code", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }));
                adviceBlock.ratio(1, 2);
            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);

                AbstractField select = null;
                if (isShop() && !Utils.isEmpty(toTB)) {
                    ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                    // The AH cart decides where the quantity comes from. If that cart exists, it
                    // is the upper limit minus current stock: UpSafeStock_ 100 and Stock_ 30 give
                    // "P001,70.0", while 100 and 120 give "P001,-20.0". Otherwise AdvNum is used
                    // as it stands.
                    ShoppingRecord record = shop.read(TBType.AH);


                    // 有采购购物车时按安全上限补足库存的数量勾选，否则取建议采购量
                    select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                    select.createText((dataRow, html) -> {
                        if (record != null) {
                            double num = dataRow.getDouble("UpSafeStock_") - dataRow.getDouble("Stock_");
                            html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s,%s\"/>", dataRow.getString("PartCode_"), num);
                        } else {
                            html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s,%s\"/>", dataRow.getString("PartCode_"), dataRow.getString("AdvNum"));
                        }
                    });
                }

                new ItField(grid);
                DescSpecField descCol = new DescSpecField(grid, "品名规格", "PartCode_");
                descCol.setShortName("");
                DoubleField stockCol = new DoubleField(grid, "当前库存", "Stock_", 4);
                stockCol.createText((dataRow, html) -> {
                    html.print("<font color='red'>%s</font>", dataRow.getDouble("Stock_", -4));
                });

                // The available stock column is added only when the corporate available-stock
                // option is on.
                boolean avaiStockOption = AvailableStockOption.isOn(this);
                DoubleField availCol = null;
                if (avaiStockOption) {
                    availCol = new DoubleField(grid, "可用库存", "AvaiStock_", 4);
                    availCol.createText((dataRow, html) -> {
                        html.print("<font color='red'>%s</font>", dataRow.getDouble("AvaiStock_", -4));
                    });
                }

                new DoubleField(grid, "安全下限", "SafeStock_", 4);
                new DoubleField(grid, "安全上限", "UpSafeStock_", 4);
                new DoubleField(grid, "待进货量", "PurNum_", 4);
                new DoubleField(grid, "待出货量", "OrdNum_", 4);
                new DoubleField(grid, "待生产量", "MakeNum_", 4);
                new DoubleField(grid, "待领料量", "PlanNum_", 4);
                DoubleField advCol = new DoubleField(grid, "建议采购", "AdvNum", 4);
                advCol.createUrl((dataRow, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", dataRow.getString("PartCode_"));
                    url.setTarget("_blank");
                });

                if (isShop() && !Utils.isEmpty(toTB)) {
                    // The quantity column is editable and starts from the same rule as the
                    // checkbox value, so the checkbox and the input agree until the script updates
                    // the checkbox. The script reads PartCode_ and num from each row.
                    DoubleField numCol = new DoubleField(grid, "采购数量", "num", 4);
                    StringField codeCol = new StringField(grid, "商品编号", "PartCode_");
                    numCol.setReadonly(false);


                    ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                    ShoppingRecord record = shop.read(TBType.AH);

                    numCol.createText((dataRow, html) -> {
                        if (record != null) {
                            double num = dataRow.getDouble("UpSafeStock_") - dataRow.getDouble("Stock_");
                            html.print(num + "");
                        } else {
                            html.print(dataRow.getString("AdvNum"));
                        }
                    });
                }


                // Each row gets a "设置" link that opens TFrmSafeStock.setSafeStock for its part
                // code.
                OperaField opera = new OperaField(grid);
                opera.setValue("设置").setShortName("");

                opera.createUrl((dataRow, url) -> {
                    url.setSite("TFrmSafeStock.setSafeStock");
                    url.putParam("partCode", dataRow.getString("PartCode_"));
                });
            }

            // 加入导出链接
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The link carries the service id and export key from this query, so the export
            // request can refer to the same result.
            UrlRecord exportUrl = section2.addUrl();
            exportUrl.setName("导出到XLS");
            exportUrl.setSite("TSchSafeStock.export");
            exportUrl.putParam("service", svr.id());
            exportUrl.putParam("exportKey", svr.getExportKey());

            // A message left in the buffer under "msg" is shown once and then cleared, so it does
            // not appear again on the next load.
            if (!"".equals(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * Hands the export to ExportExcelQueue, passing the form name and the export function id used
     * in the toolbar link.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchSafeStock", "TSchSafeStock.export");
    }

    // 任一类型的购物车存在时视为购物模式
    private boolean isShop() {


        // Reads four cart types; any one that exists turns on shopping mode. Every call makes all
        // four reads, with no caching.
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        ShoppingRecord da = shop.read(TBType.DA);
        ShoppingRecord mk = shop.read(TBType.MK);
        ShoppingRecord ah = shop.read(TBType.AH);
        ShoppingRecord fa = shop.read(TBType.FA);


        return da != null || mk != null || ah != null || fa != null;
    }

    // 以 \\uXXXX 形式输出字母数字以外的字符，用于 javascript 单引号字符串
    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Passes the requested function id to the base class default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}

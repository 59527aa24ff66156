/*
 * Serves the pages that keep the list of products exempt from scanning: one lists the current
 * exempt products for deletion, and the other picks products to add. execute and append each build
 * a search form backed by a per-user MemoryBuffer, turn the chosen class path into Class1_ to
 * Class3_, call a stock service, and render the rows as a phone chunk list or a PC grid with
 * checkboxes named checkBoxName. Submitting the checked codes goes to delete or savePartInfo,
 * which send one row per code to SaveWithoutScan and then redirect back. Result messages travel
 * through the buffer's "msg" entry, so each writer must use the same buffer name as the page that
 * reads it.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.stock.br.TFrmTranBR;

@Webform(module = "TStock", name = "免扫描设置", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(name = "李华", date = "2023-11-14")
public class TFrmPartWithoutScan extends CustomForm {

    /**
     * Builds the list page of exempt products, with the filters and the messages left by delete.
     */
    public IPage execute() {
        // 自定义文件报表基本头尾定义
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("免扫描设置");

        // 表尾按钮定义
        UIFooter footer = jspPage.getFooter();
        // The footer's check-all control and the row checkboxes share the id checkBoxName, so
        // renaming either breaks select-all.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("删除", "javascript:submitForm('form2')");

        // 表头描述
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("选择不需要的免扫描商品进行删除");

        // 操作链接
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName("增加免扫描商品");
        url.setSite("TFrmPartWithoutScan.append");

        // Buffer keyed by user code and this class's simple name; delete writes its message under
        // the same name, which is how that message reaches this page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartWithoutScan.class.getSimpleName())) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            // Defaults placed here are overridden by whatever loadConfig and readAll bring in
            // later.
            DataRow dataRow = new DataRow();
            // 默认单次加载500笔
            dataRow.setValue("MaxRecord_", 500);
            // 统一的搜索栏显示风格
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TFrmPartWithoutScan");
            // On phones the filter blocks start hidden and use the plain template; the branch
            // below switches PC users to selectable display and a separate "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                // 若为电脑，默认选择显示
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            {
                SsrFormStyleDefault style = search.defaultStyle();
                search.addBlock(style.getString("商品品牌", "Brand_").
                        dialog(DialogConfig.showBrandDialog())).display(display);
                search.addBlock(style.getString("商品类别", "PartClass_").
                        dialog("showProductClassDialog").
                        readonly(true)).display(display);
                search.addBlock(style.getString("上市年月", "pushMonth")
                        .dialog(DialogConfig.showYMDialog())
                        .patten("\\d{4}\\d{2}")
                ).display(display);

                SsrFormStyleExtends formStyle = new SsrFormStyleExtends();
                // The free-text search box and the MaxRecord_ count are combined into one custom
                // search button block instead of being listed as separate fields.
                search.addBlock(formStyle
                        .getCustomSearchButton(style
                                .getString("商品查询", "SearchText_").autofocus(true), "MaxRecord_"));
            }
            // Config loading and the request read must both finish before the row is copied below,
            // or the service would see only the defaults.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            // The row is copied so the class split below adds Class1_ to Class3_ to the service
            // input without changing the search form's own row.
            headIn.copyValues(search.dataRow());
            // The class path is split on "->"; for example "A->B->C" sets Class1_=A, Class2_=B and
            // Class3_=C, "A" sets only Class1_, and any fourth or later level is dropped.
            String[] partClass = headIn.getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // Fetches the products already marked as exempt, filtered by headIn.
            ServiceSign svr = StockServices.TAppPartWithoutScan.SearchWithoutScan.callLocal(this, headIn);
            if (svr.isFail()) {
                // On failure the page shows only the service message and returns early, so the
                // buffered "msg" is neither shown nor cleared on this request.
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // Checked rows post their Code_ values as checkBoxName to delete.
            form2.setAction("TFrmPartWithoutScan.delete");

            if (getClient().isPhone()) {
                // 手机版
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                {
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    {
                        // 描述规格
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        // The checkbox value is read through a supplier from dataOut's current
                        // record, so each rendered row posts its own Code_.
                        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("Code_")));
                        block.slot1(chunkStyle2.getDescSpecField(dataOut, "Code_").hideTitle());
                    }
                    {
                        // 品牌
                        VuiBlock1101 block = new VuiBlock1101(chunk);
                        block.slot0(chunkStyle.getRowString2("品牌", "Brand_"));
                    }
                    {
                        // 商品类别
                        VuiBlock1101 block = new VuiBlock1101(chunk);
                        // The class column on phones comes from a shared style helper, while the
                        // PC grid binds PartClassField to Class1_.
                        block.slot0(chunkStyle2.getPartClassField().row());
                    }
                }
            } else {
                // PC 版
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                {
                    // 选择项
                    AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                    select.createText((record, html) -> {
                        // The checkbox is written as raw HTML with the row's Code_ as its value,
                        // matching the name delete reads.
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("Code_"));
                    });
                }
                new ItField(grid);
                new StringField(grid, "品牌", "Brand_", 12);
                new PartClassField(grid, "商品类别", "Class1_");
                new DescSpecField(grid, "品名规格", "Code_");
                new StringField(grid, "单位", "Unit_", 3).setAlign("center");
            }
            // Flash message: a non-empty message is shown once and then reset to empty, so a
            // refresh does not repeat it.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Removes the checked products from the exempt list and always redirects back to the list
     * page.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartWithoutScan.class.getSimpleName())) {
            // All checked boxes share one name, so every selected code arrives as a separate
            // value; null means nothing was checked.
            String[] keys = getRequest().getParameterValues("checkBoxName");
            if (keys == null || keys.length == 0) {
                // Writes the warning to the buffer, which the list page shows after the redirect.
                buff.setValue("msg", "请先选择您需要删除的商品！");
                return new RedirectPage(this, TFrmPartWithoutScan.class.getSimpleName());
            } else {
                DataSet dataIn = new DataSet();
                // One dataset row per selected code, each with Control 0, so several products are
                // removed in a single service call.
                for (String key : keys) {
                    dataIn.append();
                    dataIn.setValue("PartCode_", key);
                    // 删除
                    dataIn.setValue("Control", 0);
                }

                // The same service is used for adding, and the Control value in each row chooses
                // between removal and addition.
                ServiceSign svr = StockServices.TAppPartWithoutScan.SaveWithoutScan.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", "选择的商品已从免扫描设置中删除");
                }
            }
        }
        // Success and failure both redirect, and execute reads the result message from the buffer.
        return new RedirectPage(this, TFrmPartWithoutScan.class.getSimpleName());
    }

    /**
     * Builds the picker page listing stock products that can be added to the exempt list, with an
     * extra stock column.
     */
    public IPage append() {
        // 自定义文件报表基本头尾定义
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmPartWithoutScan.class.getSimpleName(), "免扫描设置");
        header.setPageTitle("新增免扫描商品");

        // 表尾按钮定义
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("增加", "javascript:submitForm('form2')");

        // 表头描述
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("选择需要的免扫描商品进行添加");

        // This buffer name must equal the one savePartInfo builds from the class name plus
        // ".append", or its messages would never appear here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartWithoutScan.append")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            DataRow dataRow = new DataRow();
            // 默认单次加载500笔
            dataRow.setValue("MaxRecord_", 500);
            // 统一的搜索栏显示风格
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TFrmPartWithoutScan.append");
            // The template id is built from another form's class name, so the saved search layout
            // is tied to that name and not to this class.
            search.templateId(TFrmTranBR.class.getSimpleName() + "append_search");
            {
                SsrFormStyleDefault style = search.defaultStyle();
                search.addBlock(style.getString("商品品牌", "Brand_").
                        dialog(DialogConfig.showBrandDialog()));
                search.addBlock(style.getString("商品类别", "PartClass_").
                        dialog("showProductClassDialog").
                        readonly(true));
                // display(0) is used for the text search while the other blocks keep their default
                // display.
                search.addBlock(style.getString("商品查询", "SearchText_").autofocus(true)).display(0);
                // Unlike execute, the row count is an editable field, starting from the default of
                // 500.
                search.addBlock(style.getString("载入笔数", "MaxRecord_"));
                // The Stock_ flag is passed to the product service as a filter through headIn.
                search.addBlock(style.getBoolean("库存不等于零", "Stock_"));
                search.addBlock(style.getSubmitButton());
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Same class path split as in execute: up to three "->" levels fill Class1_ to
            // Class3_, and anything deeper is ignored.
            String[] partClass = headIn.getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // Here products come from the stock product selector rather than the exempt-list
            // search.
            ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // Checked codes post to savePartInfo, which adds them with Control 1.
            form2.setAction("TFrmPartWithoutScan.savePartInfo");

            if (getClient().isPhone()) {
                // 手机版
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                {
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    {
                        // 描述规格
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("Code_")));
                        block.slot1(chunkStyle2.getDescSpecField(dataOut, "Code_").hideTitle());
                    }
                    {
                        // 品牌
                        VuiBlock1101 block = new VuiBlock1101(chunk);
                        block.slot0(chunkStyle.getRowString2("品牌", "Brand_"));
                    }
                    {
                        // 商品类别
                        VuiBlock1101 block = new VuiBlock1101(chunk);
                        block.slot0(chunkStyle2.getPartClassField().row());
                    }
                }
            } else {
                // PC 版
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                {
                    // 选择项
                    AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                    select.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("Code_"));
                    });
                }
                new ItField(grid);
                new StringField(grid, "品牌", "Brand_", 12);
                new PartClassField(grid, "商品类别", "Class1_");
                new DescSpecField(grid, "品名规格", "Code_");
                new StringField(grid, "单位", "Unit_", 3).setAlign("center");
                // Only this grid shows stock, because the picker's service returns Stock_.
                new DoubleField(grid, "库存", "Stock_", 3);
            }
            // Shows and clears the message that savePartInfo left before redirecting here.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds the checked products to the exempt list and redirects back to the picker.
     */
    public IPage savePartInfo() {
        // The buffer name is built from the class name plus ".append", which gives the same string
        // as the literal used in append.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartWithoutScan.class.getSimpleName() + ".append")) {
            String[] keys = getRequest().getParameterValues("checkBoxName");
            if (keys == null || keys.length == 0) {
                buff.setValue("msg", "请先选择您需要添加免扫描的商品！");
                return new RedirectPage(this, TFrmPartWithoutScan.class.getSimpleName() + ".append");
            } else {
                DataSet dataIn = new DataSet();
                // Each selected code becomes one row with Control 1, the add counterpart of the
                // Control 0 rows sent by delete.
                for (String key : keys) {
                    dataIn.append();
                    dataIn.setValue("PartCode_", key);
                    // 添加
                    dataIn.setValue("Control", 1);
                }
                ServiceSign svr = StockServices.TAppPartWithoutScan.SaveWithoutScan.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", "商品免扫描设置成功");
                }
            }
        }
        // Returns to the picker rather than the list, so several batches can be added one after
        // another.
        return new RedirectPage(this, TFrmPartWithoutScan.class.getSimpleName() + ".append");
    }

    /**
     * Passes funcCode to the base class's callDefault, returning its result unchanged.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}

/*
 * Lists, creates, edits, deletes and exports split-product (拆零) records through page methods that
 * call StockServices.TAppCLProduct services and render the result. The list page (execute)
 * searches and shows records as a grid or, on phones, as chunk cards, and each record number links
 * to download, the edit page. append and update_status pass their result to download by writing
 * into a per-user MemoryBuffer named "TFrmCLProduct.modify" and then redirecting. delete writes
 * its outcome message into the "TFrmCLProduct" buffer, which execute reads and clears. Service
 * failures either become the page message or, in getCLInfo and getPartInfo, are thrown as a
 * WorkingException.
 */
package site.obvoro.stock.al;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Prototype scope makes Spring create a new instance of this form each time the bean is requested,
 * so the page methods never share instance state across requests.
 */
@Webform(module = "TPur", name = "拆零商品登记", group = MenuGroupEnum.选购菜单)
@Permission("purchase.order")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-11-20")
public class TFrmCLProduct extends CustomForm {

    /**
     * Builds the search and list page: the search row goes to the Search service, its dataOut
     * feeds both the phone and the desktop layout, and the service id and export key from the same
     * call feed the Excel link.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("拆零商品登记");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("拆零商品维护");

        UIFooter footer = jspPage.getFooter();
        // The footer button routes to append, which on a visit without a non-empty opera parameter
        // only shows the empty entry form.
        footer.addButton("增加", "TFrmCLProduct.append");

        // This buffer is keyed by the user code and the plain page name; delete leaves its result
        // message here, and that message is shown and cleared at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCLProduct");) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            DataRow dataRow = new DataRow();
            // The range defaults to the first day of the current month through today, so the first
            // search covers this month's records until the user changes the range.
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().getDate());
            // Caps the number of rows the search asks for at 500 unless the record-limit control
            // bound to MaxRecord_ changes it.
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).action("TFrmCLProduct").strict(false);
            search.templateId(TFrmCLProduct.class.getSimpleName() + "execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            search.addBlock(style.getString("拆零单号", "TBNo_"));
            // Offers -2 as the "all states" choice alongside 1 (returned) and 0 (not returned);
            // the chosen key is what reaches the service in IsReturn_.
            search.addBlock(style.getString("是否返厂", "IsReturn_").toMap("-2", "所有状态").toMap("1", "已返厂")
                    .toMap("0", "未返厂"));
            search.loadConfig(this);
            // Reading the request after loadConfig puts the user's submitted criteria into
            // search.dataRow() on top of the defaults set above, and that row is what the Search
            // call below receives.
            search.readAll(getRequest(), "submit");
            ServiceSign svr = StockServices.TAppCLProduct.Search.callLocal(this, search.dataRow());
            // On failure only the message is shown; no list, export link or buffered message is
            // added to the page.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get a card layout built from VuiChunk blocks and other clients get a
            // DataGrid; both read the same dataOut and show the same fields with the same label
            // mappings.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getIt());
                block4.slot1(chunkStyle2.getDescSpecField(dataOut,"PartCode_").hideTitle());
                
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                // The document number is shown with a status icon (SURE_STATUS when IsReturn_ is
                // true, DRAFT_STATUS otherwise) and links to download with tbNo, which opens the
                // edit page for that record.
                block11.slot0(chunkStyle2.getCustomRowString("单据编号", "TBNo_", () -> {
                    String tbno = dataOut.getString("TBNo_");
                    if (dataOut.getBoolean("IsReturn_")) {
                        return String.format(
                                "<img src=\"%s\" title=\"已返厂\"><a href=\"TFrmCLProduct.download?tbNo=%s\">%s</a>",
                                ImageConfig.SURE_STATUS(), tbno, tbno);
                    } else {
                        return String.format(
                                "<img src=\"%s\" title=\"未返厂\"><a href=\"TFrmCLProduct.download?tbNo=%s\">%s</a>",
                                ImageConfig.DRAFT_STATUS(), tbno, tbno);
                    }
                }));

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                block21.slot1(chunkStyle.getNumber("数量", "Num_"));
                block21.slot2(chunkStyle.getString2("单位", "Unit_"));

                VuiBlock3201 block31 = new VuiBlock3201(chunk);
                block31.slot0(chunkStyle2.getCustomString("返厂否", "IsReturn_", () -> {
                    if (dataOut.getBoolean("IsReturn_")) {
                        return "已返厂";
                    }
                    return "未返厂";
                }));
                block31.slot1(chunkStyle.getString2("返厂日期", "RetureDate_"));
                // Finish_ values 0, 1 and 2 map to 未完成, 已完成 and 已结案; any other value is shown as
                // its number, so 3 renders as "3".
                block31.slot2(chunkStyle2.getCustomString("结案否", "Finish_", () -> {
                    int finish = dataOut.getInt("Finish_");
                    String returnText = "" + finish;
                    switch (finish) {
                        case 0:
                            returnText = "未完成";
                            break;
                        case 1:
                            returnText = "已完成";
                            break;
                        case 2:
                            returnText = "已结案";
                            break;
                        default:
                            returnText = "" + finish;
                            break;
                    }
                    return returnText;
                }));

            } else {
                // The desktop grid builds its cells per row through createText callbacks,
                // producing the same icon-plus-link and label texts as the phone cards.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, "单据编号", "TBNo_", 6);
                col1.createText((row, html) -> {
                    String tbno = row.getString("TBNo_");
                    if (row.getBoolean("IsReturn_")) {
                        html.print(String.format("<img src=\"%s\" title=\"已返厂\"><a href=\"TFrmCLProduct.download?tbNo=%s\">%s</a>",
                                ImageConfig.SURE_STATUS(), tbno, tbno));
                    } else {
                        html.print(String.format("<img src=\"%s\" title=\"未返厂\"><a href=\"TFrmCLProduct.download?tbNo=%s\">%s</a>",
                                ImageConfig.DRAFT_STATUS(), tbno, tbno));
                    }
                });
                new DateField(grid, "单据日期", "TBDate_");
                new DescSpecField(grid, "品名规格", "PartCode_");
                new DoubleField(grid, "数量", "Num_");
                new StringField(grid, "单位", "Unit_", 3);
                StringField col6 = new StringField(grid, "返厂否", "IsReturn_", 4);
                col6.setAlign("center");
                col6.createText((row, html) -> {
                    if (row.getBoolean("IsReturn_")) {
                        html.print("已返厂");
                    } else {
                        html.print("未返厂");
                    }
                });
                new DateField(grid, "返厂日期", "RetureDate_");
                StringField col8 = new StringField(grid, "结案否", "Finish_", 4);
                col8.setAlign("center");
                // Same mapping as the phone card: 0, 1 and 2 become text labels, and anything else
                // is printed as the raw integer.
                col8.createText((row, html) -> {
                    int finish = row.getInt("Finish_");
                    switch (finish) {
                        case 0:
                            html.print("未完成");
                            break;
                        case 1:
                            html.print("已完成");
                            break;
                        case 2:
                            html.print("已结案");
                            break;
                        default:
                            html.print("" + finish);
                            break;
                    }
                });
            }

            // The export link carries the service id and export key of this search's result, so
            // the export request can refer back to it; export() hands that request to
            // ExportExcelQueue.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出到Excel");
            url.setSite("TFrmCLProduct.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message left by delete is shown only once: it is blanked right after display, so
            // refreshing the list does not repeat it.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Sets the returned flag of one record, identified by the tbNo request parameter, from the
     * returnStatus value. It stores the outcome in the modify buffer and redirects to download,
     * which shows that message on its next plain display.
     */
    public IPage update_status() {

        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCLProduct.modify");) {
            String tbNo = getRequest().getParameter("tbNo");
            String returnStatus = jspPage.getValue(buff, "returnStatus");
            // Only an empty value or the exact text "true" yields true: "" gives true, "false"
            // gives false, and "TRUE" also gives false because the comparison is case-sensitive.
            boolean isReturn = "".equals(returnStatus) || "true".equals(returnStatus);
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("IsReturn_", isReturn);
            // The flag travels in the dataset head and the document number in its single body row.
            dataIn.append().setValue("TBNo_", tbNo);
            ServiceSign svr = StockServices.TAppCLProduct.UpdateIsReturn.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "返厂状态更新完成！");
            }
        }
        return new RedirectPage(this, "TFrmCLProduct.download");
    }

    /**
     * Shows the entry form. When the request carries a non-empty opera parameter, it validates the
     * input, looks up the product and appends a new record. On success, the new document number is
     * stored under tbNo in the modify buffer and the browser is sent to download to edit it.
     */
    public IPage append() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCLProduct?pageno=1", "拆零商品登记");
        header.setPageTitle("增加记录");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCLProduct.modify");) {

            UIFormVertical form1 = jspPage.createForm();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form1.getId()));

            form1.setAction("TFrmCLProduct.append");
            StringField col1 = new StringField(form1, "单据日期", "TBDate_");
            col1.setReadonly(true);
            // The date field defaults to today and is read-only, so the stored TBDate_ is normally
            // the day of entry.
            form1.current().setValue(col1.getField(), new FastDate().getDate());
            StringField col2 = new StringField(form1, "商品编号", "PartCode_");
            col2.setPlaceholder("请选择商品");
            col2.setReadonly(true);
            // Because the field is read-only, the product code is filled through the product
            // dialog rather than typed.
            col2.setDialog(DialogConfig.showProductDialog());
            StringField col3 = new StringField(form1, "数量", "Num_");
            col3.setPlaceholder("数量不允许为0");
            StringField col4 = new StringField(form1, "备注", "Remark_");
            form1.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("拆零商品登记");

            // Without a non-empty opera parameter this is a plain display of the form, so nothing
            // is validated or saved.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // 获取单据表单基本信息
            String tbDate = col1.getString();
            String partCode = col2.getString();
            // The quantity text is parsed with 0 as the fallback, so an entry that yields the
            // fallback is refused by the zero check below just like an explicit 0; any non-zero
            // value, negatives included, passes.
            double num = Utils.strToDoubleDef(col3.getString(), 0);
            String remark = col4.getString();

            // 检查单据表单基本信息
            if (partCode == null || "".equals(partCode)) {
                jspPage.setMessage("商品编号不允许为空！");
                return jspPage;
            }
            if (num == 0) {
                jspPage.setMessage("请输入正确的数量！");
                return jspPage;
            }

            // getPartInfo throws WorkingException unless the product lookup returns exactly one
            // row, so an unknown code ends the request with that exception rather than a message
            // on the form.
            DataRow item = getPartInfo(partCode);
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("TBDate_", tbDate);
            headIn.setValue("It_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("Desc_", item.getString("Desc_"));
            headIn.setValue("Spec_", item.getString("Spec_"));
            headIn.setValue("Unit_", item.getString("Unit_"));
            headIn.setValue("Num_", num);
            headIn.setValue("GoodUP_", item.getDouble("GoodUP_"));
            headIn.setValue("OriUP_", item.getDouble("OriUP_"));
            headIn.setValue("OriAmount_", item.getDouble("OriUP_") * num);
            headIn.setValue("Remark_", remark);
            headIn.setValue("IsReturn_", false);
            headIn.setValue("Finish_", 0);
            ServiceSign svr = StockServices.TAppCLProduct.Append.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // Passing the new number through the buffer lets download open the record even though
            // the redirect below names no tbNo.
            buff.setValue("tbNo", svr.dataOut().head().getString("TBNo_"));
            return new RedirectPage(this, "TFrmCLProduct.download");
        }
    }

    /**
     * Edit page for one record, whose number is read through getValue with the modify buffer,
     * where append and update_status leave it. The record is reloaded from the Download service on
     * every visit.
     */
    public IPage download() throws WorkingException {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCLProduct?pageno=1", "拆零商品登记");
        header.setPageTitle("修改拆零商品记录");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCLProduct.modify");) {

            String tbNo = jspPage.getValue(buff, "tbNo");

            // Any failure of the Download service ends the page with a WorkingException instead of
            // showing an empty form.
            DataRow head = getCLInfo(tbNo);

            UIFormVertical form1 = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            // Once a record is marked returned, the save button is left out and quantity and
            // remark become read-only below. The submit path also refuses such a record, whatever
            // buttons are shown.
            if (!head.getBoolean("IsReturn_")) {
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form1.getId()));
            }

            form1.setAction("TFrmCLProduct.download");
            StringField col1 = new StringField(form1, "拆零单号", "TBNo_");
            col1.setReadonly(true);
            StringField col2 = new StringField(form1, "单据日期", "TBDate_");
            col2.setReadonly(true);
            StringField col3 = new StringField(form1, "品名", "Desc_");
            col3.setReadonly(true);
            StringField col4 = new StringField(form1, "规格", "Spec_");
            col4.setReadonly(true);
            StringField col5 = new StringField(form1, "商品编号", "PartCode_");
            col5.setReadonly(true);
            StringField col6 = new StringField(form1, "单位", "Unit_");
            col6.setReadonly(true);
            StringField col7 = new StringField(form1, "数量", "Num_");
            col7.setRequired(true).setPlaceholder("数量不允许为0");
            StringField col8 = new StringField(form1, "备注", "Remark_");
            StringField col9 = new StringField(form1, "更新人员", "UpdateName");
            col9.setReadonly(true);
            StringField col10 = new StringField(form1, "建档人员", "AppName");
            col10.setReadonly(true);

            if (head.getBoolean("IsReturn_")) {
                col7.setReadonly(true);
                col8.setReadonly(true);
            }
            // The loaded row fills the fields first, and readAll then takes any submitted values,
            // which the code below reads from col7 and col8.
            form1.setRecord(head);
            form1.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("拆零商品修改");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("删除此记录");
            url1.setSite("TFrmCLProduct.delete");
            url1.putParam("tbNo", tbNo);
            UrlRecord url2 = section2.addUrl();
            // The toggle link always asks for the opposite of the current flag: returned records
            // get returnStatus=false, all others get true.
            url2.setSite("TFrmCLProduct.update_status");
            if (head.getBoolean("IsReturn_")) {
                url2.setName("设为未返厂状态");
                url2.putParam("tbNo", tbNo);
                url2.putParam("returnStatus", "false");
            } else {
                url2.setName("设为已返厂状态");
                url2.putParam("tbNo", tbNo);
                url2.putParam("returnStatus", "true");
            }

            // A plain visit, without opera, shows and clears any message that update_status left
            // in the modify buffer.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                String msg = buff.getString("msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            // 获取表单信息
            double num = Utils.strToDoubleDef(col7.getString(), 0);
            String remark = col8.getString();

            // 检查表单基本数据
            if (num == 0) {
                // Same zero rule as append: a quantity that parses to 0 is refused before the
                // return check.
                jspPage.setMessage("请出入正确的数量！");
                return jspPage;
            }

            if (head.getBoolean("IsReturn_")) {
                jspPage.setMessage("该记录已经返厂，无法修改！");
                return jspPage;
            }

            // Starting from a copy of the freshly loaded record sends every other column to Modify
            // unchanged, so only Num_ and Remark_ take the submitted values.
            DataRow headIn = new DataRow();
            headIn.copyValues(head);
            headIn.setValue("Num_", num);
            headIn.setValue("Remark_", remark);
            ServiceSign svr = StockServices.TAppCLProduct.Modify.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            } else {
                jspPage.setMessage("拆零商品保存成功！");
                // After a successful save, the form is reloaded from the service so it shows the
                // stored values, including the update user.
                form1.setRecord(getCLInfo(tbNo));
                form1.readAll();
            }

            // Reached only after a successful save; a leftover buffered message, if any, replaces
            // the success text and is then cleared.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Fetches one record's head row through the Download service, keyed by TBNo_; a failure
     * becomes a WorkingException carrying the service message.
     */
    private DataRow getCLInfo(String tbNo) throws WorkingException {
        ServiceSign svr = StockServices.TAppCLProduct.Download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut().head();
    }

    /**
     * Deletes the record named by the tbNo parameter and leaves the result, with the number inside
     * the success text, in the list page's buffer, so execute shows it once after the redirect.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCLProduct");) {
            String tbNo = getRequest().getParameter("tbNo");
            ServiceSign svr = StockServices.TAppCLProduct.Delete.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", String.format("记录%s删除成功！", tbNo));
            }
            return new RedirectPage(this, "TFrmCLProduct");
        }
    }

    /**
     * Looks up a product by code through TAppPartStock.SelectProduct and returns its row, from
     * which append copies description, spec, unit and prices.
     */
    public DataRow getPartInfo(String partCode) throws WorkingException {
        // 获取商品信息
        ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                DataRow.of("PartCode_", partCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        // Exactly one row is required: zero rows and several matches both raise the same "product
        // does not exist" error.
        if (ds.size() != 1) {
            throw new WorkingException("该商品不存在，，请重新选择商品！");
        }
        return ds.current();
    }

    /**
     * Queues an Excel export under the id TFrmCLProduct.export, the same site the list page's
     * export link points at.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCLProduct", "TFrmCLProduct.export");
    }

    /**
     * Passes the function id straight to the base form's default handling, with no cases specific
     * to this page.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}

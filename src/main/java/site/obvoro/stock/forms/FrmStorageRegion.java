/*
 * Serves the web pages for keeping warehouse storage regions: a searchable list, forms to add a
 * region or a child region, an editor for a region's children and their maximum stock, a page
 * listing the parts held in one child region, and drill-down reports of stock movements per region
 * and per parent region. Each page reads its filters, calls one or more
 * StockServices.SvrStorageRegion services, and binds the returned DataSet to a grid or form. The
 * add-child, modify, delete, save and child-detail pages all share the user buffer keyed
 * "FrmStorageRegion.modify", which holds the current region's codes and a one-shot "msg" entry.
 * Pages that change data store their outcome in "msg" and redirect to modify, which shows the
 * message and then clears it.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * The prototype scope gives each request its own form instance, so state set while one page is
 * built is not shared with other requests.
 */
@Webform(module = "TStock", name = "库别储位维护", group = MenuGroupEnum.基本设置)
@Submenu(parent = "TFrmStockCW", order = 10, subname = "储位维护")
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmStorageRegion extends CustomForm {

    /**
     * Builds the entry list: a warehouse and region search, a grid of matching regions whose
     * operation link opens modify, and toolbar links to the two stock reports.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("库别储位维护");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmStorageRegion.append");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("设置库别储位");

        // The buffer is keyed by user and by the page name "FrmStorageRegion", so the search
        // values and any pending "msg" are kept per user for this list page only.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStorageRegion")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // With strict(false) the search does not reject the request when fields are missing,
            // so the first visit, which has no submitted values, still runs the query.
            search.action("FrmStorageRegion").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The warehouse field is read-only and filled from the part-stock dialog, so a user
            // can only pick an existing warehouse, not type one.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("仓别", "cw_code_")
                            .dialog(DialogConfig.showPartStockDialog())
                            .readonly(true)));
            // The region code block is added with display level 0, while the warehouse block keeps
            // the default, so the two blocks can be shown differently by the template.
            search.addBlock(formStyle.getCodeName("储位", "st_code_", "showStorageRegionDialog")).display(0);
            search.loadConfig(this);
            // Fills search.dataRow() from the request when "submit" is present and applies the
            // buffered values otherwise; the service call below then receives that row as its
            // filter.
            search.readAll(getRequest(), "submit");
            // A failed search stops the page after showing the service message, so no grid or
            // toolbar links are built on errors.
            ServiceSign svr = StockServices.SvrStorageRegion.searchStorageRegion.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The grid is bound directly to the service output; every column below reads a field
            // of that DataSet by name.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "储位", "st_code_", 4);
            StringField col2 = new StringField(grid, "上级储位", "parent_code_", 4);
            StringField col3 = new StringField(grid, "仓别", "cw_code_", 6);
            UserField col4 = new UserField(grid, "建档人员", "created_user_", "created_name_");
            StringField col5 = new StringField(grid, "建档日期", "created_time_", 6);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Each row's link carries the three codes that identify a region (parent, region,
            // warehouse), which modify and the pages it leads to read back as parent_code_,
            // st_code_ and cw_code_.
            opera.createUrl((record, url) -> {
                url.setSite("FrmStorageRegion.modify");
                url.putParam("parent_code_", record.getString("parent_code_"));
                url.putParam("st_code_", record.getString("st_code_"));
                url.putParam("cw_code_", record.getString("cw_code_"));
            });
            // The multi-line layout is built only for phone clients; other clients show the
            // columns in the order the fields were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }
            // These two links open the detail report (countStorageRegion) and the summary report
            // (countParentRegion).
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("FrmStorageRegion.countStorageRegion").setName("商品进出明细");
            section.addUrl().setSite("FrmStorageRegion.countParentRegion").setName("商品进出汇总");
            // Shows a pending message left in this page's buffer once, then blanks it so a reload
            // does not repeat it.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds a top-level region. On the first visit there is no "opera" parameter and only the empty
     * form is returned; after the save button submits, the append service is called with the
     * form's current row and the outcome is shown on the same page.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion", "库别储位维护");
        header.setPageTitle("新增库别储位");

        // The form posts back to this same method, which is how the second, saving pass is
        // reached.
        UIFormVertical form = new UIFormVertical(jspPage.getContent());
        form.setAction("FrmStorageRegion.append");
        form.setId("append");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section0 = new UISheetHelp(toolbar);
        section0.addLine("储位、仓别必须填写");
        StringField stField = new StringField(form, "储位", "st_code_");
        stField.setRequired(true);
        stField.setPlaceholder("储位不允许为空");
        StringField cwField = new StringField(form, "仓别", "cw_code_");
        cwField.setDialog(DialogConfig.showPartStockDialog());
        cwField.setRequired(true);
        cwField.setReadonly(true);
        cwField.setPlaceholder("仓别不允许为空");
        DoubleField stockField = new DoubleField(form, "最大储量", "max_stock_");
        // The zero is written before readAll, so the maximum stock field opens at 0 unless the
        // request supplies a value.
        form.current().setValue(stockField.getField(), 0);

        form.readAll();
        // Only the presence of "opera" separates a save from a plain visit; an empty or missing
        // value shows the form without calling the service.
        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }
        // The form's current row is sent as is, so its field names st_code_, cw_code_ and
        // max_stock_ must match what the append service reads.
        ServiceSign svr = StockServices.SvrStorageRegion.appendStorageRegion.callLocal(this, form.current());
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        jspPage.setMessage(String.format("储位【%s】添加成功！", dataOut.getString("st_code_")));
        // After a successful add the row is cleared, so the page is ready for another region while
        // the success message stays visible.
        form.current().clear();
        return jspPage;
    }

    /**
     * Adds a child under the region currently open in modify. Parent and warehouse come from the
     * shared modify buffer; if either is empty the user is sent back to modify with an explanatory
     * "msg" instead of seeing the form.
     */
    public IPage appendChildRegion() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion.modify", "修改库别储位信息");
        header.setPageTitle("新增子储位");

        // Uses the modify page's buffer key, so the codes read here are those of the region that
        // modify is showing.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStorageRegion.modify")) {
            String stCode = jspPage.getValue(buff, "st_code_");
            String parentCode = jspPage.getValue(buff, "parent_code_");
            String cwCode = jspPage.getValue(buff, "cw_code_");
            if (Utils.isEmpty(parentCode)) {
                buff.setValue("msg", "缓存失效，上级储位不能为空！");
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            if (Utils.isEmpty(cwCode)) {
                buff.setValue("msg", "缓存失效，仓别不能为空！");
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }

            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setAction("FrmStorageRegion.appendChildRegion");
            form.setId("append");

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine("储位、上级储位、仓别必须填写");
            // These fields use StCode_, ParentCode_ and CwCode_ names rather than the service's
            // names; the row sent to the service is rebuilt under st_code_ and the others further
            // down.
            StringField stField = new StringField(form, "储位", "StCode_");
            stField.setRequired(true);
            stField.setPlaceholder("储位不允许为空");
            StringField parentField = new StringField(form, "上级储位", "ParentCode_");
            parentField.setRequired(true);
            parentField.setReadonly(true);
            // The child's parent is the region being edited: if modify shows region A01 in
            // warehouse W1, the new child gets ParentCode_ = A01 and CwCode_ = W1, both read-only.
            form.current().setValue(parentField.getField(), stCode);

            StringField cwField = new StringField(form, "仓别", "CwCode_");
            cwField.setRequired(true);
            cwField.setReadonly(true);
            form.current().setValue(cwField.getField(), cwCode);
            DoubleField stockField = new DoubleField(form, "最大储量", "MaxStock_");
            form.current().setValue(stockField.getField(), 0);

            // readAll runs after the defaults are set, so submitted values take their place when
            // the form is posted.
            form.readAll();
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            // Maps the form's field names onto the names the append service expects; the same
            // appendStorageRegion service used by append is reused for children.
            DataRow headIn = new DataRow();
            headIn.setValue("st_code_", form.current().getString("StCode_"));
            headIn.setValue("parent_code_", form.current().getString("ParentCode_"));
            headIn.setValue("cw_code_", form.current().getString("CwCode_"));
            headIn.setValue("max_stock_", form.current().getDouble("MaxStock_"));
            // Every outcome, success or failure, ends in a redirect to modify with a "msg", so the
            // user returns to the parent's list of children, where the message is shown once.
            ServiceSign svr = StockServices.SvrStorageRegion.appendStorageRegion.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            DataSet dataOut = svr.dataOut();
            buff.setValue("msg", String.format("储位【%s】添加成功！", dataOut.getString("st_code_")));
            return new RedirectPage(this, "FrmStorageRegion.modify");
        }
    }

    /**
     * Edits one region. It looks up the region by its three codes, shows it in a header form, then
     * lists its child regions in a grid where each child's maximum stock is editable and saved
     * through saveData, plus links to each child's detail and a delete link.
     */
    public IPage modify() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion", "库别储位维护");
        header.setPageTitle("修改库别储位信息");

        // The script file and the init code drive the client-side save: initTran receives the
        // auto-save interval from TranAutoSave, and the header's save button calls saveTran, which
        // posts to saveData.
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptCode(html -> {
            html.println("clearNearHidden();");
            html.println("initTran('%s');", TranAutoSave.getSecond(this));
        });

        // The codes read here populate the shared buffer that appendChildRegion, delete, saveData
        // and modifyBody read back, so modify must be visited before those pages work.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStorageRegion.modify")) {
            String parCode = jspPage.getValue(buff, "parent_code_");
            String stCode = jspPage.getValue(buff, "st_code_");
            String cwCode = jspPage.getValue(buff, "cw_code_");
            // Parent and warehouse are checked, but the region code may be empty; an empty parent
            // or warehouse shows a message on an otherwise empty page.
            if (Utils.isEmpty(parCode)) {
                jspPage.setMessage("上级储位不允许为空！");
                return jspPage;
            }
            if (Utils.isEmpty(cwCode)) {
                jspPage.setMessage("仓别不允许为空！");
                return jspPage;
            }

            // getDataOutElseThrow throws ServiceExecuteException if the lookup fails, which this
            // method declares instead of showing a message.
            ServiceSign svr1 = StockServices.SvrStorageRegion.searchStorageRegion.callLocal(this,
                    DataRow.of("st_code_", stCode, "parent_code_", parCode, "cw_code_", cwCode));
            DataSet dataOut = svr1.getDataOutElseThrow();
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // This first binding is replaced at the later setRecord(data.head()), so the header
            // finally shows the children query's head.
            search.setRecord(dataOut.current());
            jspPage.setSearchWaitingId(search.getId());
            // The header fields are created with these labels on these field names; the region
            // code and warehouse are read-only and only max_stock_ is editable.
            new StringField(search, "上级储位", "st_code_", 4).setReadonly(true);
            new StringField(search, "储位", "parent_code_").setHidden(true);
            new StringField(search, "仓别", "cw_code_", 6).setReadonly(true);
            new StringField(search, "最大储量", "max_stock_", 4).setReadonly(false);
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmStorageRegion.saveData',this)");

            // Asks for regions whose parent is the current region: for region A01 in W1 the filter
            // is parent_code_ = A01, cw_code_ = W1, which yields A01's children.
            ServiceSign svr2 = StockServices.SvrStorageRegion.downloadStorageRegion.callLocal(this,
                    DataRow.of("parent_code_", stCode, "cw_code_", cwCode));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet data = svr2.dataOut();
            search.setRecord(data.head());

            UIForm acForm = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(data);
            grid.setId("grid");

            ItField it = new ItField(grid);
            // In the grid only max_stock_ is writable; have_stock_ is shown read-only next to it.
            AbstractField col1 = new StringField(grid, "储位", "st_code_", 4).setReadonly(true);
            AbstractField col2 = new DoubleField(grid, "最大储量", "max_stock_").setReadonly(false);
            AbstractField col3 = new DoubleField(grid, "剩余储量", "have_stock_").setReadonly(true);

            OperaField opera = new OperaField(grid);
            opera.setName("内容").setField("opera");
            // The child's codes are passed as stCode, parentCode and cwCode, distinct from the
            // st_code_ family, so modifyBody can read both the edited region (from the buffer) and
            // the chosen child side by side.
            opera.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmStorageRegion.modifyBody");
                url.putParam("stCode", record.getString("st_code_"));
                url.putParam("parentCode", record.getString("parent_code_"));
                url.putParam("cwCode", record.getString("cw_code_"));
            });
            // The delete link passes only the child's st_code_; delete takes the warehouse from
            // the shared modify buffer.
            OperaField fdDelete = new OperaField(grid);
            fdDelete.setField("fdDelete").setValue("删除");
            fdDelete.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmStorageRegion.delete");
                url.putParam("st_code_", record.getString("st_code_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
            UIFooter footer = jspPage.getFooter();
            // Opens appendChildRegion, which reads the parent and warehouse from the same buffer
            // this page uses.
            footer.addButton("增加", "FrmStorageRegion.appendChildRegion");
            // Shows a message left by a redirecting page (add child, delete, child save) and
            // clears it so it appears only once.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes one child region and always returns to modify. Missing warehouse or region code, a
     * service failure and success each leave their own "msg" for modify to show.
     */
    public IPage delete() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStorageRegion.modify")) {
            String cwCode = jspPage.getValue(buff, "cw_code_");
            // The region code comes from the request (the grid's delete link) while the warehouse
            // comes from the buffer, so both must be present for the delete to run.
            String stCode = getRequest().getParameter("st_code_");
            if (Utils.isEmpty(cwCode)) {
                buff.setValue("msg", "仓别不允许为空！");
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            if (Utils.isEmpty(stCode)) {
                buff.setValue("msg", "储位不允许为空！");
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            ServiceSign svr = StockServices.SvrStorageRegion.deleteStorageRegion.callLocal(this,
                    DataRow.of("st_code_", stCode, "cw_code_", cwCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            // The success message names the deleted code, for example "储位 B02 已删除" for a child
            // B02.
            buff.setValue("msg", String.format("储位 %s 已删除", stCode));
        }
        return new RedirectPage(this, "FrmStorageRegion.modify");
    }

    /**
     * Handles the AJAX save from modify's header button. It parses the "data" parameter as a
     * DataSet JSON, checks that the buffer still holds region, parent and warehouse, calls the
     * modify service and writes a ResultMessage straight to the response.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // The buffer only serves as a check here; the DataSet sent to the service is the posted
        // JSON, not rebuilt from the buffer values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStorageRegion.modify")) {
            String stCode = buff.getString("st_code_");
            String parentCode = buff.getString("parent_code_");
            String cwCode = buff.getString("cw_code_");
            if (Utils.isEmpty(stCode)) {
                rm.setMessage("储位不能为空！");
                // Each early return writes the message and returns null, since the reply has
                // already been written and no page is rendered.
                this.getResponse().getWriter().print(rm);
                return null;
            }
            if (Utils.isEmpty(parentCode)) {
                rm.setMessage("上级储位不能为空！");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            if (Utils.isEmpty(cwCode)) {
                rm.setMessage("仓别不能为空！");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            // The result flag is set to true only when the service succeeds; on failure the
            // message carries the service error and the flag keeps its default.
            ServiceSign svr = StockServices.SvrStorageRegion.modifyStorageRegion.callLocal(this, dataSet);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Shows one child region chosen in modify's grid. Without a submit it lists the parts stored
     * in that child; when the header's save is submitted it rewrites the child's maximum stock
     * through the modify service and returns to modify with a message.
     */
    public IPage modifyBody() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion.modify", "修改库别储位");
        header.setPageTitle("库别储位详情");

        jspPage.addScriptFile("js/modifyDocument-7.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStorageRegion.modify")) {
            String parCode = jspPage.getValue(buff, "parent_code_");
            String stCode = jspPage.getValue(buff, "st_code_");
            String cwCode = jspPage.getValue(buff, "cw_code_");
            // The child's codes come under the names used by modify's row link (parentCode,
            // cwCode, stCode), while parCode, stCode and cwCode above are the parent region's,
            // taken from the shared buffer.
            String childParentCode = jspPage.getValue(buff, "parentCode");
            String childCwCode = jspPage.getValue(buff, "cwCode");
            String childStCode = jspPage.getValue(buff, "stCode");
            // All three child codes are required; a missing one sends the user back to modify with
            // a reason in "msg".
            if (Utils.isEmpty(childParentCode)) {
                buff.setValue("msg", "上级储位不允许为空！");
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            if (Utils.isEmpty(childCwCode)) {
                buff.setValue("msg", "仓别不允许为空！");
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            if (Utils.isEmpty(childStCode)) {
                buff.setValue("msg", "储位不允许为空！");
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            // Fetches the child's own record; its values fill the read-only header fields and are
            // later reused as the body of the save request.
            ServiceSign svr1 = StockServices.SvrStorageRegion.searchStorageRegion.callLocal(this,
                    DataRow.of("parent_code_", childParentCode, "cw_code_", childCwCode, "st_code_", childStCode));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            // The header form uses the modify buffer, so its state is shared with the parent
            // page's form.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setRecord(dataOut.current());
            jspPage.setSearchWaitingId(search.getId());

            //上级储位
            AbstractField parField = new StringField(search, "上级储位", "ParentCode_", 4).setReadonly(true);
            // Each header field is bound under a new name (ParentCode_, StCode_, CwCode_,
            // MaxStock_) and filled from the child record, so the user sees the stored values
            // before editing.
            search.current().setValue(parField.getField(), dataOut.getString("parent_code_"));
            AbstractField stField = new StringField(search, "储位", "StCode_", 6).setReadonly(true);
            search.current().setValue(stField.getField(), dataOut.getString("st_code_"));
            AbstractField cwField = new StringField(search, "仓别", "CwCode_", 6).setReadonly(true);
            search.current().setValue(cwField.getField(), dataOut.getString("cw_code_"));
            AbstractField stockField = new DoubleField(search, "最大储量", "MaxStock_", 6).setReadonly(false);
            search.current().setValue(stockField.getField(), dataOut.getDouble("max_stock_"));

            // The button is created here and readAll returns it only when the request was
            // submitted with it, which separates saving from viewing.
            new ButtonField(search.getButtons(), "保存", "status", "save");

            ButtonField submit = search.readAll();
            if (submit != null) {
                // Looks up the parent region; a failed lookup throws rather than redirecting.
                ServiceSign svr2 = StockServices.SvrStorageRegion.searchStorageRegion.callLocal(this,
                        DataRow.of("parent_code_", parCode, "cw_code_", cwCode, "st_code_", stCode));
                DataSet dataParent = svr2.getDataOutElseThrow();
                DataSet dataIn = new DataSet();
                // The child rows are copied into a new DataSet so the edit does not touch dataOut,
                // which is still used after this block only if no submit occurred.
                dataIn.appendDataSet(dataOut, true);

                // The parent's record becomes the head of the request and the child rows form its
                // body.
                dataIn.head().copyValues(dataParent.current());
                dataIn.first();
                // Every body row gets the same edited value; for a submitted MaxStock_ of 50, each
                // copied child row is sent with max_stock_ = 50.
                while (dataIn.fetch()) {
                    dataIn.setValue("max_stock_", search.current().getDouble("MaxStock_"));
                }
                ServiceSign svr = StockServices.SvrStorageRegion.modifyStorageRegion.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmStorageRegion.modify");
                }
                buff.setValue("msg", "保存成功！");
                return new RedirectPage(this, "FrmStorageRegion.modify");
            }
            // Lists the parts held in the chosen child, filtered by its warehouse and region code.
            ServiceSign svr2 = StockServices.SvrStorageRegion.searchStoragePart.callLocal(this,
                    DataRow.of("cw_code_", childCwCode, "st_code_", childStCode));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet data = svr2.dataOut();
            // This replaces the header record set from the first search. The values bound earlier
            // are copied onto the new record first, so the header keeps showing them.
            data.head().copyValues(search.current());
            search.setRecord(data.head());
            UIForm acForm = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(data);
            grid.setId("grid");

            ItField it = new ItField(grid);
            // The grid shows each part's description and spec, its unit and its current quantity
            // in Num.
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "part_code_");
            StringField col2 = new StringField(grid, "单位", "Unit_");
            AbstractField col3 = new DoubleField(grid, "当前储量", "Num");

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
            // Unlike modify, a message is only shown here if something left one in the shared
            // buffer and it was not yet shown by modify.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 商品进出明细
     */
    public IPage countStorageRegion() {
        // Lists stored quantity per region for the chosen warehouse and region; each row's
        // quantity links to searchRegionDetail for that region's movements.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion", "库别储位维护");
        header.setPageTitle("商品进出明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看对应储位的商品储量");

        // This report keeps its own buffer key, so its filters do not mix with the list page's or
        // the modify page's.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStorageRegion.countStorageRegion")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.buffer(buff).dataRow(dataIn).strict(false);
            search.action("FrmStorageRegion.countStorageRegion")
                    .templateId(this.getClass().getSimpleName() + "_countStorageRegion_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("仓别", "cw_code_")
                            .dialog(DialogConfig.showPartStockDialog())
                            .readonly(true)));
            search.addBlock(formStyle.getCodeName("储位", "st_code_", DialogConfig.showStorageRegionDialog()));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The filter row built from the search form is passed unchanged to the count service.
            ServiceSign svr = StockServices.SvrStorageRegion.countStorageRegion.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm acForm = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "储位", "st_code_", 4);
            StringField col2 = new StringField(grid, "仓别", "cw_code_", 4);
            StringField col3 = new StringField(grid, "当前储量", "sum_", 4);
            // The link sends the region code twice, as st_code_ and as st_code__name, so the
            // detail page can fill both the code and its display name in its region picker.
            col3.createUrl((record, url) -> {
                url.setSite("FrmStorageRegion.searchRegionDetail");
                url.putParam("parent_code_", record.getString("parent_code_"));
                url.putParam("st_code_", record.getString("st_code_"));
                url.putParam("st_code__name", record.getString("st_code_"));
                url.putParam("cw_code_", record.getString("cw_code_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Lists stock movements for one region, reached from countStorageRegion's quantity link. The
     * codes from that link are seeded into the search row, extra filters for document type and
     * number are offered, and matching document lines fill the grid.
     */
    public IPage searchRegionDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion.countStorageRegion", "商品进出明细");
        header.setPageTitle("商品进出明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看对应储位的商品进出明细");

        // The codes are read through this report's own buffer key, so returning to the page keeps
        // the region it last showed.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStorageRegion.searchRegionDetail")) {
            String stCode = jspPage.getValue(buff, "st_code_");
            String cwCode = jspPage.getValue(buff, "cw_code_");
            String parentCode = jspPage.getValue(buff, "parent_code_");
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmStorageRegion.searchRegionDetail").buffer(buff).dataRow(dataIn).strict(false);
            // Document type and number filters start hidden on phones; on other clients a separate
            // template is used and they can be chosen for display.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchRegionDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchRegionDetail_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // Seeding the row before readAll means the region from the link becomes the default
            // filter; for st_code_ B02 both the code and the displayed name start as B02.
            dataIn.setValue("cw_code_", cwCode).setValue("st_code_", stCode)
                    .setValue("st_code__name", stCode).setValue("parent_code_", parentCode);
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品查询", "searchText_")));
            search.addBlock(formStyle.getString("仓别", "cw_code_").dialog(DialogConfig.showPartStockDialog()).readonly(true));
            search.addBlock(formStyle.getCodeName("储位", "st_code_", DialogConfig.showStorageRegionDialog()));
            search.addBlock(formStyle.getHiddenField("上级储位", "parent_code_"));
            // The empty key maps to "全部" (all), so choosing it leaves the document-type filter
            // blank, while the other two keys each pick one document type.
            search.addBlock(formStyle.getString("单别", "tb_")
                    .toMap("", "全部")
                    .toMap("AB", "进货单")
                    .toMap("BC", "销售单")).display(display);
            search.addBlock(formStyle.getString("异动单号", "tb_no_")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // A failure shows the service message and skips the grid.
            ServiceSign svr = StockServices.SvrStorageRegion.searchRegionDetail.callLocal(this, search.dataRow());

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm acForm = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");

            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "异动单号", "tb_no_");
            StringField col2 = new StringField(grid, "单据日期", "tb_date_", 4);
            StringField col3 = new StringField(grid, "储位", "st_code_", 4);
            StringField col4 = new StringField(grid, "仓别", "cw_code_", 4);
            DescSpecField col5 = new DescSpecField(grid, "品名规格", "part_code_");
            StringField col6 = new StringField(grid, "单位", "unit_", 4);
            StringField col7 = new StringField(grid, "数量", "sum_", 4);

            if (getClient().isPhone()) {
                // On phones an empty result adds a no-data block above the grid, though the grid
                // lines are still built.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * 商品进出汇总
     */
    public IPage countParentRegion() {
        // Reports total stored quantity per parent region; each total links to
        // searchRegionSummary, passing only the parent and warehouse codes.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion", "库别储位维护");
        header.setPageTitle("商品进出汇总");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看对应上级储位的商品总存储量");

        // Uses its own buffer key, separate from the detail report.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmStorageRegion.countParentRegion")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmStorageRegion.countParentRegion").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_countParentRegion_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("仓别", "cw_code_")
                            .dialog(DialogConfig.showPartStockDialog())
                            .readonly(true)));
            search.addBlock(formStyle.getCodeName("储位", "st_code_", DialogConfig.showStorageRegionDialog()));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The count service groups by parent region, so each row's parent_code_ is what the
            // link below needs.
            ServiceSign svr = StockServices.SvrStorageRegion.countParentRegion.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm acForm = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "储位", "st_code_", 4);
            StringField col2 = new StringField(grid, "仓别", "cw_code_", 4);
            StringField col3 = new StringField(grid, "当前储量", "sum_", 4);
            // Only parent_code_ and cw_code_ are passed, so the summary page lists every region
            // under that parent rather than a single one.
            col3.createUrl((record, url) -> {
                url.setSite("FrmStorageRegion.searchRegionSummary");
                url.putParam("parent_code_", record.getString("parent_code_"));
                url.putParam("cw_code_", record.getString("cw_code_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Shows stored quantity per part for the regions under one parent region, reached from
     * countParentRegion. The warehouse and parent from the link are seeded as defaults, and the
     * user can narrow by part text or region.
     */
    public IPage searchRegionSummary() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStorageRegion.countParentRegion", "商品进出汇总");
        header.setPageTitle("商品进出汇总");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看对应储位的商品储量");

        // The codes are read through this page's own buffer key before the search form is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStorageRegion.searchRegionSummary")) {
            String cwCode = jspPage.getValue(buff, "cw_code_");
            String parentCode = jspPage.getValue(buff, "parent_code_");
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmStorageRegion.searchRegionSummary").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchRegionSummary_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品查询", "searchText_")));
            search.addBlock(formStyle.getString("仓别", "cw_code_").dialog(DialogConfig.showPartStockDialog()).readonly(true));
            // Writing into dataIn before readAll makes the linked warehouse and the hidden parent
            // the default filter values.
            dataIn.setValue("cw_code_", cwCode);
            search.addBlock(formStyle.getCodeName("储位", "st_code_", DialogConfig.showStorageRegionDialog()));
            search.addBlock(formStyle.getHiddenField("上级储位", "parent_code_"));
            dataIn.setValue("parent_code_", parentCode);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The seeded parent code rides along in the hidden field, so a later search on this
            // page stays within the same parent region.
            ServiceSign svr = StockServices.SvrStorageRegion.searchRegionSummary.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "储位", "st_code_", 4);
            StringField col2 = new StringField(grid, "仓别", "cw_code_", 4);
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "part_code_");
            StringField col4 = new StringField(grid, "单位", "unit_", 4);
            StringField col5 = new StringField(grid, "当前储量", "sum_", 4);

            if (getClient().isPhone()) {
                // As on the detail page, phones get a no-data block when nothing matches, and the
                // grid lines are still added.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Every function id goes to the base class's callDefault; no id gets special handling here.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}

package site.obvoro.stock.ae;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-01-23")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    // 从Excel导入 ->begin
    // 点击[导入]按钮显示
    public IPage importFromExcel() throws InvocationTargetException, NoSuchMethodException, InstantiationException,
            IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改");
        header.setPageTitle("从Excel导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("注：导入盘点单一次不能超过1000笔，导入单据必须为空白单据！");

        // 定义表格、输入框
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // Carries the sheet number through the upload post so the import knows its target.
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        // 第一行
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // 第二行
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // 读取 excel， 并解析
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            // Shows a progress message when the import button is clicked. The button id is filled
            // into the selector.
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println(" showMsg('系统正在导入...');");
            html.println("});");
        });
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranAE.importFromExcel"); // 用户模板
            imp.init();
            // 下载模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            // 进行导入动作
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            imp.setTemplateId("TFrmTranAE.importFromExcel"); // 用户模板
            DataSet dataSet = imp.dataSet();
            // Read back from the hidden tbNo field placed on the form, so the import targets the
            // sheet the page was opened for.
            String tbNo = imp.dataSet().head().getString("tbNo");
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }
            // Only the current file entry is read.
            DataSet data = imp.readFileData(dataSet.current());
            // 读到目的表
            this.excelAppend(data, tbNo);
            return new RedirectPage(this, "TFrmTranAE.modify");
        } catch (ColumnValidateException err) {
            // Row and column are shown 1-based by adding 1. The text is escaped before it goes
            // into page markup.
            new UIText(form).setText(String.format("<p>%s</p>",
                    escapeHtml(String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            // Exception text is escaped before it goes into page markup.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    /**
     * Fills an empty count sheet from the Excel rows and saves it in one modify call. Any failure
     * (unknown product, failed lookup) throws before modify, so a failed import saves no rows.
     */
    private void excelAppend(DataSet dataSet, String tbNo) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify");
                TranAERecord obj = new TranAERecord(this)) {
            DataSet dataAE = obj.open(tbNo);
            // Imports only into a sheet with no body rows. Because the sheet starts empty, the
            // locate below only matches rows added earlier in this same import.
            if (!dataAE.eof()) {
                throw new WorkingException(String.format("单据 %s 已存在商品，不允许导入！", tbNo));
            }
            String WHCode = dataAE.head().getString("WHCode_");
            dataSet.first();
            while (dataSet.fetch()) {
                String partCode = dataSet.getString("PartCode_");
                double newStock = dataSet.getDouble("NewStock_");
                DataRow headIn = new DataRow();
                headIn.setValue("PartCode_", partCode);
                headIn.setValue("TB_", TBType.AE.name());
                // The product lookup uses the sheet's own warehouse, so CurStock_ is that
                // warehouse's stock.
                headIn.setValue("CWCode_", WHCode);
                ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                DataSet data = svr.dataOut();

                if (data.eof())
                    throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", partCode));
                // Duplicate part codes in the file collapse into one row whose NewStock_ is the
                // sum. For example, two rows of 3 and 4 give 7.
                if (dataAE.locate("PartCode_", partCode)) {
                    // 该商品已存在，只累加盘点单数
                    dataAE.setValue("NewStock_", dataAE.getDouble("NewStock_") + newStock);
                } else {
                    // 该商品不存在，则添加
                    dataAE.append();
                    // Source and target names differ pairwise. The product's Code_ becomes
                    // PartCode_ and Stock_ becomes CurStock_, the book stock that Num_ is measured
                    // against.
                    dataAE.copyRecord(data.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_",
                                    "Remark_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_",
                                    "Remark_"});
                    // recNo right after append is the row's 1-based position, used as its line
                    // number.
                    dataAE.setValue("It_", dataAE.recNo());
                    dataAE.setValue("CostUP_", 0);
                    dataAE.setValue("SpareNum_", 0);
                    dataAE.setValue("NewStock_", newStock);
                    dataAE.setValue("CWCode_", WHCode);
                    // Overwrites the Remark_ just copied from the product with the remark from the
                    // Excel row.
                    dataAE.setValue("Remark_", dataSet.getString("Remark_"));
                    dataAE.setValue("Final_", false);
                }
                // Recomputed for both new and merged rows, so merged rows get a fresh difference.
                // With CurStock_ 10 and NewStock_ 7, Num_ is -3.
                dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_"));
                // The amount follows the signed difference. For example, -3 × 2.5 gives -7.5.
                dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
            }
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            buff.setValue("msg", "添加成功！");
            // Records the final row count, after merging duplicates, for this sheet.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AE, tbNo, dataAE.size());
        }
    }

    /**
     * The result is written directly to the response, so null is returned in every case.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // 获取保存的字符串：data
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // A missing sheet number stops the save before any service call.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            // 调用服务 - 拉取数据
            LocalService svr1 = new LocalService(this, "TAppTranAE.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Posted head values overwrite the downloaded head before saving.
            dataOut.head().copyValues(dataSet.head());
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            FieldDefs defs = new FieldDefs();
            // Only these line fields are taken from the client. All other line fields keep the
            // values just downloaded.
            for (String code : Arrays.asList("It_", "CurStock_", "NewStock_", "Num_", "OriUP_", "OriAmount_", "Remark_",
                    "LotNo_", "DefaultCW_"))
                defs.add(code);
            for (dataSet.first(); dataSet.fetch(); ) {
                // Every posted It_ must already exist on the stored sheet. One unknown line stops
                // the save before modify, so nothing is written.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The line's CWCode_ is only taken when the per-line warehouse option is on and
                // the client actually sent that field.
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }
            ServiceSign svr = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // Stored after the response is written, on success and on failure alike.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    // 删除商品
    public void deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            // The sheet number comes from the user's buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = StockServices.TAppTranAE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return;
            }
            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");
            // When no line has that It_, nothing is removed, but the sheet is still passed to
            // modify unchanged.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            ServiceSign svr2 = StockServices.TAppTranAE.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
    }

    public IPage exportExcel() throws WorkingException {
        // Exports the modify form's data through the export queue, using this form's export
        // template.
        return new ExportExcelQueue(this).export("TFrmTranAE.modify", "TFrmTranAE.exportExcel");
    }

    public IPage importExcel()
            throws InstantiationException, IllegalAccessException, UnsupportedEncodingException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改库存盘点单");
        header.setPageTitle("从Excel文件导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("注：导入盘点单一次不能超过1000笔");

        // 定义表格、输入框
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        // 第一行
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // 第二行
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // 读取excel， 并解析
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.println("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranAE.importExcel"); // 用户模板
            imp.init();

            // 下载模板
            DataRow headIn = imp.dataSet().head();
            if ("true".equals(headIn.getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            // 进行导入动作
            if (!"true".equals(headIn.getString("importFile"))) {
                return jspPage;
            }
            DataSet dataSrc = imp.dataSet();
            if (dataSrc.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
                // The sheet number comes from the user's buffer, not from the request.
                String tbNo = jspPage.getValue(buff, "tbNo");
                // Every uploaded file entry is applied in turn to the sheet number kept in the
                // buffer.
                while (dataSrc.fetch()) {
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    // 读到目的表
                    this.excelModify(dataSet, tbNo);
                }
                buff.setValue("msg", "批次导入商品修改成功！");
                return new RedirectPage(this, "TFrmTranAE.modify");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    escapeHtml(String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    public IPage batchImportExcel()
            throws InstantiationException, IllegalAccessException, UnsupportedEncodingException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.setPageTitle("批次导入Excel");
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("将批次导出的盘点单，修改后重新导入！");
        // 定义表格、输入框
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // 第一行
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // 第二行
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        // 读取Excel，并解析
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.println("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranAE.batchImportExcel"); // 用户模板
            imp.init();

            DataRow record = imp.dataSet().head();
            if (!"true".equals(record.getString("importFile"))) {
                return jspPage;
            }
            // 进行导入动作
            DataSet dataSrc = imp.dataSet();
            if (dataSrc.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }
            // This buffer is keyed to the list form rather than the modify form, so the message
            // shows on the page the redirect below opens.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE")) {
                // Only the current file entry is read.
                DataSet dataSet = imp.readFileData(dataSrc.current());
                for (dataSet.first(); dataSet.fetch(); ) {
                    DataRow headIn = new DataRow();
                    // Each row names its own sheet, so one file can update several sheets.
                    headIn.setValue("TBNo_", dataSet.getString("TBNo_"));
                    headIn.setValue("Remark_", dataSet.getString("Remark_"));
                    headIn.setValue("PartCode_", dataSet.getString("PartCode_"));
                    headIn.setValue("NewStock_", dataSet.getDouble("NewStock_"));
                    // One service call per row. A failure stops the loop, but rows already sent
                    // have been updated.
                    ServiceSign svr = StockServices.TAppTranAE.UpdateStock.callLocal(this, headIn);
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                }
                buff.setValue("msg", "批次导入商品修改成功！");
                return new RedirectPage(this, "TFrmTranAE");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    escapeHtml(String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    /**
     * String.valueOf turns a null message into the text "null" rather than failing.
     */
    private static String escapeHtml(String text) {
        String value = String.valueOf(text);
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time.
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}

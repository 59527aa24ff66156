package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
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
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
@LastModified(name = "张伟", date = "2024-04-12")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    // 添加勾选的防伪码
    public IPage addSecurityCode() {
        // The selection page and the security-code page keep separate message buffers. Each
        // message is written to the buffer of the page the user is redirected to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.selectSecurityCode");
             MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.securityCode")) {
            String[] codes = getRequest().getParameterValues("checkBoxName");
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", "请选择要添加的防伪码");
                return new RedirectPage(this, "TFrmTranAH.selectSecurityCode");
            }
            for (String code : codes) {
                // Each checkbox value is "securityCode`AHNo`AHIt". A value with fewer than three
                // parts throws here.
                String[] arr = code.split("`");
                // 新增防伪码
                DataRow headIn = new DataRow();
                headIn.setValue("SecurityCode_", arr[0]);
                headIn.setValue("AHNo_", arr[1]);
                headIn.setValue("AHIt_", arr[2]);
                ServiceSign svr = StockServices.TAppTranAH.appendSecurityAH.callLocal(this, headIn);
                // Processing stops at the first failure. Codes added earlier in this loop stay
                // added.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranAH.selectSecurityCode");
                }
            }

            buffScan.setValue("msg", "添加成功");
        }
        return new RedirectPage(this, "TFrmTranAH.securityCode");
    }

    // 导出
    public IPage exportSecurityCode() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAH.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    // excel导入
    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // 导入页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("从Excel导入");

        // 页面辅助说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：导入文件模板需与导出的文件一致！");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // tbNo and it travel as hidden fields so the multipart post can read them back from the
        // import head.
        form.addHidden("tbNo", this.getRequest().getParameter("tbNo"));
        form.addHidden("it", this.getRequest().getParameter("it"));

        new UIText(form).setText("<p style=\"margin:1em 1em 1em 1em\">请选择要上传的excel文件：</p>");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName("导入").setId("importFile");

        jspPage.addScriptCode((html) -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");
            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });

        // 点击导入后
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init();
            // Without the importFile flag this is the first visit, so only the form is shown.
            if (!"true".equals(imp.dataSet().head().getString("importFile")))
                return jspPage;
            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            String it = imp.dataSet().head().getString("it");
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
            } else {
                // Only the current uploaded file is read here, unlike importExcel, which loops
                // over every file.
                var data = imp.readFileData(dataSet.current());
                excelAppend(data, tbNo, it);
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.securityCode")) {
                buff.setValue("msg", "导入完成！");
                return new RedirectPage(this, "TFrmTranAH.securityCode");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    // 从excel中添加防伪码
    private void excelAppend(DataSet data, String tbNo, String it) throws WorkingException {
        data.first();
        // Rows are appended one by one. A failure throws, leaving the earlier rows added, and the
        // message is shown on the import page.
        while (data.fetch()) {
            // 新增防伪码
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", data.getString("SecurityCode_"));
            headIn.setValue("AHNo_", tbNo);
            headIn.setValue("AHIt_", it);
            ServiceSign svr = StockServices.TAppTranAH.appendSecurityAH.callLocal(this, headIn);
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
        }
    }

    // 防伪码页扫码
    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.securityCode")) {
            // A missing or unreadable num counts as 1, so a plain scan adds the code. Only num <=
            // 0 deletes it.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String outBoxCode = jspPage.getValue(buff, "OutBoxCode_");
            String ahNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            // 防伪码请求参数，数量大于0为新增，否则为删除
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);

            ServiceSign svr = null;
            if (num > 0) {
                headIn.setValue("AHNo_", ahNo);
                headIn.setValue("AHIt_", it);
                if (Utils.isEmpty(outBoxCode)) {
                    svr = StockServices.TAppTranAH.appendSecurityAH.callLocal(this, headIn);
                } else {
                    headIn.setValue("OutBoxCode_", outBoxCode);
                    svr = StockServices.TAppTranAH.appendSecurityAHAll.callLocal(this, headIn);
                }
            } else
                svr = StockServices.TAppTranAH.deleteSecurityAH.callLocal(this, headIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranAH.securityCode");
            }

            // 取回新增后产生的序号
            if (num > 0)
                it = svr.dataOut().head().getString("AHIt_");

            buff.setValue("msg", "扫描成功！");
            buff.setValue("success", true);

            return new RedirectPage(this, "TFrmTranAH.securityCode").put("tbNo", ahNo).put("it", it);
        }
    }

    // 移除防伪码记录
    public IPage deleteSecurityAH() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.securityCode")) {
            String securityCode = getRequest().getParameter("securityCode");
            // 删除防伪码
            LocalService svr = new LocalService(this, "TAppTranAH.deleteSecurityAH");
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "TFrmTranAH.securityCode");
        }
    }

    // excel导入
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        // 导入页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.addLeftMenu("TFrmTranAH.modify", "修改库别调拨单");
        header.setPageTitle("从Excel文件导入");

        // 页面辅助说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可点击选择文件并上传excel文件");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        // 点击导入后
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            // These two corps use their own template, which supplies a SrcCWCode_ column per row.
            if ("131001".equals(this.getCorpNo()) || "912004".equals(this.getCorpNo()))
                imp.setTemplateId("TFrmTranAH_131001.importExcel");
            else
                imp.setTemplateId("TFrmTranAH.importExcel");
            imp.init();
            // The same action serves the page, the template download and the upload. The download
            // writes the response itself, so no page is returned.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if (!"true".equals(imp.dataSet().head().getString("importFile")))
                return jspPage;
            DataSet dataSrc = imp.dataSet();
            if (dataSrc.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }
            // The document number comes from the buffer of the modify page, which is also the
            // redirect target.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
                // 编号
                String tbNo = jspPage.getValue(buff, "tbNo");
                // 遍历excel文件，一次导入一个文件
                while (dataSrc.fetch()) {
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    // 修改
                    excelModify(dataSet, tbNo);
                }
                buff.setValue("msg", "批次导入商品修改成功！");
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    // 导出
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAH", "TFrmTranAH.exportList");
    }

    // 从excel中修改商品
    private void excelModify(DataSet dataSet, String tbNo) throws WorkingException, DataQueryException {
        // 查询单据
        var svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail())
            throw new WorkingException(svr1.message());
        var head = svr1.dataOut().head();
        var dataOut = svr1.dataOut();
        String srcWHCode = head.getString("SrcWHCode_");
        String tarWHCode = head.getString("TarWHCode_");
        // 提交修改的单据
        DataSet dataIn = new DataSet();
        // The header and all existing lines are copied in before the Excel rows, so modify
        // receives the whole document, not only the imported lines.
        dataIn.head().copyValues(head);
        dataIn.appendDataSet(dataOut);
        // 设置要copy的字段
        String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_"};
        String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_"};

        // 逐行合并excel数据
        dataSet.first();
        while (dataSet.fetch()) {
            String partCode = dataSet.getString("PartCode_");
            DataRow headIn = new DataRow();
            headIn.setValue("TB_", TBType.AH.name());
            // The product is always looked up in the header's source warehouse, even when the
            // line's SrcCWCode_ comes from the Excel row.
            headIn.setValue("CWCode_", srcWHCode);
            headIn.setValue("PartCode_", partCode);
            // 获取商品信息
            var svr3 = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
            if (svr3.isFail())
                throw new WorkingException(svr3.message());
            var data = svr3.dataOut();
            // No save happens for this file until the loop ends, so an unknown part rejects the
            // whole file.
            if (data.eof())
                throw new DataQueryException(String.format("未查询到商品%s，请检查其是否停用！", partCode));
            double num = dataSet.getDouble("Num_");
            // Quantities for a part already on the document are added to its existing line. For
            // corps 131001 and 912004 every Excel row becomes a new line instead, because each row
            // may carry its own source warehouse. After locate, the cursor stays on the matched
            // line, so the Remark_ and Num1_ updates below apply to that line.
            if ((dataIn.locate("PartCode_", partCode)) && (!"131001".equals(this.getCorpNo())) && (!"912004".equals(this.getCorpNo()))) {
                dataIn.setValue("Num_", dataIn.getDouble("Num_") + num);
            } else {
                dataIn.append();
                dataIn.copyRecord(data.current(), sourceFields, targetFields);
                // 公司代码
                dataIn.setValue("CorpNo_", getCorpNo());
                // 其他字段
                dataIn.setValue("TBNo_", tbNo);
                // It_ is the line's position in dataIn, so new lines are numbered after the
                // existing ones already loaded.
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("Num_", num);
                if ("131001".equals(this.getCorpNo()) || "912004".equals(this.getCorpNo()))
                    dataIn.setValue("SrcCWCode_", dataSet.getString("SrcCWCode_"));
                else
                    dataIn.setValue("SrcCWCode_", srcWHCode);
                dataIn.setValue("TarCWCode_", tarWHCode);
                dataIn.setValue("Final_", false);
                // A zero unit rate is stored as 1 so the Num1_ division stays defined.
                if (dataIn.getDouble("Rate1_") == 0)
                    dataIn.setValue("Rate1_", 1);
            }
            // On a merged line the remark of the last Excel row for that part wins.
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            // Recomputed for the current line after every Excel row, e.g. Num_ 24 with Rate1_ 12
            // gives Num1_ 2. Rate1_ cannot be 0 on lines appended here because of the check above.
            dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
        }
        var svr2 = StockServices.TAppTranAH.modify.callLocal(this, dataIn);
        if (svr2.isFail())
            throw new WorkingException(svr2.message());
    }

}

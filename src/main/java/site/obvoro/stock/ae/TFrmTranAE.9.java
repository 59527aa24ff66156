package site.obvoro.stock.ae;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
@LastModified(name = "王平", date = "2024-01-23")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    public IPage searchStockChangeDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE.stockCheckReport", "盘点报告单");
        String type = getRequest().getParameter("type_");
        if("1".equals(type)) {
            header.setPageTitle("进库明细");
        } else {
            header.setPageTitle("出库明细");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看进出库明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.stockCheckReport"})) {
            String reportNo = getRequest().getParameter("report_no_");
            String partCode = getRequest().getParameter("part_code_");
            String cwCode = getRequest().getParameter("cw_code_");

            ServiceSign svr = StockServices.TAppTranAE.searchStockChangeDetail.callLocal(this,
                    DataRow.of("report_no_", reportNo, "part_code_", partCode, "cw_code_", cwCode, "type_", type));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "盘点报告单号", "report_no_", 6);
            DateField col2 = new DateField(grid, "单据日期", "tb_date_");
            TBLinkField col3 = new TBLinkField(grid, "单据编号 ", "tbno_", "it_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "part_code_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, "单位 ", "Unit_", 2);
            col5.setAlign("center");
            StringField col6 = new StringField(grid, "仓别", "cw_code_", 4);
            col6.setAlign("center");
            DoubleField col8 = new DoubleField(grid, "数量 ", "num_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col8).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
            UISheetLine section4 = new UISheetLine(toolbar);
            section4.setCaption("数据合计");
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("num_").run();
            new StrongItem(section4).setName("数量合计").setValue(sum.getDouble("num_"));
        }
        return jspPage;
    }

    public IPage exportStockCheckReport() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmTranAE.class.getSimpleName(), "TFrmTranAE.exportStockCheckReport");
    }

    public IPage appendReport() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.stockCheckReport"})) {
            String tbDate = getRequest().getParameter("TBDate_");
            String partCode = getRequest().getParameter("PartCode_");
            String cwCode = getRequest().getParameter("CWCode_");
            if (Utils.isEmpty(tbDate)) {
                buff.setValue("msg", "选择的日期不允许为空！");
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            if (Utils.isEmpty(cwCode)) {
                buff.setValue("msg", "选择的仓别不允许为空！");
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            ServiceSign svr = StockServices.TAppTranAE.appendReport.callLocal(this,
                    DataRow.of("TBDate_", tbDate, "PartCode_", partCode, "CWCode_", cwCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else
                buff.setValue("msg", "增加报告单明细成功");
        }
        return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
    }

    public IPage importStockCheckReport() throws InvocationTargetException, NoSuchMethodException,
            InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("导入资料");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：导入文件模板需与导出的文件一致！");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        jspPage.addScriptCode(html -> {
            html.println("$('.scrallAreaForm').css({'display':'block','height':'auto','flex':'none'});");
        });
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
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranAE.importStockCheckReport");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }

            DataSet dset = imp.dataSet();
            if (dset.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
            } else {
                while (dset.fetch()) {
                    DataSet data = imp.readFileData(dset.current());
                    ServiceSign svr = StockServices.TAppTranAE.updateReaStock.callLocal(this, data);
                    if (svr.isFail())
                        throw new WorkingException(svr.dataOut().message());
                }
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranAE.stockCheckReport"})) {
                buff.setValue("msg", "导入完成！");
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    public void updateReaStock() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }
        ServiceSign svr = StockServices.TAppTranAE.updateReaStock.callLocal(this, dataSet);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(result);
    }

    public IPage updateReportStatus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.stockCheckReport"})) {
            String[] items = getRequest().getParameterValues("items");
            String status = getRequest().getParameter("opera");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾需要修改的明细");
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("status_", status);
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("report_no_", arr[0]);
                dataIn.setValue("tb_date_", arr[1]);
                dataIn.setValue("part_code_", arr[2]);
                dataIn.setValue("cw_code_", arr[3]);
            }
            ServiceSign svr = StockServices.TAppTranAE.updateReaStock.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", "修改成功！");

            return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
        }
    }

    /**
     * 根据选择的明细生成盘点单据
     */
    public IPage createAE() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.stockCheckReport"})) {
            String[] items = getRequest().getParameterValues("items");
            String deptCode = getRequest().getParameter("DeptCode");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾需要生成盘点单的明细");
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            if (Utils.isEmpty(deptCode)) {
                buff.setValue("msg", "部门不允许为空！");
                return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
            }
            DataSet dataIn = new DataSet();
            // 部门
            dataIn.head().setValue("DeptCode_", deptCode);
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("report_no_", arr[0]);
                dataIn.setValue("tb_date_", arr[1]);
                dataIn.setValue("part_code_", arr[2]);
                dataIn.setValue("cw_code_", arr[3]);
            }
            ServiceSign svr = StockServices.TAppTranAE.createAE.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", "生成盘点单成功！");

            return new RedirectPage(this, "TFrmTranAE.stockCheckReport");
        }
    }

    /**
     * 用于流程审批
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAE.modify"})) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head();
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            headIn.setValue("TB_", tbNo.substring(0, 2));

            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");// 传过来到的使用天数
                String isReuse = getRequest().getParameter("isReuse"); //是否重复使用标识
                String sign = getRequest().getParameter("Signature_"); // 传过来的签名文本
                String choose = getRequest().getParameter("choose");

                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranAE.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                buff.setValue("work_flow_", true);
            }

            return new RedirectPage(this, "TFrmTranAE.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 用于显示签核记录
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入盘点单！");
            return jspPage;
        }

        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("盘点单单号：%s", escapeHtml(tbNo)
                , Utils.isEmpty(cdsTranH.getString("Data_"))));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", cdsTranH.getString("Remark_")));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");
        new UIText(line4).setText(cdsTranH.getString("Remark"));

        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}

package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Component
@Scope("prototype")
@Webform(module = "TStock", group = MenuGroupEnum.日常操作, name = "库别调拨单")
@Permission("stock.tran.ah")
@LastModified(name = "李明", date = "2024-04-12")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    public IPage payAH() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.logisticsBill")) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items == null) {
                buff.setValue("msg", "请先勾选调拨单！");
                return new RedirectPage(this, "TFrmTranAH.logisticsBill");
            }
            DataSet dataIn = new DataSet();
            for (String tbNo : items) {
                String[] arr = tbNo.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }
            ServiceSign svr = StockServices.TAppTranAH.payAH.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "标识付款完成！");
            }
            return new RedirectPage(this, "TFrmTranAH.logisticsBill");
        }
    }

    public IPage saveTrackNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.setPageTitle("追踪单号录入");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询有物流单号没有输入追踪单号的在途调拨单");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:updateData('TFrmTranAH.save')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.saveTrackNo")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");

            UIFormHorizontal fh = jspPage.createSearch(buff);
            fh.setAction("TFrmTranAH.saveTrackNo");

            DateField fdStartDate = new DateField(fh, "起始日期", "TBDate_From");
            fdStartDate.setPlaceholder("yyyy-MM-dd");
            fdStartDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdStartDate.setRequired(true);
            fh.current().setValue(fdStartDate.getField(), new Datetime().inc(Datetime.DateType.Month, -2).toMonthBof().getDate());

            DateField fdEndDate = new DateField(fh, "截止日期", "TBDate_To");
            fdEndDate.setPlaceholder("yyyy-MM-dd");
            fdEndDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdEndDate.setRequired(true);
            fh.current().setValue(fdEndDate.getField(), new Datetime().toMonthEof().getDate());

            StringField fd5 = new StringField(fh, "物流单号", "FastMail_");
            fd5.setAutofocus(true);
            new ButtonField(fh.getButtons(), "查询", "submit", "search");
            fh.readAll();

            ServiceSign svr = StockServices.TAppTranAH.searchTrackNo.callLocal(this, fh.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid tabs = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(tabs);
            CusField tbCus = new CusField(tabs, "客户", "CusCode_", "CusName_");
            tbCus.setShortName("");

            StringField tbFm = new StringField(tabs, "物流单号", "FastMail_", 5);
            StringField tbDn = new StringField(tabs, "追踪单号", "TrackNo_", 4);
            tbDn.setReadonly(false);

            StringField tbDCW = new StringField(tabs, "目的地仓", "DestinationCWCode_", 4);

            if (this.getClient().isPhone()) {
                tabs.addLine().addItem(it, tbCus);
                tabs.addLine().addItem(tbFm, tbDn).setTable(true);
                tabs.addLine().addItem(tbDCW).setTable(true);
            }
        }
        return jspPage;
    }

    public void save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            this.getResponse().getWriter().print(result);
            return;
        }
        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), "FastMail_", "TrackNo_");
        }
        ServiceSign svr = StockServices.TAppTranAH.saveTrackNo.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(result);
    }

    public void saveArrivalDate() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            this.getResponse().getWriter().print(result);
            return;
        }
        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), "TBNo_", "ArrivalDate", "TBDate_", "Remark_");
        }
        ServiceSign svr = StockServices.TAppTranAH.saveArrivalDate.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(result);
    }

    public IPage searchIW() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH.modify", "库别调拨单");
        header.setPageTitle("入库申请单");

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAH.modify");
        try (buff) {
            String tbNo = page.getValue(buff, "tbNo");
            String whCode = page.getValue(buff, "TarWHCode_");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage("缓存出错，未找到调拨单号！");
                return page;
            }
            ServiceSign svr = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }
            EntityOne<CsmAccessEntity> csmEntity = EntityOne.open(this, CsmAccessEntity.class, where -> {
                where.eq("wh_code_", whCode)
                        .eq("status_", 2);
            });
            if (csmEntity.isEmpty()) {
                page.setMessage("请先接入云仓");
                return page;
            }
            ServiceSign svr1 = CsmServices.SvrTranIW.searchIwByAb.callRemote(
                    new RemoteToken(this, csmEntity.get().getCsm_corp_no_()),
                    DataRow.of("src_no_", tbNo, "netCorpNo", this.getCorpNo()));
            if (svr1.isFail(msg -> page.setMessage(msg))) {
                return page;
            }
            UIToolbar toolbar = page.getToolBar();
            DataSet dataOut = svr1.dataOut();
            // 单据信息
            UIFormHorizontal fh = page.createSearch();
            fh.setId("search");
            StringField dsTbNo = new StringField(fh, "单据编号", "tb_no_");
            dsTbNo.setReadonly(true);
            StringField dsStatus = new StringField(fh, "单据状态", "status_");
            dsStatus.setHidden(true);
            CodeNameField dsEntrustCorpNo = new CodeNameField(fh, "托管企业", "entrust_code_");
            dsEntrustCorpNo.setNameField("entrustName");
            dsEntrustCorpNo.setReadonly(true);
            CodeNameField dsSupcode_ = new CodeNameField(fh, "供应商", "sup_code_");
            dsSupcode_.setNameField("supName");
            dsSupcode_.setReadonly(true);
            StringField dsWarehouse = new StringField(fh, "单据日期", "tb_date_");
            dsWarehouse.setReadonly(true);
            StringField dsDate = new StringField(fh, "数量", "num_", 3);
            dsDate.setReadonly(true);
            StringField dsCustomerNo = new StringField(fh, "理货费用", "amount_", 3);
            dsCustomerNo.setReadonly(true);
            StringField dsDeliveryAddress = new StringField(fh, "备注", "remark_");
            dsDeliveryAddress.setReadonly(true);
            fh.setRecord(dataOut.head());

            //弹出详情
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(html -> {
                html.println("trPosition();");
            });
            UIForm acform = new UIForm(page.getDocument().getContent());
            DataGrid tabs = new DataGrid(acform);
            tabs.setDataSet(dataOut);
            tabs.setId("grid");
            tabs.getPages().setPageSize(10000);

            StringField tbIt = new StringField(tabs, "序", "it_", 2);
            tbIt.setReadonly(true);
            tbIt.setShortName("");

            DescSpecField tbPartDesc = new DescSpecField(tabs, "品名规格", "part_code_");
            tbPartDesc.createText((ds, sb) -> {
                String spec = Utils.isEmpty(ds.getString("spec_")) ? "" : new StringBuffer("-").append(ds.getString("spec_")).toString();
                sb.print(ds.getString("desc_") + spec);
            });

            DoubleField tbStQty = new DoubleField(tabs, "数量", "num_", 3);
            StringField tbUnit = new StringField(tabs, "单位", "unit_", 3);

            AbstractField price = new DoubleField(tabs, "理货价", "price_", 3);
            DoubleField tbSaAm = new DoubleField(tabs, "理货费用", "amount_", 3);

            UISheetUrl section = new UISheetUrl(toolbar);
            section.setCaption("打印报表");
            UrlRecord item = section.addUrl();
            item.setName("入库申请单");
            item.setSite("TFrmTranAH.sendIWPrint");
            item.putParam("service", csmEntity.get().getCsm_corp_no_());
            item.putParam("key", svr.getExportKey());
            item.putParam("tbNo", dataOut.head().getString("tb_no_"));
            item.putParam("status", dataOut.head().getString("status_"));
            item.putParam("type", "TranIW");
            item.putParam("class", "TExportTranIW");
            item.putParam("printClassName", "TRptTranIW");
            item.setTarget("_blank");

            if (this.getClient().isPhone()) {
                tabs.addLine().addItem(tbIt, tbPartDesc);
                tabs.addLine().addItem(tbStQty, tbUnit).setTable(true);
                tabs.addLine().addItem(price, tbSaAm).setTable(true);
            }
        }
        return page;
    }

    public IPage sendIWPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("FrmTranIW.modify?tbNo=%s", tbNo);
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.IW.name());
            buff.setValue("tableName", "inbound_apply_h");
            buff.setValue("lastUrl", url);
            buff.setValue("service", this.getRequest().getParameter("service"));
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }
}

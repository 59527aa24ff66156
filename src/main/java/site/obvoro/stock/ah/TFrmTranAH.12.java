package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-12")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    public interface TFrmTranAH_searchOWImpl extends PluginsImpl {

        void searchOW_attachColumn(IHandle handle, UIComponent grid);
    }
    public interface TFrmTranAH_modifyImpl extends PluginsImpl {
        /**
         *  生成调拨单的url，添加一个申请出库单连接
         *
         * @param sheetUrl  菜单栏
         * @param export  导出组件
         * @param service   服务名
         * @param key   key
         */
        void modify_attachUrl(UISheetUrl sheetUrl, ExportFile export, String service, String key);
    }
    public interface TFrmTranAH_importLotNoImpl extends PluginsImpl {
        /**
         * 添加一个栏位
         * @param grid  添加栏位的组件
         */
        void importLotNo_attachColumn(DataGrid grid);
    }

    //调拨单获取出库申请单
    public IPage searchOW() throws WorkingException, DataQueryException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAH.modify", "库别调拨单");
        header.setPageTitle("查看出库申请单");
        // 外部脚本引入
        page.addScriptFile("js/csm/outBound/FrmTranOW_modify.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.modify")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAH.searchOW")) {
                String tbNo = page.getValue(buff, "tbNo");
                String cwCode = page.getValue(buff, "SrcWHCode_");
                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", "销售单号不能为空！");
                    return new RedirectPage(this, "TFrmTranAH.modify");
                }

                // 获取客户企业号
                DataSet dataCsmAccess = EntityOne.open(this, CsmAccessEntity.class, where -> {
                    where.eq("wh_code_", cwCode);
                    where.eq("status_", 2);
                }).isEmptyThrow(() -> new DataQueryException("未申请接入云仓，请先申请通过后再操作！"))
                        .dataSet();
                String corpNo = dataCsmAccess.getString("csm_corp_no_");
                buff1.setValue("tbNo", tbNo);
                buff1.setValue("csm_corp_no_", corpNo);
                // 获取源单据的详细信息
                DataRow dataRow = new DataRow();
                dataRow.setValue("origin_no_", tbNo);
                ServiceSign svr = CsmServices.SvrTranOW.download.callRemote(new RemoteToken(this, corpNo), dataRow);
                DataSet dataOW = svr.dataOut();
                if (dataOW.eof()) {
                    buff.setValue("msg", "出库申请单号未找到，请检查数据");
                    return new RedirectPage(this, "TFrmTranAH.modify");
                }
                // 搜索框的展示
                UIFormHorizontal form = page.createSearch(buff);
                form.setRecord(dataOW.head());
                new StringField(form, "单据状态", "status_").setHidden(true);
                new StringField(form, "出库申请单号", "tb_no_").setReadonly(true);
                new CodeNameField(form, "托管企业", "entrust_code_").setNameField("est_name_").setReadonly(true);
                new StringField(form, "单据日期", "tb_date_").setReadonly(true);
                new StringField(form, "存储仓别", "wh_code_").setReadonly(true);
                new CodeNameField(form, "付款客户", "cus_code_").setNameField("cus_name_").setReadonly(true);
                new StringField(form, "计划交期", "out_date_").setReadonly(true);
                new StringField(form, "管理编号", "manage_no_").setReadonly(true);
                new StringField(form, "备注", "remark_").setReadonly(true);
                new StringField(form, "物流公司", "logistics_").setReadonly(true);
                new StringField(form, "物流单号", "fast_mail_").setReadonly(true);
                new StringField(form, "货运方式", "freight_way_").setReadonly(true);
                new DoubleField(form.getExpender(), "总数量",  "total_num_").setReadonly(true);
                new DoubleField(form.getExpender(), "总金额", "total_amount_").setReadonly(true);
                // 生成数据组件
                UIForm acForm = new UIForm(page.getContent());
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOW);
                grid.setId("grid");
                grid.getPages().setPageSize(10000);
                StringField it = new StringField(grid, "序", "it_", 2);
                it.setAlign("center");
                it.setShortName("");
                StringField col1 = new StringField(grid, "品名规格", "part_code_", 4);
                col1.createText((rs, html) -> html.print(escapeHtml(rs.getString("Desc_") + " " + rs.getString("Spec_"))));
                col1.setReadonly(true);
                AbstractField col2 = new DoubleField(grid, "库存量", "stock_", 4).setReadonly(true);
                AbstractField col3 = new DoubleField(grid, "数量", "num_", 3).setReadonly(true);

                // 插件添加栏位
                PluginsFactory.getPluginsList(this, TFrmTranAH_searchOWImpl.class)
                        .forEach(obj -> obj.searchOW_attachColumn(this, grid));
                AbstractField col6 = new DoubleField(grid, "体积", "Volume_", 4).setReadonly(true);
                AbstractField col7 = new DoubleField(grid, "重量", "Weight_", 4).setReadonly(true);
                AbstractField col8 = new StringField(grid, "出库单号", "os_no_", 4).setReadonly(true);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
                UIToolbar toolbar = page.getToolBar(this);
                ExportFile export =new ExportFile("SvrTranOW.download", svr.getExportKey());
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption("打印清单");
                UrlRecord url = section3.addUrl();
                url.setSite("TFrmTranAH.sendOWPrint");
                url.setName("出库申请单");
                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());
                url.putParam("tbNo", dataOW.head().getString("tb_no_"));
                url.putParam("status", dataOW.head().getString("status_"));
                url.putParam("class", "TExportTranOW");
                url.putParam("printClassName", "TRptTranOW");
                url.putParam("type", "TranOW");
            }
        }
        return page;
    }
    //发送打印
    public IPage sendOWPrint(){
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "TFrmTranAH.searchOW")) {
            // 获取参数
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAH.searchOW?tbNo=%s", buff.getString("tbNo"));
            // 写入参数
            buff1.setValue("command", "printFile");
            buff1.setValue("tbNo", tbNo);
            buff1.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff1.setValue("tb", TBType.OW.name());
            buff1.setValue("tableName", "outbound_apply_h");
            buff1.setValue("lastUrl", url);
            buff1.setValue("type", "");
            buff1.setValue("service", buff.getString("csm_corp_no_"));
            // 写入打印的参数
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff1.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage showFlowRecord() {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode((html)->{
            html.print("$('header').hide();");
        });
        //获取单号、获取签核记录
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入调拨单！");
            return jspPage;
        }
        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        // 数据不为空展示签核记录
        UISheetLine section = new UISheetLine(jspPage.getContent());
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(
                String.format("调拨单单号：%s", escapeHtml(tbNo), Utils.isEmpty(cdsTranH.getString("Data_"))));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");

        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }
    // 工作流签核接口
    public IPage check() {
        // 获取请求传来的数据并进行签核操作
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAH.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // 拒签时必须填写备注
            if ("0".equals(isAgree)) {
                if (remark == null || "".equals(remark)) {
                    buff.setValue("msg", "请输入拒签备注！");
                    return new RedirectPage(this,
                            String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
            }
            // 进行签核
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            DataRow headIn = dataIn.head();
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            headIn.setValue("TB_", tbNo.substring(0, 2));

            // 数字签名
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse)) {
                    if (Utils.isEmpty(expirationTime)) {
                        buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                        return new RedirectPage(this,
                                String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
                    }
                }
                if ("1".equals(isAgree)) {
                    if (Utils.isEmpty(sign)) {
                        buff.setValue("msg", "签名不允许为空！");
                        return new RedirectPage(this,
                                String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
                    }
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this,
                        String.format("TFrmTranAH.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranAH.modify?tbNo=" + tbNo);
        }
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

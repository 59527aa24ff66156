/*
 * Lets users pick lots for the lines of a TFrmTranAG document and records each pick as lot-detail
 * rows. selectLotNo builds the picking page; its footer either saves picks or posts the form back
 * with an opera parameter. That post-back runs the status-update service and redirects to the
 * document's edit form. save writes one inbound detail row per pick, and also a lot-total row when
 * the pick's source number equals the document number. updateNum_Status later sets those detail
 * rows' final flag and moves their quantity into or out of the matching lot totals.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.LotNoTotalEntity;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring create a new instance on each lookup of this handler.
 */
@Description("销售退货单批号实现类")
@Component
@Scope("prototype")
public class LotNo_AG extends Handle implements ILotNoImpl {

    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改");
        header.setPageTitle("选择批号");
    }

    /**
     * The redirect target after the document has been activated from the lot page.
     */
    public String getFormId() {
        return "TFrmTranAG.modify";
    }

    /**
     * selectLotNo calls this service with Status_ 1 when the lot page is submitted for activation.
     */
    public ServiceSign getServiceSign() {
        return TradeServices.TAppTranAG.update_status;
    }

    /**
     * Passed as the "Table" parameter to getLotData, which selects the document lines shown in the
     * grid.
     */
    public String getTable() {
        return "tranb2";
    }

    /**
     * Detail rows are keyed by part, lot, document number and source number, so repeating a pick
     * with the same four values targets the same row. A new row starts with UsedNum_ 0 and Final_
     * false; only updateNum_Status sets the flag.
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo) {
        // 导入进批号详情
        // 若是蓝单也要修改批号总表数据
        EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo, srcNo}).orElseInsert(
                (item) -> {
                    item.setCorpNo_(super.getCorpNo());
                    item.setPartCode_(partCode);
                    item.setLotNo_(lotNo);
                    item.setTBDate_(tbDate);
                    item.setTBNo_(tbNo);
                    item.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
                    item.setNum_(num);
                    item.setUsedNum_(0D);
                    item.setCWCode_(cwCode);
                    item.setFinal_(false);
                    item.setSrcNo_(srcNo);
                }
        );

        // A lot-total row is only opened or created when srcNo equals tbNo; its first-in and
        // production dates both take the document date.
        if (srcNo.equals(tbNo)) {
            EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo}).orElseInsert(
                    (item) -> {
                        item.setCorpNo_(super.getCorpNo());
                        item.setPartCode_(partCode);
                        item.setLotNo_(lotNo);
                        item.setFirstInDate_(tbDate);
                        item.setFirstInNo_(tbNo);
                        item.setProductionDate_(tbDate);
                    }
            );
        }
    }

    /**
     * Walks every detail row for this part on the document. Status 1 adds each row's Num_ to the
     * lot total's InNum_ and SurplusNum_. Any other status subtracts it instead, after checking
     * the surplus stays non-negative. Example: surplus 5 and row quantity 8 gives -3, so a
     * WorkingException is thrown.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, w -> w.eq("PartCode_", partCode).eq("TBNo_", tbNo));
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            // Any positive status marks the row final; zero or negative clears the flag. This is
            // posted before the lot total is read or checked.
            item.setFinal_(status > 0);
            item.post();
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo});
            LotNoTotalEntity obj = total.get();
            // Only exactly 1 takes the adding branch; 0, 2 and negative values all take the
            // subtracting branch.
            if (status == 1) {
                obj.setInNum_(obj.getInNum_() + item.getNum_());
                obj.setSurplusNum_(obj.getSurplusNum_() + item.getNum_());
                obj.post();
            } else {
                double surplusNum = obj.getSurplusNum_() - item.getNum_();
                if (surplusNum < 0) {
                    throw new WorkingException("批号：%s,可用库存为：%s，扣减后为：%s，请确认。", lotNo, obj.getSurplusNum_(), surplusNum);
                } else {
                    obj.setInNum_(obj.getInNum_() - item.getNum_());
                    obj.setSurplusNum_(obj.getSurplusNum_() - item.getNum_());
                    obj.post();
                }
            }

        }
    }

    /**
     * Builds the lot-picking page, or handles its activation post-back when the request carries a
     * non-empty opera parameter. In that case it returns either this page with the service's error
     * message or a redirect.
     */
    @Override
    public IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        UICustomPage jspPage = new UICustomPage(form);
        // 获取UIheader
        setHeader(jspPage.getHeader());

        //获取UIToolbar
        UIToolbar toolbar = jspPage.getToolBar(form);
        // setSheetHelp is not overridden here, so the ILotNoImpl implementation supplies the
        // toolbar help.
        setSheetHelp(toolbar);

        // 判断为入库单还是出库单
        boolean isIn = !tbNo.startsWith(TBType.AG.name()) && !tbNo.startsWith(TBType.AI.name());

        // 设置UIFooter按钮
        UIFooter footer = jspPage.getFooter();
        // Save and activate buttons appear only while the document is unposted (status 0).
        // Otherwise the page is read-only.
        if (status == 0) {
            footer.addButton("生效", "javascript:submitForm('form2')");
            footer.addButton("保存", "javascript:updateData('TFrmTranAG.updateLotNoData')");
        }
        // 添加JS脚本
        jspPage.addScriptFile("js/modifyDocument-7.js");

        // 获取数据
        DataSet dataOut = StockServices.SvrLotNo.getLotData.callLocal(form,
                DataRow.of("TBNo_", tbNo,
                        "Table", this.getTable())).dataOut();

        // 创建UIForm容器
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        form2.addHidden("tbNo", tbNo);
        form2.addHidden("status", String.valueOf(status));

        // 创建Grid
        DataGrid grid = jspPage.createGrid(form2, dataOut);

        ItField it = new ItField(grid);
        StringField col0 = null, col2 = null, col4;
        DescSpecField col1;
        DoubleField col3;
        OperaField opera = null;

        // 定义输出的字段
        new StringField(grid, "订单日期", "TBDate_");
        col0 = new StringField(grid, "商品编号", "PartCode_", 5);
        col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        col1.setShortName("");
        col2 = new StringField(grid, "单位", "Unit_", 3);
        col3 = new DoubleField(grid, "数量", "Num_", 4);

        // 判断单据状态
        if (status == 0) {
            opera = new OperaField(grid);
            // Each row's link passes part code, the isIn flag, quantity, document number, date and
            // warehouse to the page script's selectLotNo. For AG or AI numbers isIn is false.
            opera.setShortName("").setValue("选择批号").createUrl((ds, url) -> {
                url.setSite("javascript:selectLotNo('%s','%s', %s, '%s', '%s', '%s');", ds.getString("PartCode_"), isIn, ds.getDouble("Num_"), tbNo, ds.getFastDate("TBDate_"), ds.getString("CWCode_"));
            });

            // The editable lot column exists only for status 0, matching the save button above.
            col4 = new StringField(grid, "录入批号", "LotNo_", 3);
            col4.setReadonly(false);
        }

        // 获取生效指令
        final String submit = form.getRequest().getParameter("opera");
        // An activation post-back takes tbNo from the request rather than the method argument and
        // calls the service with Status_ 1. The grid already built is only returned if the service
        // fails.
        if (!Utils.isEmpty(submit)) {
            String objNo = form.getRequest().getParameter("tbNo");
            // 调用更新数据的服务
            try {
                getServiceSign()
                        .callLocal(form, DataRow.of("TBNo_", objNo, "Status_", 1))
                        .isOkElseThrow();
            } catch (ServiceExecuteException e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }
            // 更新数据成功后跳转
            return new RedirectPage(form, this.getFormId()).put("tbNo", objNo);
        }

        // 创建移动端UI
        if (form.getClient().isPhone()) {
            // On phones the grid is regrouped into three lines; the date column and editable lot
            // column are left out of this layout.
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col0, col2).setTable(true);
            grid.addLine().addItem(col3).setTable(true);
        }
        return jspPage;
    }
}

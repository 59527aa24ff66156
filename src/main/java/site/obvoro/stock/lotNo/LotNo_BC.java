/*
 * Handles lot numbers for sales documents. It builds a lot-selection page, records outbound lot
 * detail rows, and posts or reverses lot usage when a document takes effect or is cancelled.
 * selectLotNo both renders its grid and handles its own post-backs: opera "0" calls the status
 * service and then redirects to the modify form, and any other non-empty value runs automatic lot
 * selection and redirects back to the selection page. save inserts detail rows that
 * updateNum_Status later finalizes, adding quantity times status to the source lot row and to the
 * lot total. Plugins can extend that query and validate each source row.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.ImageConfig;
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
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Description("销售单批号实现类")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-10-11")
public class LotNo_BC extends Handle implements ILotNoImpl {
    // 是否指定批号
    private boolean appointLotNo;

    /**
     * Read when each row's select link is built, so it must be set before the returned page
     * renders its grid.
     */
    public void setAppointLotNo(boolean appointLotNo) {
        this.appointLotNo = appointLotNo;
    }

    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改");
        header.setPageTitle("选择批号");
    }

    /**
     * Redirect target after the status service succeeds in selectLotNo.
     */
    public String getFormId() {
        return "TFrmTranBC.modify";
    }

    /**
     * Called with TBNo_ and Status_ 1 when the user posts the take-effect action.
     */
    public ServiceSign getServiceSign() {
        return TradeServices.TAppTranBC.update_status;
    }

    /**
     * Passed as Table to the lot data and automatic selection services, so they work on this
     * document type's detail table.
     */
    public String getTable() {
        return "tranb1";
    }

    // 选择批号界面
    @Override
    public IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        UICustomPage jspPage = new UICustomPage(form);
        // 设置标题文字
        UIHeader header = jspPage.getHeader();
        this.setHeader(header);
        UIToolbar toolbar = jspPage.getToolBar(form);
        // 通用帮助一
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("启用批号管理的商品，选择对应的批号");
        section1.addLine("点击下方选择批号按钮，由系统自动选择商品批号");
        // 底部栏
        UIFooter footer = jspPage.getFooter();
        // Only status 0 gets the action buttons and per-row select links; any other status shows
        // the grid without them.
        if (status == 0) {
            footer.addButton("选择批号", "javascript:submitForm('form2','1');");
            footer.addButton("生效", "javascript:submitForm('form2','0');");
        }
        // 查询单据的批号数据
        DataSet dataOut = StockServices.SvrLotNo.getLotData
                .callLocal(this,
                        DataRow.of(
                                "TBNo_", tbNo,
                                "Table", this.getTable()))
                .dataOut();
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        form2.addHidden("tbNo", tbNo);
        form2.addHidden("status", String.valueOf(status));
        DataGrid grid = jspPage.createGrid(form2, dataOut);
        ItField it = new ItField(grid);
        StringField col0 = new StringField(grid, "商品编号", "PartCode_", 5);
        // 开启了各表单的批号文本情况下
        try {
            // The caption of the LotNo_ column depends on the lot number source configured for
            // TBType.AB: 2 gives one caption, 3 gives another, and any other value adds no LotNo_
            // column. A service failure shows its message and returns the page before the
            // remaining columns are added.
            int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource.callLocal(this,
                    DataRow.of("tb", TBType.AB.name())).getHeadOutElseThrow().getInt("LotNoSource_");
            if (lotNoSource == 2) {
                new StringField(grid, "订单号", "LotNo_", 5);
            } else if (lotNoSource == 3) {
                new StringField(grid, "管理编号", "LotNo_", 5);
            }
        } catch (ServiceExecuteException e1) {
            jspPage.setMessage(e1.getMessage());
            return jspPage;
        }
        DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        col1.setShortName("");
        StringField col2 = new StringField(grid, "单位", "Unit_", 3);
        DoubleField col3 = new DoubleField(grid, "数量", "Num_", 4);
        StringField col4 = new StringField(grid, "状态", "SrcNo_", 3);
        col4.setAlign("center").createText((datasource, html) -> {
            // A row shows the success image only when Num equals Num_ exactly as doubles, with no
            // rounding. For example, 5.0 against 5.0 shows success, while 4.0 against 5.0 shows
            // failure.
            if (datasource.getDouble("Num") == datasource.getDouble("Num_"))
                html.print("<img src='%s' style='width:2rem;'/>", ImageConfig.jayun_ScanSuc());
            else
                html.print("<img src='%s' style='width:2rem;' />", ImageConfig.jayun_ScanFail());
        });
        OperaField opera = null;
        if (status == 0) {
            opera = new OperaField(grid);
            opera.setShortName("")
                    .setValue("选择批号")
                    .createUrl((ds, url) -> {
                        // When the current corp number equals this literal, the quantity sent to
                        // the dialog is SumNum_; for every other corp it is Num_.
                        double num = "214021".equals(this.getCorpNo()) ? ds.getDouble("SumNum_") : ds.getDouble("Num_");
                        // Arguments are passed in a fixed order: part code, literal 'true',
                        // quantity, document number, document date, CWCode_, then the appointLotNo
                        // flag.
                        url.setSite("javascript:selectLotNo('%s','true', %s, '%s', '%s', '%s', %s);"
                                , ds.getString("PartCode_")
                                , num
                                , tbNo
                                , ds.getFastDate("TBDate_")
                                , ds.getString("CWCode_")
                                , appointLotNo);
                    });
        }

        // The same request both renders and processes the form. A non-empty opera parameter means
        // the page was posted back, and the document number is then taken from the request's tbNo
        // parameter rather than the method argument.
        String submit = getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            String bcNo = getRequest().getParameter("tbNo");
            // For opera "0", the document is marked effective with Status_ 1. Success redirects to
            // the modify form, and a failure returns this page with the error message.
            if ("0".equals(submit)) {
                try {
                    this.getServiceSign().callLocal(this,
                            DataRow.of(
                                    "TBNo_", bcNo,
                                    "Status_", Integer.valueOf(1)))
                            .isOkElseThrow();
                } catch (ServiceExecuteException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
                return new RedirectPage(form, this.getFormId()).put("tbNo", bcNo);
            } else {
                // Any other opera value runs automatic selection through the form's handle. It
                // then redirects to the selection page with the same tbNo and status, so the grid
                // is rebuilt from fresh lot data.
                try {
                    // 执行用户自动选择批号动作，刷新当前页
                    StockServices.SvrLotNo.autoSelectLotNo
                            .callLocal(form, DataRow.of(
                                    "TBNo_", bcNo,
                                    "Type_", true,
                                    "Table", getTable()))
                            .isOkElseThrow();
                } catch (ServiceExecuteException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
                jspPage.setMessage("执行完成！");
                return new RedirectPage(form, "TFrmTranBC.selectLotNo")
                        .put("tbNo", bcNo)
                        .put("status", String.valueOf(status));
            }
        }
        // Phone clients get a three-line card layout per row: sequence, name/spec and select link,
        // then code and unit, then quantity.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col0, col2).setTable(true);
            grid.addLine().addItem(col3).setTable(true);
        }
        return jspPage;
    }

    // 在tbDetail插入单据明细时同步进行插入Stock_LotNoDetail的方法
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo) {
        // The lookup key is partCode, lotNo, tbNo, srcNo. An existing row is left untouched, so
        // repeated saves neither duplicate nor overwrite it. A new row starts with UsedNum_ 0 and
        // Final_ false until updateNum_Status posts it.
        EntityOne.open(this,
                LotNoDetailEntity.class,
                new String[]{partCode, lotNo, tbNo, srcNo}).orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setPartCode_(partCode);
            item.setLotNo_(lotNo);
            item.setTBDate_(tbDate);
            item.setTBNo_(tbNo);
            item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
            item.setNum_(num);
            item.setUsedNum_(0D);
            item.setCWCode_(cwCode);
            item.setFinal_(false);
            item.setSrcNo_(srcNo);
        });
    }

    // 单据生效或撤销时，更新批号明细状态及已用、出库数量
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException, DataQueryException, DataValidateException {
        // Plugins are collected once and used in two places: to amend the detail query after it is
        // built, and to validate each source lot row before its quantities are read.
        List<LotNo_BC_updateNum_StatusImpl> pluginsList = PluginsFactory.getPluginsList(this, LotNo_BC_updateNum_StatusImpl.class);
        SqlWhere sqlWhere = SqlWhere.create(LotNoDetailEntity.class);
        sqlWhere.eq("CorpNo_", this.getCorpNo()).eq("PartCode_", partCode).eq("TBNo_", tbNo);
        SqlText sqlText = sqlWhere.build();
        // Plugins receive the built SqlText before EntityMany opens it, so anything they add
        // changes which detail rows are processed.
        pluginsList.forEach(item -> {
            item.updateNum_Status_attachAfterBuild(this, sqlText, partCode, tbNo);
        });
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, sqlText);
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            Datetime outDate = item.getTBDate_();
            // Final_ becomes true only for a positive status; 0 or a negative status clears it.
            item.setFinal_(status > 0);
            item.post();

            // 批号单据出库数量增加，单据解审时数量回退
            EntityOne<LotNoDetailEntity> entityOne = EntityOne.open(this,
                    LotNoDetailEntity.class,
                    where -> {
                        where.eq("PartCode_", partCode);
                        where.eq("LotNo_", lotNo);
                        where.eq("TBNo_", srcNo);
                        where.eq("Type_", 0);
                    });
            // Each plugin sees the source row handle and status before get, so it can throw
            // DataQueryException and stop processing before any quantity on this source row
            // changes.
            for (LotNo_BC_updateNum_StatusImpl plugin : pluginsList) {
                plugin.updateNum_Status_attachValidate(this, entityOne, status);
            }
            LotNoDetailEntity objdetail = entityOne.get();
            // 判断此单据其他出库单 已使用数量是否大于批号原数量
            if (Utils.roundTo(objdetail.getNum_() - objdetail.getUsedNum_() - (item.getNum_() * status), -4) < 0) {
                throw new DataValidateException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！",
                        partCode, lotNo, item.getNum_() * status));
            }
            // UsedNum_ moves by num*status, so the sign of the status the caller passes decides
            // whether usage grows or shrinks.
            entityOne.update(entity -> entity.setUsedNum_(entity.getUsedNum_() + (item.getNum_() * status)));

            // TB单据出库数量增加，单据解审时数量回退
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo});
            LotNoTotalEntity obj = total.get();
            // OutNum_ is changed in memory first, so the check below tests the value that would be
            // saved.
            obj.setOutNum_(obj.getOutNum_() + (item.getNum_() * status));

            // 判断商品出库数量是否大于入库数量
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0) {
                throw new DataValidateException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！",
                        partCode, lotNo, item.getNum_() * status));
            }

            // 往总表写入出库时间及单据号信息
            if (status == 1) {
                // 根据审核状态写入末次出库单号及末次出库时间
                obj.setLastOutDate_(outDate);
                // On status 1, this document becomes the lot's latest outbound, with the detail
                // row's date.
                obj.setLastOutNo_(tbNo);
            } else {
                // 上一次出库单据毫无疑问是出库类型的，同时要剔除本次反审核中所涉及的单据号
                SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class)
                        .eq("PartCode_", partCode)
                        .eq("LotNo_", lotNo)
                        .neq("TBNo_", tbNo)
                        .eq("Type_", 1)
                        .eq("Final_", true)
                        .build();
                // Descending UID_ with a one-row maximum picks the most recently inserted
                // finalized outbound row of another document.
                sql.add("order by UID_ desc");
                sql.setMaximum(1);
                LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
                // A null result means no other finalized outbound row remains, so the
                // last-outbound fields are cleared.
                if (detail == null) {
                    // 若没有其他出库明细，则将总表中末次出库时间等字段置空
                    obj.setLastOutDate_(null);
                    obj.setLastOutNo_("");
                } else {
                    obj.setLastOutDate_(detail.getTBDate_());
                    obj.setLastOutNo_(detail.getTBNo_());
                }
            }
            // The total is posted once per detail row, after its out quantity and last-outbound
            // fields are both set.
            obj.post();
        }
    }

    /**
     * Plugin contract looked up by PluginsFactory. The first method runs once per call on the
     * built detail query; the second runs per detail row on the source lot row with the status.
     */
    public interface LotNo_BC_updateNum_StatusImpl extends PluginsImpl {
        void updateNum_Status_attachAfterBuild(IHandle handle, SqlText sqlText, String partCode, String tbNo);

        void updateNum_Status_attachValidate(IHandle handle, EntityOne<LotNoDetailEntity> entityOne, int status) throws DataQueryException;
    }
}

/*
 * Handles lot numbers for stock-count documents. It builds the lot selection page for a count, and
 * records, reverses and finalises lot quantities in the detail and total lot tables. A count-loss
 * line is tied to a source receipt through srcNo and stored as an outbound detail row that is not
 * yet effective. A count-gain line is stored as an inbound receipt that adds to the lot total at
 * once. The three-argument updateNum_Status later makes the outbound rows effective and moves
 * their quantity into the source receipt's UsedNum_ and the total's OutNum_, while the
 * five-argument overload reverses a gain receipt. The page posts back to itself with an opera
 * parameter to set the document status and redirect.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.LotNoTotalEntity;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope gives each lookup a new instance, so request and corporation data read through
 * Handle belong to the caller that obtained it.
 */
@Description("盘点单批号实现类")
@Component
@Scope("prototype")
public class LotNo_AE extends Handle implements ILotNoImpl {

    /**
     * The header links back to the count document module and its modify page, which is also where
     * a successful submit redirects.
     */
    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改");
        header.setPageTitle("选择批号");
    }

    /**
     * The help text states the split the page enforces: loss lines pick an existing lot and gain
     * lines have their lot typed in.
     */
    @Override
    public void setSheetHelp(UIToolbar toolbar) {
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("启用批号管理的商品，选择对应的批号");
        section.addLine("盘亏需选择批号，盘盈需手动录入批号");
    }

    /**
     * Used as the redirect target after the status change succeeds.
     */
    public String getFormId() {
        return "TFrmTranAE.modify";
    }

    /**
     * The service that selectLotNo calls with Status_ 1 when the page is submitted.
     */
    public ServiceSign getServiceSign() {
        return StockServices.TAppTranAE.update_status;
    }

    /**
     * Passed as the Table field to the lot data service when the page loads the document's lines.
     */
    public String getTable() {
        return "tranc2";
    }

    /**
     * 选择批号
     *
     * @param form           访问进来的表单
     * @param tbNo           单号
     * @param status         状态
     */
    @Override
    public IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        // 构建页面
        UICustomPage jspPage = new UICustomPage(form);
        // 头部菜单
        UIHeader header = jspPage.getHeader();
        this.setHeader(header);
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(form);
        this.setSheetHelp(toolbar);
        // 尾部菜单
        UIFooter footer = jspPage.getFooter();
        // Save and confirm buttons appear only while the document status is 0; any other status
        // renders a view without them.
        if (status == 0) {
            footer.addButton("保存", "javascript:updateData('TFrmTranAE.saveLotNo');");
            footer.addButton("生效", "javascript:submitForm('form2');");
        }
        jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
        jspPage.addScriptCode(html -> html.print("page_init_lotNo();"));
        // 表单
        DataSet dataOut = StockServices.SvrLotNo.getLotData.callLocal(this, DataRow.of("TBNo_", tbNo, "Table", getTable())).dataOut();
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        form2.addHidden("tbNo", tbNo);
        form2.addHidden("status", String.valueOf(status));
        // 表格
        DataGrid grid = jspPage.createGrid(form2, dataOut);
        ItField it = new ItField(grid);
        StringField col0 = new StringField(grid, "商品编号", "PartCode_", 5);
        DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        col1.setShortName("");
        StringField col4 = new StringField(grid, "类别", "Type_", 3);
        col4.createText((DataRow record, HtmlWriter writer) -> {
            // The category is derived from the sign of the quantity alone: a positive Num_ shows
            // as a gain, and zero or negative shows as a loss.
            writer.println(record.getDouble("Num_") > 0 ? "盘盈" : "盘亏");
        });
        StringField col2 = new StringField(grid, "单位", "Unit_", 3);
        DoubleField col3 = new DoubleField(grid, "数量", "Num_", 4);
        OperaField opera = null;
        // The selection link and the editable lot column exist only for status 0; otherwise opera
        // stays null and is passed as null into the phone layout below.
        if (status == 0) {
            opera = new OperaField(grid);
            opera.setShortName("").setValue("选择批号").createUrl((DataSet ds, UIUrl url) -> {
                // Only loss lines get a link, and they pass the quantity as a positive amount,
                // e.g. Num_ -3 is passed as 3 along with the part, document number, date and
                // position.
                if (ds.getDouble("Num_") < 0) {
                    url.setSite("javascript:selectLotNo('%s','true', %s, '%s', '%s', '%s');",
                            ds.getString("PartCode_"), Math.abs(ds.getDouble("Num_")),
                            tbNo, ds.getFastDate("TBDate_"), ds.getString("CWCode_"));
                } else {
                    // Gain lines get no link because their lot is typed into the LotNo_ column
                    // instead.
                    url.setSite(null);
                }
            });
            StringField col5 = new StringField(grid, "录入批号", "LotNo_", 5);
            // Editable so that gain lines can have their lot number entered directly in the grid.
            col5.setReadonly(false);
        }
        // A request carrying opera is a submission of form2. The grid built above is then
        // discarded, and the document status is set to 1 instead.
        String submit = this.getRequest().getParameter("opera");
        boolean submitFlag = !Utils.isEmpty(submit);
        if (submitFlag) {
            String aeNo = this.getRequest().getParameter("tbNo");
            try {
                // 进行状态修改
                getServiceSign().callLocal(this, DataRow.of("TBNo_", aeNo, "Status_", 1)).isOkElseThrow();
            } catch (ServiceExecuteException e) {
                // A failed status change stays on this page and shows the service's message.
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }
            // On success the browser is sent to the modify page for the same document number.
            return new RedirectPage(form, this.getFormId()).put("tbNo", aeNo);
        }

        // 手机渲染
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col0, col2).setTable(true);
            grid.addLine().addItem(col3, col4).setTable(true);
        }
        // 返回页面
        return jspPage;
    }

    /**
     * 盘点单保存批号
     *
     * @param tbNo    单号
     * @param lotNo   批号
     * @param tbDate  日期
     * @param partCode      商品代码
     * @param num     数量
     * @param cwCode  仓位
     * @param srcNo   源单号
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
                     String srcNo) {
        // The loss branch is keyed by part, lot, document and source receipt. orElseInsert only
        // inserts when no row exists, so unlike the gain branch a repeated save does not add
        // quantity. The row stays not effective, and the total is left alone until the
        // three-argument updateNum_Status runs.
        if (!Utils.isEmpty(srcNo)) {  //盘点单的盘亏状态，修改出库数量
            EntityOne.open(this, LotNoDetailEntity.class,
                            new String[]{partCode, lotNo, tbNo, srcNo})
                    .orElseInsert(item -> {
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
        } else {    //盘盈入库
            // 明细表
            EntityOne<LotNoDetailEntity> entityOneD = EntityOne.open(this, LotNoDetailEntity.class,
                    new String[]{partCode, lotNo, tbNo});
            // The gain branch behaves like a receipt: a new row is effective at once, and an
            // existing row accumulates num and takes the latest date and position.
            if (entityOneD.isEmpty()) {
                LotNoDetailEntity entity = new LotNoDetailEntity();
                entity.setCorpNo_(this.getCorpNo());
                entity.setPartCode_(partCode);
                entity.setLotNo_(lotNo);
                entity.setTBDate_(tbDate);
                entity.setTBNo_(tbNo);
                entity.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
                entity.setNum_(num);
                entity.setUsedNum_(0D);
                entity.setCWCode_(cwCode);
                entity.setFinal_(true);
                entityOneD.post(entity);
            } else {
                LotNoDetailEntity entity = entityOneD.get();
                entity.setNum_(entity.getNum_() + num);
                entity.setCWCode_(cwCode);
                entity.setTBDate_(tbDate);
                entity.setFinal_(true);
                entity.post();
            }
            // 总计表
            EntityOne<LotNoTotalEntity> entityOneT = EntityOne.open(this, LotNoTotalEntity.class,
                    new String[]{partCode, lotNo});
            // Unlike the finished-goods receipt, a gain sets no production date on the total.
            if (entityOneT.isEmpty()) {
                LotNoTotalEntity entity = new LotNoTotalEntity();
                entity.setCorpNo_(this.getCorpNo());
                entity.setPartCode_(partCode);
                entity.setLotNo_(lotNo);
                entity.setFirstInDate_(tbDate);
                entity.setFirstInNo_(tbNo);
                entity.setInNum_(num);
                entityOneT.post(entity);
            } else {
                LotNoTotalEntity entity = entityOneT.get();
                entity.setInNum_(entity.getInNum_() + num);
                // First-in fields are filled only when blank, so an earlier receipt keeps them.
                if (entity.getFirstInDate_().isEmpty()) {
                    entity.setFirstInDate_(tbDate);
                }
                if (Utils.isEmpty(entity.getFirstInNo_())) {
                    entity.setFirstInNo_(tbNo);
                }
                entity.post();
            }
        }
    }

    /**
     * 扣减批号数量并修改盘点状态
     *
     * @param tbNo   单号
     * @param lotNo  批号
     * @param partCode    商品代码
     * @param num    数量
     * @param status 状态
     */
    public void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int status) throws WorkingException {
        // 进行批号明细表修改
        EntityOne<LotNoDetailEntity> entityD = EntityOne.open(this, LotNoDetailEntity.class,
                        new String[]{partCode, lotNo, tbNo})
                .isEmptyThrow(() -> new WorkingException("批号明细不存在，无法回写！"));
        // Reverses a gain receipt and follows the same steps as the finished-goods receipt
        // reversal, but reports every failure as a WorkingException.
        LotNoDetailEntity lotDetail = entityD.get();
        // Example: with Num_ 5 and UsedNum_ 2, removing 4 leaves -1 and throws, while removing 3
        // leaves 0 and passes.
        if (Utils.roundTo(lotDetail.getNum_() - num - lotDetail.getUsedNum_(), -4) < 0) {
            throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, num));
        }
        lotDetail.setNum_(lotDetail.getNum_() - num);
        lotDetail.post();
        // 进行批号汇总表修改
        EntityOne<LotNoTotalEntity> entityT = EntityOne.open(this, LotNoTotalEntity.class,
                        new String[]{partCode, lotNo})
                .isEmptyThrow(() -> new WorkingException("批号汇总不存在，无法回写！"));
        LotNoTotalEntity total = entityT.get();
        // Checked against the lot-wide balance (InNum_ minus OutNum_), so stock already issued
        // from the lot blocks the reversal.
        if (Utils.roundTo(total.getInNum_() - num - total.getOutNum_(), -4) < 0) {
            throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, num));
        }
        // 查询此批号最早一次入库日期与单号
        SqlText sql = SqlWhere
                .create(this, LotNoDetailEntity.class)
                .eq("PartCode_", partCode).eq("LotNo_", lotNo)
                .neq("TBNo_", tbNo).eq("Type_", 0).AND()
                .isNull("SrcNo_", true).or().eq("SrcNo_", "").build();
        // Ascending UID_ with a maximum of one row picks the earliest inserted matching receipt.
        sql.add("order by UID_ asc");
        sql.setMaximum(1);
        // Lowest UID_ gives the earliest inserted other receipt; none found clears the
        // first-in fields.
        LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
        if (detail == null) {
            total.setFirstInDate_(null);
            total.setFirstInNo_("");
        } else {
            total.setFirstInDate_(detail.getTBDate_());
            total.setFirstInNo_(detail.getTBNo_());
        }
        // The total's InNum_ drops only after both checks pass.
        total.setInNum_(total.getInNum_() - num);
        total.post();

        // 进行盘点状态修改
        EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
            where.eq("PartCode_", partCode).eq("TBNo_", tbNo);
        }).updateAll((LotNoDetailEntity entity) -> {
            // Applies to every row of this part in the document across all lots, including loss
            // rows, and changes no quantities.
            entity.setFinal_(status > 0);
        });
    }

    /**
     * 回写盘亏出库批号的状态与数量
     *
     * @param tbNo   单号
     * @param partCode    商品代码
     * @param status 状态
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        // 查出此盘点中所有的盘亏明细
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
            where.eq("PartCode_", partCode).eq("TBNo_", tbNo)
                    .eq("Type_", 1);
        });
        // Each loss row is handled on its own and updates its source receipt and its lot total
        // separately.
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            Datetime outDate = item.getTBDate_();
            // 更新盘亏明细的生效状态
            item.setFinal_(status > 0);
            // The flag is posted before the balance check below, so a failing check does not undo
            // it here.
            item.post();
            // 更新来源入库明细的已使用数量
            EntityOne.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
                where.eq("PartCode_", partCode);
                where.eq("LotNo_", lotNo);
                where.eq("TBNo_", srcNo);
                where.eq("Type_", 0);
            }).update((LotNoDetailEntity entity) -> entity.setUsedNum_(entity.getUsedNum_() + item.getNum_() * status));
            // 更新汇总出库数量
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo});
            // The status acts as a multiplier on the row's quantity. With Num_ 4, status 1 adds 4
            // to both the source receipt's UsedNum_ and the total's OutNum_. Status 0 adds
            // nothing, and status -1 takes 4 away.
            LotNoTotalEntity obj = total.get();
            obj.setOutNum_(obj.getOutNum_() + item.getNum_() * status);
            // Example: with InNum_ 10 and OutNum_ 8, applying a loss of 4 at status 1 gives
            // OutNum_ 12 and a balance of -2, so the method throws.
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0) {
                throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, (item.getNum_() * status)));
            }
            // At status 1 this document becomes the lot's last issue. Any other status recomputes
            // the last issue from the effective outbound rows of other documents.
            if (status == 1) {
                obj.setLastOutDate_(outDate);
                obj.setLastOutNo_(tbNo);
            } else {
                // Only effective (Final_) rows of other documents count.
                SqlText sql = SqlWhere
                        .create(this, LotNoDetailEntity.class)
                        .eq("PartCode_", partCode).eq("LotNo_", lotNo)
                        .neq("TBNo_", tbNo).eq("Type_", 1).eq("Final_", true)
                        .build();

                // Descending UID_ with a maximum of one row picks the most recently inserted
                // issue.
                sql.add("order by UID_ desc");
                sql.setMaximum(1);
                LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
                // With no other effective issue left, the last-out fields are cleared.
                if (detail == null) {
                    obj.setLastOutDate_(null);
                    obj.setLastOutNo_("");
                } else {
                    obj.setLastOutDate_(detail.getTBDate_());
                    obj.setLastOutNo_(detail.getTBNo_());
                }
            }
            // The total is posted once per loss row, so two loss rows on the same lot each reopen
            // the total and apply their change in turn.
            obj.post();
        }
    }
}

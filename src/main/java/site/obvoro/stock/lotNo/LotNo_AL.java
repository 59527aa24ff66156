/*
 * Manages lot numbers for a stock document. selectLotNo renders a lot selection page from lot data
 * fetched for the document, and save records rows as lots are picked or typed. The two
 * updateNum_Status overloads apply or reverse those rows in the lot detail and lot total entities
 * when the document status changes. Rows with a source number are outbound picks that stay
 * non-final until the three-argument overload books them against their source inbound row. Rows
 * without one are inbound and reach the totals immediately on save; the five-argument overload
 * undoes that. Over-draws raise WorkingException.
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

@Scope("prototype")
@Component
@Description("拆装单批号实现类")
public class LotNo_AL extends Handle implements ILotNoImpl {

    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranAL", "商品拆装单");
        header.addLeftMenu("TFrmTranAL.modify", "修改");
        header.setPageTitle("选择批号");
    }

    @Override
    public void setSheetHelp(UIToolbar toolbar) {
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("启用批号管理的商品，选择对应的批号");
        section.addLine("出库选择批号，入库手动输入批号");
    }

    public String getFormId() {
        return "TFrmTranAL.modify";
    }

    /**
     * selectLotNo calls this service with Status_ 1 when its page is submitted.
     */
    public ServiceSign getServiceSign() {
        return StockServices.TAppTranAL.update_status;
    }

    /**
     * Sent as the Table value to the lot data service in selectLotNo.
     */
    public String getTable() {
        return "trand2";
    }

    @Override
    public IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        // 构建网页
        var jspPage = new UICustomPage(form);

        // 抬头
        UIHeader header = jspPage.getHeader();
        setHeader(header);

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(form);
        setSheetHelp(toolbar);

        // 表单页尾
        UIFooter footer = jspPage.getFooter();
        // 只有单据为未审核时才能手动录入批号并保存
        if (status == 0) {
            footer.addButton("保存", "javascript:updateData('TFrmTranAL.saveLotNo');");
            footer.addButton("生效", "javascript:submitForm('form2');");
        }

        jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
        jspPage.addScriptCode(html -> html.print("page_init_lotNoAL();"));

        // Rows come from the lot data service keyed by document number and this handler's table;
        // the grid reads PartCode_, Type_, Unit_, Num_, TBDate_, CWCode_ and LotNo_ from them.
        DataSet dataOut = StockServices.SvrLotNo.getLotData.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Table", this.getTable())).dataOut();

        // 表单主体
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        form2.addHidden("tbNo", tbNo);
        form2.addHidden("status", String.valueOf(status));

        DataGrid grid = jspPage.createGrid(form2, dataOut);

        ItField it = new ItField(grid);

        StringField col0 = new StringField(grid, "商品编号", "PartCode_", 5);
        DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        col1.setShortName("");

        StringField col4 = new StringField(grid, "类别", "Type_", 3);
        // Type_ is read as a boolean: true shows inbound, false shows outbound, the same test the
        // selection column below uses.
        col4.createText((ds, html) -> html.println(ds.getBoolean("Type_") ? "入库" : "出库"));

        StringField col2 = new StringField(grid, "单位", "Unit_", 3);
        DoubleField col3 = new DoubleField(grid, "数量", "Num_", 4);

        OperaField opera = null;
        // 只有单据为未审核时才能选择批号
        if (status == 0) {
            opera = new OperaField(grid);
            opera.setShortName("").setValue("选择批号")
                    .createUrl((ds, url) -> {
                        // 对于入库的产品不用选择批号
                        if (!ds.getBoolean("Type_")) {
                            // The link hands part code, quantity, document number, date and
                            // warehouse code to the page script; inbound rows get no link and rely
                            // on the editable LotNo_ column added next.
                            url.setSite("javascript:selectLotNo('%s','true', %s, '%s', '%s', '%s');",
                                    ds.getString("PartCode_"), ds.getDouble("Num_"), tbNo,
                                    ds.getFastDate("TBDate_"), ds.getString("CWCode_"));
                        } else
                            url.setSite(null);
                    });

            // 添加入库录入批号字段
            new StringField(grid, "录入批号", "LotNo_", 5).setReadonly(false);
        }

        // A non-empty opera parameter means the form was submitted. The document number is read
        // from the request instead of the argument, and the status service is called with Status_
        // 1. A failure keeps this page with the service message; success redirects to the edit
        // form for that document.
        var submit = this.getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            String alNo = this.getRequest().getParameter("tbNo");
            try {
                this.getServiceSign().callLocal(this, DataRow.of("TBNo_", alNo, "Status_", 1)).isOkElseThrow();
            } catch (ServiceExecuteException e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }
            return new RedirectPage(form, this.getFormId()).put("tbNo", alNo);
        }

        // Phone clients get a three-line layout; other clients keep the columns as created.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col0, col2).setTable(true);
            grid.addLine().addItem(col3, col4).setTable(true);
        }

        return jspPage;
    }

    /**
     * A non-empty srcNo records an outbound pick, inserted only if its four-part key is missing
     * and left non-final for updateNum_Status to book. An empty srcNo books an inbound quantity
     * into both the detail and the total at once.
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo) {
        // 有来源单号时写入出库批号明细
        if(!Utils.isEmpty(srcNo))
            EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo, srcNo})
                    .orElseInsert(item -> {
                        item.setCorpNo_(this.getCorpNo());
                        item.setPartCode_(partCode);
                        item.setLotNo_(lotNo);
                        item.setTBDate_(tbDate);
                        item.setTBNo_(tbNo);
                        item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
                        item.setNum_(num);
                        item.setUsedNum_(0.0);
                        item.setCWCode_(cwCode);
                        item.setFinal_(false);
                        item.setSrcNo_(srcNo);
                    });
        else {
            // 更新批号明细（入库）
            EntityOne<LotNoDetailEntity> entityOneD = EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo});
            // A missing inbound row is created final; an existing one accumulates. E.g. saving 5
            // then 3 for the same part, lot and document leaves Num_ 8, with warehouse and date
            // from the last call.
            if (entityOneD.isEmpty()) {
                LotNoDetailEntity entity = new LotNoDetailEntity();
                entity.setCorpNo_(this.getCorpNo());
                entity.setPartCode_(partCode);
                entity.setLotNo_(lotNo);
                entity.setTBDate_(tbDate);
                entity.setTBNo_(tbNo);
                entity.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
                entity.setNum_(num);
                entity.setUsedNum_(0.0);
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
            // 批号汇总表
            EntityOne<LotNoTotalEntity> entityOneT = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo});
            // A new total takes InNum_ and the first-in fields from this document; an existing
            // total only adds num and fills first-in fields that are empty, so an earlier first
            // inbound is kept.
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
     * Reverses an inbound quantity booked by save. The detail must keep at least its used
     * quantity, tested after rounding to 4 decimals. E.g. Num_ 10, UsedNum_ 8 and num 5 gives -3
     * and throws before anything is posted.
     */
    public void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int status) throws WorkingException {
        // 更新批号明细
        EntityOne<LotNoDetailEntity> entityD = EntityOne.open(this, LotNoDetailEntity.class,
                        new String[]{partCode, lotNo, tbNo})
                .isEmptyThrow(() -> new WorkingException("批号明细不存在，无法回写！"));
        LotNoDetailEntity lotDetail = entityD.get();
        if (Utils.roundTo(lotDetail.getNum_() - num - lotDetail.getUsedNum_(), -4) < 0)
            throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, num));
        lotDetail.setNum_(lotDetail.getNum_() - num);
        lotDetail.post();

        // 更新批号汇总
        EntityOne<LotNoTotalEntity> entityT = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo})
                .isEmptyThrow(() -> new WorkingException("批号汇总不存在，无法回写！"));
        LotNoTotalEntity total = entityT.get();
        // The total must likewise stay at or above its out quantity; e.g. InNum_ 12, OutNum_ 9 and
        // num 4 gives -1 and throws.
        if (Utils.roundTo(total.getInNum_() - num - total.getOutNum_(), -4) < 0)
            throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, num));

        // 取其它单据中最早一笔无来源单号的入库明细，作为首次入库信息
        SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class)
                .eq("PartCode_", partCode)
                .eq("LotNo_", lotNo)
                .neq("TBNo_", tbNo)
                .eq("Type_", 0)
                .AND()
                .isNull("SrcNo_", true)
                .or()
                .eq("SrcNo_", "")
                .build();
        // The lowest UID_ is taken as the earliest inbound row (Type_ 0) of another document
        // that has no source number.
        sql.add("order by UID_ asc");
        sql.setMaximum(1);
        LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
        // When no other qualifying inbound row exists the first-in fields are cleared, since this
        // document's own rows are excluded by the TBNo_ filter.
        if (detail == null) {
            total.setFirstInDate_(null);
            total.setFirstInNo_("");
        } else {
            total.setFirstInDate_(detail.getTBDate_());
            total.setFirstInNo_(detail.getTBNo_());
        }
        total.setInNum_(total.getInNum_() - num);
        total.post();

        // 按单据状态更新结单标识
        EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
            where.eq("PartCode_", partCode);
            where.eq("TBNo_", tbNo);
        }).updateAll(item -> {
            // Final_ is set on every detail row of this part and document, inbound or outbound,
            // and is true only when status is positive.
            item.setFinal_(status > 0);
        });
    }

    /**
     * Books or reverses outbound picks. Status 1 adds each picked quantity to its source inbound
     * row's UsedNum_ and to the total's OutNum_, and status -1 subtracts it. Status 0 changes no
     * quantity but clears Final_. E.g. Num_ 4 with status 1 raises both by 4.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
            where.eq("PartCode_", partCode);
            where.eq("TBNo_", tbNo);
            // 处理出库明细
            where.eq("Type_", 1);
        });
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            Datetime outDate = item.getTBDate_();
            item.setFinal_(status > 0);

            // The pick is posted with its new Final_ first. Its source row is then found by
            // matching SrcNo_ as an inbound document number with Type_ 0.
            item.post();
            // 回写入库批号库存
            // 入库批号->已用数量
            EntityOne.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
                where.eq("PartCode_", partCode);
                where.eq("LotNo_", lotNo);
                where.eq("TBNo_", srcNo);
                where.eq("Type_", 0);
            }).update(entity -> entity.setUsedNum_(entity.getUsedNum_() + item.getNum_() * status));
            // 更新批号汇总
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo});
            LotNoTotalEntity obj = total.get();
            obj.setOutNum_(obj.getOutNum_() + item.getNum_() * status);
            // The same 4-decimal balance rule as the five-argument overload; it throws before this
            // total or its last-out fields are posted.
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0)
                throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, item.getNum_() * status));
            // Status 1 makes this document the last outbound. Any other status falls back to the
            // latest final outbound row of another document by UID_, or clears the fields when
            // there is none.
            if (status == 1) {
                obj.setLastOutDate_(outDate);
                obj.setLastOutNo_(tbNo);
            } else {
                SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class)
                        .eq("PartCode_", partCode)
                        .eq("LotNo_", lotNo)
                        .neq("TBNo_", tbNo)
                        .eq("Type_", 1)
                        .eq("Final_", true)
                        .build();
                sql.add("order by UID_ desc");
                sql.setMaximum(1);
                LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
                if (detail == null) {
                    obj.setLastOutDate_(null);
                    obj.setLastOutNo_("");
                } else {
                    obj.setLastOutDate_(detail.getTBDate_());
                    obj.setLastOutNo_(detail.getTBNo_());
                }
            }
            // The total is posted once per pick, carrying both the new out quantity and the
            // last-out fields.
            obj.post();
        }
    }
}

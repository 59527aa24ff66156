/*
 * Lets users pick lots for TFrmTranAH transfer documents, where one document both issues lots and
 * receives them. The picking page works as in the other lot handlers: its footer saves or posts
 * back with opera, and a post-back activates the document through the stock service. save splits
 * on the sign of the quantity. A negative amount records an outbound detail tied to a source
 * document; zero or positive adds to the document's own inbound detail. The three-argument
 * updateNum_Status books outbound rows against their source rows' used quantity. The five-argument
 * form reduces an inbound row. checkLotNo verifies that picked outbound lots add up to the line
 * quantity before activation.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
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

import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Description("调拨单批号实现类")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-10-11")
public class LotNo_AH extends Handle implements ILotNoImpl {

    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.addLeftMenu("TFrmTranAH.modify", "修改");
        header.setPageTitle("选择批号");
    }

    @Override
    public void setSheetHelp(UIToolbar toolbar) {
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("启用批号管理的商品，选择对应的批号");
        section1.addLine("选择出库批号及输入入库批号");
    }

    public String getFormId() {
        return "TFrmTranAH.modify";
    }

    public ServiceSign getServiceSign() {
        return StockServices.TAppTranAH.update_status;
    }

    /**
     * Sent as "Table" to getLotData so the grid lists this document type's lines.
     */
    public String getTable() {
        //查询批号数据所用的表名
        return "tranb3";
    }

    @Override
    public IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        // 创建JspPage,使其有header、content、footer三部分
        UICustomPage jspPage = new UICustomPage(form);

        // 获取UIheader
        UIHeader header = jspPage.getHeader();
        setHeader(header);

        // 获取UIToolbar,并向toolbar添加帮助信息
        UIToolbar toolbar = jspPage.getToolBar(form);
        setSheetHelp(toolbar);

        // 设置UIFooter按钮
        UIFooter footer = jspPage.getFooter();
        // Buttons exist only for status 0; save posts to TFrmTranAH.saveLotNo and activate submits
        // form2 back to this page.
        if (status == 0) {
            footer.addButton("保存", "javascript:updateData('TFrmTranAH.saveLotNo');");
            footer.addButton("生效", "javascript:submitForm('form2');");
        }
        //添加自定义的JS事件
        jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");

        // 调用服务获取数据
        DataSet dataOut = StockServices.SvrLotNo.getLotData.callLocal(this,
                DataRow.of("TBNo_", tbNo,
                        "Table", this.getTable())
        ).dataOut();

        //添加表单
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        form2.addHidden("tbNo", tbNo);
        form2.addHidden("status", String.valueOf(status));

        //创建Datagrid，并将UIForm传入Datagrid中
        DataGrid grid = jspPage.createGrid(form2, dataOut);

        ItField it = new ItField(grid);
        StringField col0 = null;
        StringField col2 = null;
        StringField col5;
        DescSpecField col1;
        DoubleField col3;
        OperaField opera = null;

        //定义输出的字段
        col0 = new StringField(grid, "商品编号", "PartCode_", 5);
        col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        col1.setShortName("");
        col2 = new StringField(grid, "单位", "Unit_", 3);
        col3 = new DoubleField(grid, "数量", "Num_", 4);

        //未生效时允许选择和录入批号
        if (status == 0) {
            opera = new OperaField(grid);
            opera.setShortName("").setValue("选择批号").createUrl((ds, url) -> {
                // The second argument is always the literal 'true'. The quantity is sent through
                // Math.abs, so a negative line amount such as -3 reaches the script as 3.0.
                url.setSite("javascript:selectLotNo('%s','true', %s, '%s', '%s', '%s');", ds.getString("PartCode_"), Math.abs(ds.getDouble("Num_")), tbNo, ds.getFastDate("TBDate_"), ds.getString("CWCode_"));
            });

            col5 = new StringField(grid, "录入批号", "LotNo_", 5);
            col5.setReadonly(false);
        }

        // The request is read through this handle's getRequest. A non-empty opera activates tbNo
        // with Status_ 1 and either shows the service error on this page or redirects to the edit
        // form.
        String submit = getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            String ahNo = getRequest().getParameter("tbNo");
            try {
                getServiceSign().callLocal(this, DataRow.of("TBNo_", ahNo, "Status_", 1)).isOkElseThrow();
            } catch (ServiceExecuteException e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }
            return new RedirectPage(form, this.getFormId()).put("tbNo", ahNo);
        }
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);

            grid.addLine().addItem(col0, col2).setTable(true);

            grid.addLine().addItem(col3).setTable(true);
        }

        return jspPage;
    }

    /**
     * Negative num records an outbound pick: the detail keyed by part, lot, document and srcNo is
     * created with the positive amount, or grows by it. For example, num -3 on an existing Num_ of
     * 2 gives 5. Zero or positive num adds to the inbound detail. That row is looked up without
     * srcNo, so picks of the same lot merge. Both branches mark rows final immediately.
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo) {
        // Plugins are looked up on every call but are only used when a new inbound row is created.
        List<LotNo_AH_saveImpl> pluginsList = PluginsFactory.getPluginsList(this, LotNo_AH_saveImpl.class);
        if (num < 0) {
            //出库
            EntityOne<LotNoDetailEntity> entityOne = EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo, srcNo});
            if (entityOne.isEmpty()) {
                LotNoDetailEntity item = new LotNoDetailEntity();
                item.setCorpNo_(super.getCorpNo());
                item.setPartCode_(partCode);
                item.setLotNo_(lotNo);
                item.setTBDate_(tbDate);
                item.setTBNo_(tbNo);
                item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
                item.setNum_(num * -1);
                item.setUsedNum_(0D);
                item.setCWCode_(cwCode);
                item.setFinal_(true);

                item.setSrcNo_(srcNo);
                entityOne.post(item);
            } else {
                LotNoDetailEntity entity = entityOne.get();
                entity.setNum_(entity.getNum_() + num * -1);
                entity.setFinal_(true);
                entity.post();
            }
        } else {
            //入库
            EntityOne<LotNoDetailEntity> entityOneD = EntityOne.open(this, LotNoDetailEntity.class, w -> {
                w.eq("PartCode_", partCode);
                w.eq("LotNo_", lotNo);
                w.eq("TBNo_", tbNo);
                w.eq("Type_", LotNoDetailEntity.LotNoTypeEnum.入库.ordinal());
            });

            if (entityOneD.isEmpty()) {
                LotNoDetailEntity entity = new LotNoDetailEntity();
                entity.setCorpNo_(super.getCorpNo());
                entity.setPartCode_(partCode);
                entity.setLotNo_(lotNo);
                entity.setTBDate_(tbDate);
                entity.setTBNo_(tbNo);
                entity.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
                entity.setNum_(num);
                entity.setUsedNum_(0D);
                entity.setCWCode_(cwCode);
                entity.setFinal_(true);
                //保存附加字段
                pluginsList.forEach(plugin -> plugin.save_attachField(this, entity));

                entityOneD.post(entity);
            } else {
                LotNoDetailEntity entity = entityOneD.get();
                entity.setNum_(entity.getNum_() + num);
                // Merging into an existing inbound row also replaces its warehouse and date with
                // this call's values.
                entity.setCWCode_(cwCode);
                entity.setTBDate_(tbDate);
                entity.setFinal_(true);
                entity.post();
            }
        }
    }

    /**
     * Reduces the inbound detail row for this lot by num, refusing if the quantity left would drop
     * below what is already used. Example: Num_ 10, UsedNum_ 4, num 7 gives -1, so it throws.
     * Afterwards every detail row of the part on this document, inbound or outbound, gets the
     * final flag for status.
     */
    public void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int status) throws DataQueryException, DataValidateException {
        // 入库时更新数量和状态
        EntityOne<LotNoDetailEntity> entityD = EntityOne.open(this, LotNoDetailEntity.class, w -> {
            w.eq("PartCode_", partCode);
            w.eq("LotNo_", lotNo);
            w.eq("TBNo_", tbNo);
            w.eq("Type_", LotNoDetailEntity.LotNoTypeEnum.入库.ordinal());
        }).isEmptyThrow(() -> new DataQueryException("批号明细不存在，无法回写！"));
        LotNoDetailEntity lotDetail = entityD.get();
        if (Utils.roundTo(lotDetail.getNum_() - num - lotDetail.getUsedNum_(), -4) < 0) {
            throw new DataValidateException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, num));
        }
        lotDetail.setNum_(lotDetail.getNum_() - num);
        lotDetail.post();

        EntityMany.open(this, LotNoDetailEntity.class, w -> {
            w.eq("PartCode_", partCode);
            w.eq("TBNo_", tbNo);
        }).updateAll(item -> item.setFinal_(status > 0));
    }

    /**
     * For each Type_ 1 row of the part on this document, adds Num_ × status to the UsedNum_ of the
     * same lot's Type_ 0 row under the row's srcNo. Example: source Num_ 10, used 6, row 3. Status
     * 1 gives 10-6-3 = 1, so used becomes 9. Status -1 gives 7, so used becomes 3. Status 0 leaves
     * used unchanged.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws DataValidateException {
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, w -> {
            w.eq("PartCode_", partCode);
            w.eq("TBNo_", tbNo);
            w.eq("Type_", 1);
        });
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            // The row's final flag is posted before the source row is checked, so a later throw
            // comes after this post.
            item.setFinal_(status > 0);
            item.post();
            EntityOne<LotNoDetailEntity> entityOne = EntityOne.open(this, LotNoDetailEntity.class, w -> {
                w.eq("PartCode_", partCode);
                w.eq("LotNo_", lotNo);
                w.eq("TBNo_", srcNo);
                w.eq("Type_", 0);
            });
            LotNoDetailEntity obj = entityOne.get();
            // Uses the same -4 rounding as the other checks, so tiny floating-point remainders do
            // not count as negative.
            if (Utils.roundTo(obj.getNum_() - obj.getUsedNum_() - item.getNum_() * status, -4) < 0) {
                throw new DataValidateException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, item.getNum_() * status));
            }
            entityOne.update(entity -> entity.setUsedNum_(entity.getUsedNum_() + item.getNum_() * status));
        }

        // Once every outbound row is booked, the document's Type_ 0 rows for this part get the
        // same final flag.
        EntityMany.open(this, LotNoDetailEntity.class, w -> {
            w.eq("PartCode_", partCode);
            w.eq("TBNo_", tbNo);
            w.eq("Type_", 0);
        }).updateAll(item -> item.setFinal_(status > 0));
    }

    /**
     * Runs before activation. The part must exist and have at least one Type_ 1 row on this
     * document. The rounded sum of those rows must equal the rounded line quantity: rows 2.5 and
     * 1.5 pass for num 4. It returns true on success and throws otherwise.
     */
    @Override
    public boolean checkLotNo(IHandle handle, String tbNo, String partCode, double num) throws DataQueryException, DataValidateException {
        PartinfoEntity part = EntityQuery.findOne(handle, PartinfoEntity.class, new String[]{partCode}).orElseThrow(() -> new DataQueryException("商品不存在"));
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(handle, LotNoDetailEntity.class, w -> {
            w.eq("PartCode_", partCode);
            w.eq("TBNo_", tbNo);
            w.eq("Type_", 1);
        }).isEmptyThrow(() -> new DataQueryException(String.format("商品【%s,%s】%s还未选择批号，不允许生效！", part.getDesc_(), part.getSpec_(), partCode)));
        double total = Utils.roundTo(entityMany.stream().mapToDouble(item -> item.getNum_()).sum(), -4);
        if (total != Utils.roundTo(num, -4)) {
            throw new DataValidateException(String.format("商品【%s,%s】%s单据数量与已选批号数量不一致，不允许生效！", part.getDesc_(), part.getSpec_(), partCode));
        }
        return true;
    }

    /**
     * Hook found through PluginsFactory. Each implementation may fill extra fields on a new
     * inbound detail row just before save posts it.
     */
    public interface LotNo_AH_saveImpl extends PluginsImpl {

        void save_attachField(IHandle handle, LotNoDetailEntity entity);
    }
}

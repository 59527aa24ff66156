/*
 * Reallocates the lot-number detail rows of one document when a line's quantity changes. The
 * constructor loads every detail row whose TBNo_ is the given document. check then spreads the
 * line's new Num_ across the rows drawn from source documents, caps each at what its source row
 * still has free, and fails if any quantity is left over. In AH mode the warehouse comes from
 * SrcCWCode_, and the inbound rows in TarCWCode_ are also set to the new quantity. Source rows are
 * looked up through a per-instance cache.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import site.obvoro.common.stock.entity.LotNoDetailEntity;

@LastModified(name = "王五", date = "2023-10-09")
public class LotNoChangeNum {

    private IHandle handle;
    private boolean isAH;

    /**
     * Keyed by part, lot, document, optional source number and warehouse, joined with backticks; a
     * row that does not exist is cached as an empty Optional, so it is queried only once.
     */
    Map<String, Optional<LotNoDetailEntity>> lotCache = new HashMap<>();
    private EntityMany<LotNoDetailEntity> scanLotNo;

    public LotNoChangeNum(IHandle handle, String tbNo) {
        this.handle = handle;
        this.scanLotNo = EntityMany.open(handle, LotNoDetailEntity.class, (Consumer<SqlWhere>) where -> where.eq("TBNo_", tbNo));
    }

    /**
     * Must be set before check, since it decides which warehouse column is matched and whether the
     * inbound rows are synced.
     */
    public LotNoChangeNum isAH(boolean isAH){
        this.isAH = isAH;
        return this;
    }

    public Optional<LotNoDetailEntity> getCache(String partCode, String lotNo, String tbNo, String srcNo, String cwCode){
        boolean hasSrcNo = !Utils.isEmpty(srcNo);

        var key = new StringBuilder();
        key.append(partCode).append("`").append(lotNo).append("`").append(tbNo).append("`");
        if(hasSrcNo)
            key.append(srcNo).append("`");
        key.append(cwCode).toString();

        if(!lotCache.containsKey(key.toString())){
            var open = EntityOne.open(handle, LotNoDetailEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("PartCode_", partCode)
                        .eq("LotNo_", lotNo)
                        .eq("TBNo_", tbNo);
                if (hasSrcNo)
                    where.eq("SrcNo_", srcNo);
                where.eq("CWCode_", cwCode);
            });
            lotCache.put(key.toString(), Optional.ofNullable(open.get()));
        }
        return lotCache.get(key.toString());
    }

    // 按来源批号的可用数量分摊修改批号明细数量，不足时报错
    public void check(DataRow item) throws DataException {
        final var lotNo = item.getString("LotNo_");
        final var partCode = item.getString("PartCode_");
        final String cwCode = item.getString(isAH ? "SrcCWCode_" : "CWCode_");
        final var newNum = item.getDouble("Num_");
        var changeNum = item.getDouble("Num_");
        if (Utils.isEmpty(lotNo))
            return;
        if(scanLotNo.isEmpty())
            return;

        // 修改批号明细
        var list = scanLotNo
                .stream()
                .filter(item1 -> partCode.equals(item1.getPartCode_())
                        && lotNo.equals(item1.getLotNo_())
                        && cwCode.equals(item1.getCWCode_())
                        && !Utils.isEmpty(item1.getSrcNo_())
                )
                .toList();

        // Example: new Num_ 10 over two rows whose sources have 6 and 8 free gives 6 then 4,
        // leaving 0; rows after the amount runs out are set to 0.
        for (var item2 : list) {
            // Passes the row's SrcNo_ as the document number and an empty source number, so it
            // reads the source document's own detail row without a SrcNo_ filter.
            var srcDetail = getCache(partCode, lotNo, item2.getSrcNo_(), "", cwCode)
                    .orElseThrow(() -> new DataQueryException("找不到批号明细，无法修改！"));

            double outNum = Utils.roundTo(srcDetail.getNum_() - srcDetail.getUsedNum_(), -4);
            if (changeNum > outNum) {
                item2.setNum_(outNum);
                changeNum = Utils.roundTo(changeNum - outNum, -4);
            } else {
                item2.setNum_(changeNum);
                changeNum = 0;
            }
            scanLotNo.post(item2);
        }
        // Stops with this message when quantity is left unallocated.
        DataValidateException.stopRun(
                String.format("商品[%s]数量修改失败，原因：批号[%s] 扣减数量%s后将变为负数！", partCode, lotNo, newNum),
                changeNum > 0
        );

        // 当为AH模式时，同步修改入库的批号明细
        if(isAH) {
            scanLotNo.stream()
                    .filter(item2 -> partCode.equals(item2.getPartCode_())
                            && lotNo.equals(item2.getLotNo_())
                            && item.getString("TarCWCode_").equals(item2.getCWCode_())
                            && item2.getType_() == LotNoDetailEntity.LotNoTypeEnum.入库)
                    .forEach(item2 -> {
                        item2.setNum_(newNum);
                        scanLotNo.post(item2);
                    });
        }

    }
}

package site.obvoro.common.finance.cost;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.queue.AbstractQueue;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.stock.bo.GetStockTotal;

/**
 * Moves the products' cost price (PartInfo.CostUP_) by moving weighted average when a stock
 * document (TranC2H/TranC2B; an assembly AL: TranD2H/TranD2B, its lines coming in) is confirmed or
 * cancelled: a line that brings Num_ in at OriUP_ mixes it into the stock there was before; a cancel
 * takes it out again. Lines that take stock out leave the price as it is.
 */
public class QueueCostPrice extends AbstractQueue<CostPriceData> {

    @Override
    protected void consume(IHandle handle, CostPriceData data) {
        boolean isAL = data.getTbNo().startsWith(TBType.AL.name());
        MysqlQuery lines = new MysqlQuery(handle);
        lines.add("select PartCode_,Num_,OriUP_ from %s", isAL ? "TranD2B" : "TranC2B");
        SqlWhere where = lines.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", data.getTbNo());
        if (isAL)
            where.eq("Type_", true);
        where.build();
        lines.open();
        try (Transaction tx = new Transaction(handle)) {
            while (lines.fetch()) {
                double num = lines.getDouble("Num_");
                if (num <= 0)
                    continue;
                String partCode = lines.getString("PartCode_");
                double amount = num * lines.getDouble("OriUP_");
                // the stock now holds the line when it was confirmed, and no longer when cancelled
                double stock = GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode);
                EntityOne.open(handle, PartinfoEntity.class, partCode).update(part -> {
                    double cost = part.getCostUP_() == null ? 0 : part.getCostUP_();
                    if (data.getStatus() == 1 && stock > 0)
                        part.setCostUP_(((stock - num) * cost + amount) / stock);
                    else if (data.getStatus() == 0 && stock > 0)
                        part.setCostUP_(((stock + num) * cost - amount) / stock);
                });
            }
            tx.commit();
        }
    }

}

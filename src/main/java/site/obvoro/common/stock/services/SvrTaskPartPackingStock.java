package site.obvoro.common.stock.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * Works out the stocking table (商品备货表) of a site (Group_): the warehouses of the site
 * (stockcwlist.Group_) are its sales warehouses (FBA, no WayDays_) and its transit warehouses (the
 * ways goods travel there, WayDays_ days); the warehouses of no site are the home warehouses.
 * For each product: the stock at home, overseas and at the site; its daily sales at the site over 7
 * and 30 days (the larger is the target); the confirmed transfers (AH) to the site's transit
 * warehouses not yet arrived, each a batch arriving WayDays_ after its date, with the days of stock
 * left when it arrives; the days the stock lasts, the day it runs out, and for each way (fastest
 * first) when to ship a month of sales (in whole boxes) so that it arrives by then. Kept in
 * t_part_packing_stock and t_part_packing_way.
 */
@Component
@Scope("prototype")
public class SvrTaskPartPackingStock extends CustomService {
    /** The days of sales a suggested shipment covers. */
    private static final int SHIP_DAYS = 30;

    public boolean execute() throws DataValidateException {
        String group = dataIn().head().getString("Group_");
        DataValidateException.stopRun("站点不允许为空！", Utils.isEmpty(group));
        PackingStockData data = new PackingStockData(this);
        List<DataRow> ways = data.transitWarehouses(group);
        List<String> sales = data.salesWarehouses(group);
        FastDate today = new FastDate();

        Map<String, Double> out7 = data.outNum(sales, today.inc(DateType.Day, -7).toFastDate());
        Map<String, Double> out30 = data.outNum(sales, today.inc(DateType.Day, -30).toFastDate());
        Map<String, List<DataRow>> batches = data.wayBatches(group, ways);
        Map<String, Double> virtual = data.draftTransfers(ways);

        try (Transaction tx = new Transaction(this)) {
            MysqlQuery rows = open("t_part_packing_stock", group);
            while (!rows.eof())
                rows.delete();
            MysqlQuery wayRows = open("t_part_packing_way", group);
            while (!wayRows.eof())
                wayRows.delete();
            for (DataRow part : data.parts()) {
                String code = part.getString("Code_");
                double dayTarget7 = Utils.roundTo(out7.getOrDefault(code, 0d) / 7, -4);
                double dayTarget30 = Utils.roundTo(out30.getOrDefault(code, 0d) / 30, -4);
                double dayTarget = Math.max(dayTarget7, dayTarget30);
                double fbaStock = data.stock(code, sales);
                List<DataRow> items = batches.getOrDefault(code, new ArrayList<>());
                double consign = 0;
                for (DataRow item : items)
                    consign += item.getDouble("WayStock_");

                rows.append();
                rows.setValue("CorpNo_", getCorpNo());
                rows.setValue("Group_", group);
                rows.setValue("PartCode_", code);
                rows.setValue("Stock_", data.stock(code, data.homeWarehouses()));
                rows.setValue("OverseaStock_", data.stock(code, data.siteWarehouses()));
                rows.setValue("PurNum_", part.getDouble("PurNum_"));
                rows.setValue("BoxNum_", part.getDouble("BoxNum_"));
                rows.setValue("DayTarget_", dayTarget);
                rows.setValue("DayTarget7_", dayTarget7);
                rows.setValue("DayTarget30_", dayTarget30);
                rows.setValue("ConsignAvaiStock_", fbaStock);
                rows.setValue("ConsignStock_", consign);
                rows.setValue("FBASaleDays_", days(fbaStock, dayTarget));
                rows.setValue("ConsignSaleDays_", days(consign, dayTarget));
                double totalDays = days(fbaStock + consign, dayTarget);
                rows.setValue("TSaleDays_", totalDays);
                double virtualNum = virtual.getOrDefault(code, 0d);
                rows.setValue("VirtualWayNum_", virtualNum);
                rows.setValue("UpdateDate_", new Datetime());
                if (dayTarget > 0) {
                    FastDate lackDate = today.inc(DateType.Day, (int) Math.floor(totalDays)).toFastDate();
                    rows.setValue("StockLackDate_", lackDate);
                    double need = Math.ceil(dayTarget * SHIP_DAYS);
                    if (part.getInt("BoxNum_") > 1)
                        need = Math.ceil(need / part.getInt("BoxNum_")) * part.getInt("BoxNum_");
                    for (int i = 0; i < ways.size() && i < 3; i++) {
                        FastDate shipDate = lackDate.inc(DateType.Day, -ways.get(i).getInt("WayDays_")).toFastDate();
                        rows.setValue("SuggestDate" + (i + 1) + "_", lackDate);
                        rows.setValue("SuggestShipDate" + (i + 1) + "_", shipDate);
                        rows.setValue("WarnDays" + (i + 1) + "_", shipDate.subtract(DateType.Day, today));
                        rows.setValue("SuggestShipNum" + (i + 1) + "_", i == 0 ? Math.max(need - virtualNum, 0) : need);
                    }
                }
                rows.post();

                double before = fbaStock;
                int it = 0;
                for (DataRow item : items) {
                    wayRows.append();
                    wayRows.setValue("CorpNo_", getCorpNo());
                    wayRows.setValue("Group_", group);
                    wayRows.setValue("PartCode_", code);
                    wayRows.setValue("It_", ++it);
                    wayRows.setValue("AHDate_", item.getFastDate("AHDate_"));
                    wayRows.setValue("WayStock_", item.getDouble("WayStock_"));
                    wayRows.setValue("ArrivalDate_", item.getFastDate("ArrivalDate_"));
                    int daysToArrive = item.getFastDate("ArrivalDate_").subtract(DateType.Day, today);
                    wayRows.setValue("WayStockWarn_", dayTarget > 0
                            ? Utils.roundTo(Math.max(before - dayTarget * daysToArrive, 0) / dayTarget, -2) : 0);
                    wayRows.post();
                    before += item.getDouble("WayStock_");
                }
            }
            tx.commit();
        }
        return true;
    }

    private static double days(double stock, double dayTarget) {
        return dayTarget > 0 ? Utils.roundTo(stock / dayTarget, -2) : 0;
    }

    private MysqlQuery open(String table, String group) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Group_", group).build();
        return (MysqlQuery) ds.open();
    }

}

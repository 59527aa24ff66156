/*
 * Keeps the partserialnumber table in step with ERP serial numbers for the current corp. Both
 * service methods read PartCode_ and Barcode_ from the request head inside a transaction. Each
 * rejects an empty part code, an empty barcode, or a part absent from PartInfo. Then it either
 * inserts the pair if it is missing or deletes it, committing only after the write.
 */
package site.obvoro.stock.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 类名称：TAppSyncPartSerialNumber.java<br>
 * 
 * 服务名：TAppSyncPartSerialNumber.syncERPPartSerialNumber<br>
 * 服务说明：商品序列号同步系统<br>
 * 
 */
@Component
@Scope("prototype")
public class TAppSyncPartSerialNumber extends CustomService {

    /**
     * 服务名：TAppSyncPartSerialNumber.syncERPPartSerialNumber<br>
     * 服务说明：同步ERP商品序列号至系统
     */
    public boolean syncERPPartSerialNumber() throws DataValidateException {
        // Any exception thrown before tx.commit(), including a failed check below, skips the
        // commit.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            String partCode = headIn.getString("PartCode_");
            String serialNumber = headIn.getString("Barcode_");

            // 检查商品编号、序列号及商品是否存在
            DataValidateException.stopRun("商品编号不允许为空！", "".equals(partCode));
            // The checks run in order, so the first one that fails decides the message.
            DataValidateException.stopRun(String.format("商品 %s 序列号不允许为空！", partCode), "".equals(serialNumber));
            DataValidateException.stopRun(String.format("商品 %s 于系统中不存在", partCode), !isExistsInVine(partCode));

            syncToVine(partCode, serialNumber);
            tx.commit();

            this.dataOut().head().setValue("msg", "商品序列号同步系统完成！");
        }
        return true;
    }

    /**
     * 服务名：TAppSyncPartSerialNumber.cancelSyncERPPartSerialNumber<br>
     * 服务说明：取消同步ERP商品序列号至系统：在系统中消除被ERP系统同步过去的商品序列号
     */
    public boolean cancelSyncERPPartSerialNumber() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            String partCode = headIn.getString("PartCode_");
            String serialNumber = headIn.getString("Barcode_");

            // 检查商品编号、序列号及商品是否存在
            DataValidateException.stopRun("商品编号不允许为空！", "".equals(partCode));
            DataValidateException.stopRun(String.format("商品 %s 序列号不允许为空！", partCode), "".equals(serialNumber));
            DataValidateException.stopRun(String.format("商品 %s 于系统中不存在", partCode), !isExistsInVine(partCode));

            // 于系统中删除
            BatchScript bs = new BatchScript(this);
            bs.add("delete from %s where CorpNo_='%s' and PartCode_='%s' and SerialNumber_='%s' ",
                    "partserialnumber", this.getCorpNo(), safeText(partCode), safeText(serialNumber));
            bs.exec();
            tx.commit();
        }
        return true;
    }

    /**
     * Any PartInfo row for this corp and code counts as existing; only eof is checked, not the
     * row's contents.
     */
    private boolean isExistsInVine(String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "PartInfo");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", partCode).build();
        ds.open();
        return !ds.eof();
    }

    /**
     * A row is inserted only when this exact corp, part and serial triple is absent, so syncing
     * the same serial again adds no duplicate row.
     */
    private void syncToVine(String partCode, String serialNumber) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "partserialnumber");
        ds.addWhere().eq("CorpNo_", this.getCorpNo())
                .eq("PartCode_", partCode).eq("SerialNumber_", serialNumber).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("PartCode_", partCode);
            ds.setValue("SerialNumber_", serialNumber);
            ds.post();
        }
    }

    // 拼入SQL的文本先转义
    private static String safeText(String value) {
        // Backslashes are doubled before quotes, and null passes through unchanged.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}

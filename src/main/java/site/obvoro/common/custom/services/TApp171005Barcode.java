package site.obvoro.common.custom.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * Packing by serial numbers: each serial number (partserialnumber) scanned into a box of a picking
 * list is bound to it (ScanBCBarcode), so that it is packed once only.
 */
@Component
@Scope("prototype")
public class TApp171005Barcode extends CustomService {

    private MysqlQuery openBound(String field, String value) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ScanBCBarcode");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq(field, value).build();
        return (MysqlQuery) ds.open();
    }

    /** The product (PartCode_) of the serial number Barcode_. */
    public boolean searchSerialNumber() throws DataValidateException {
        String barcode = dataIn().head().getString("Barcode_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select PartCode_,SerialNumber_ from %s", "partserialnumber");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("SerialNumber_", barcode).build();
        ds.open();
        DataValidateException.stopRun(String.format("序列号 %s 不存在！", barcode), ds.eof());
        dataOut().appendDataSet(ds);
        return true;
    }

    /** Fails when the serial number Barcode_ is packed already. */
    public boolean inspectBarcode() throws DataValidateException {
        String barcode = dataIn().head().getString("Barcode_");
        MysqlQuery ds = openBound("Barcode_", barcode);
        DataValidateException.stopRun(String.format("条码 %s 已在备货单 %s 的箱号 %s 中装箱！", barcode,
                ds.eof() ? "" : ds.getString("TBNo_"), ds.eof() ? "" : ds.getString("BoxNo_")), !ds.eof());
        return true;
    }

    /** Binds the serial number Barcode_ to line It_ of box BoxNo_ of the picking list TBNo_. */
    public boolean saveBarcode() throws DataValidateException {
        DataRow headIn = dataIn().head();
        inspectBarcode();
        MysqlQuery serial = new MysqlQuery(this);
        serial.add("select PartCode_ from %s", "partserialnumber");
        serial.addWhere().eq("CorpNo_", getCorpNo()).eq("SerialNumber_", headIn.getString("Barcode_")).build();
        serial.open();
        MysqlQuery ds = openBound("Barcode_", headIn.getString("Barcode_"));
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("TBNo_", headIn.getString("TBNo_"));
        ds.setValue("It_", headIn.getInt("It_"));
        ds.setValue("BoxNo_", headIn.getString("BoxNo_"));
        ds.setValue("PartCode_", serial.eof() ? "" : serial.getString("PartCode_"));
        ds.setValue("Barcode_", headIn.getString("Barcode_"));
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        return true;
    }

    /** Frees the serial number Barcode_ of the picking list TBNo_; without Barcode_, all of them. */
    public boolean deleteBarcode() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = openBound("TBNo_", headIn.getString("TBNo_"));
        while (ds.fetch()) {
            if (Utils.isEmpty(headIn.getString("Barcode_")) || headIn.getString("Barcode_").equals(ds.getString("Barcode_")))
                ds.delete();
        }
        return true;
    }

    /** The serial numbers of the product PartCode_ packed for the picking list SBNo_; the product in the head. */
    public boolean getSerialNumberList() {
        DataRow headIn = dataIn().head();
        MysqlQuery part = new MysqlQuery(this);
        part.add("select Desc_,Spec_ from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", headIn.getString("PartCode_")).build();
        part.open();
        if (!part.eof())
            dataOut().head().copyValues(part.current());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Barcode_ as SerialNumber_,BoxNo_ from %s", "ScanBCBarcode");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", headIn.getString("SBNo_"))
                .eq("PartCode_", headIn.getString("PartCode_")).build();
        ds.add("order by Barcode_");
        dataOut().appendDataSet(ds.open());
        return true;
    }

}

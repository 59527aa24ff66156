/*
 * Serves the scanning of sales packing: stock-up areas in ScanBCSite, and picking lists in ScanBCT
 * whose boxes (ScanBCH) hold scanned lines (ScanBCB), measured against the invoice lines that
 * carry the list number in TranB1H.SBNo_. Every query is limited to the caller's corp. The private
 * open helpers fetch a list, a box, its lines or an invoice, and stop the call with a
 * DataValidateException when a required one is missing. Writes that touch several tables run in a
 * Transaction that commits only after every post, and modify ends by recomputing the list's
 * ScanStatus_ and copying it to all its invoices.
 */
package site.obvoro.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import site.obvoro.common.cache.UserList;
import site.obvoro.stock.scan.ScanStatus;

/**
 * Stock-up areas (备货区域) of the scanning of sales: one letter A-Z each; and the boxes of a picking
 * list (备货单, ScanBCT): a box (ScanBCH, numbered area-NNN) holds the scanned lines (ScanBCB) of the
 * products of the list's sales invoices (TranB1H.SBNo_, TranB1B).
 */
@Component
@Scope("prototype")
public class TAppTranScanBC extends CustomService {

    /**
     * With a null code every area of the corp is read, ordered by Code_; with a code only rows of
     * that code, so eof means the area does not exist.
     */
    private MysqlQuery open(String code) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        if (code != null)
            f.byField("Code_", code);
        f.add("select * from %s", "ScanBCSite");
        f.setOrderText("order by Code_");
        return f.open();
    }

    /**
     * Shared by the append, modify and delete of an area: stops the call when the head gives an
     * empty Code_.
     */
    private String code() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        DataValidateException.stopRun("备货区域不允许为空", code.isEmpty());
        return code;
    }

    public boolean SearchScanBCSite() {
        DataRow headIn = dataIn().head();
        // A given Code_ narrows the result to that area, otherwise all areas are listed; on each
        // record the user codes of the last update and of the creation become names.
        DataSet ds = dataOut().appendDataSet(open(headIn.hasValue("Code_") ? headIn.getString("Code_") : null));
        ds.first();
        while (ds.fetch()) {
            ds.setValue("UpdateName_", UserList.getName(ds.getString("UpdateUser_")));
            ds.setValue("AppName_", UserList.getName(ds.getString("AppUser_")));
        }
        return true;
    }

    public boolean AppendScanBCSite() throws DataValidateException {
        String code = code();
        // The area must be exactly one upper-case letter: A passes, while a or AB stop the call.
        DataValidateException.stopRun("备货区域只允许为一个字母 A-Z", !code.matches("[A-Z]"));
        MysqlQuery ds = open(code);
        // A non-empty result means the code is taken, which stops the append before a duplicate
        // area is written.
        DataValidateException.stopRun(String.format("备货区域 %s 已经存在！", code), !ds.eof());
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Code_", code);
        ds.setValue("Remark_", dataIn().head().getString("Remark_"));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        // The creator and the last updater start as the same user and time.
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        return true;
    }

    public boolean ModifyScanBCSite() throws DataValidateException {
        String code = code();
        MysqlQuery ds = open(code);
        DataValidateException.stopRun(String.format("备货区域 %s 不存在！", code), ds.eof());
        // Only the remark and the update stamp change; the code is the key and is not rewritten.
        ds.setValue("Remark_", dataIn().head().getString("Remark_"));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    public boolean DeleteScanBCSite() throws DataValidateException {
        String code = code();
        MysqlQuery ds = open(code);
        DataValidateException.stopRun(String.format("备货区域 %s 不存在！", code), ds.eof());
        ds.delete();
        return true;
    }

    /** The codes of the stock-up areas. */
    public boolean Get_Code() {
        // Every area of the corp, for a list of codes to pick from.
        dataOut().appendDataSet(open(null));
        return true;
    }

    /**
     * Every method working on a list goes through here: an empty number, or a list absent from
     * ScanBCT, stops the call, and the returned query rests on the list so callers can read and
     * post it.
     */
    private MysqlQuery openList(String sbNo) throws DataValidateException {
        DataValidateException.stopRun("备货单号不允许为空！", Utils.isEmpty(sbNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ScanBCT");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", sbNo).build();
        ds.open();
        DataValidateException.stopRun(String.format("备货单号 %s 找不到！", sbNo), ds.eof());
        return ds;
    }

    /**
     * Keyed by corp, list and box number; callers use eof both to reject a missing box and to
     * refuse a number already taken.
     */
    private MysqlQuery openBox(String sbNo, String boxNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ScanBCH");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("SBNo_", sbNo).eq("BoxNo_", boxNo).build();
        return (MysqlQuery) ds.open();
    }

    /**
     * The lines come ordered by It_, the numbering modify gives them.
     */
    private MysqlQuery openLines(String sbNo, String boxNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ScanBCB");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("SBNo_", sbNo).eq("BoxNo_", boxNo).build();
        ds.add("order by It_");
        return (MysqlQuery) ds.open();
    }

    /** The picking list SBNo with its customer and total weight; its boxes as records. */
    public boolean Search_TranSN3() throws DataValidateException {
        // This method reads SBNo without the underscore that the other methods use.
        String sbNo = dataIn().head().getString("SBNo");
        MysqlQuery list = openList(sbNo);
        DataRow head = dataOut().head();
        // List fields are copied first and customer fields after, so a customer field of the same
        // name replaces the list's.
        head.copyValues(list.current());
        MysqlQuery cus = new MysqlQuery(this);
        cus.add("select ShortName_,Contact_,Mobile_,Tel1_,Name_,Address_ from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", list.getString("CusCode_")).build();
        cus.open();
        // The customer may not be found; the head then keeps only the list's fields.
        if (!cus.eof())
            head.copyValues(cus.current());
        MysqlQuery boxes = new MysqlQuery(this);
        boxes.add("select * from %s", "ScanBCH");
        boxes.addWhere().eq("CorpNo_", getCorpNo()).eq("SBNo_", sbNo).build();
        boxes.add("order by BoxNo_");
        boxes.open();
        // TotalWight_ is the plain sum of the boxes' Wight_: boxes of 3.5 and 2 give 5.5, and no
        // boxes give 0.
        double weight = 0;
        for (DataRow box : boxes.records())
            weight += box.getDouble("Wight_");
        head.setValue("TotalWight_", weight);
        dataOut().appendDataSet(boxes);
        return true;
    }

    /** A box (head, with the list's ScanStatus) and its scanned lines. */
    public boolean download() throws DataValidateException {
        String sbNo = dataIn().head().getString("SBNo_");
        String boxNo = dataIn().head().getString("BoxNo_");
        MysqlQuery list = openList(sbNo);
        MysqlQuery box = openBox(sbNo, boxNo);
        DataValidateException.stopRun(String.format("备货单 %s 的箱号 %s 不存在！", sbNo, boxNo), box.eof());
        dataOut().head().copyValues(box.current());
        // ScanStatus comes from the list, not from the box, so the client can tell whether the
        // list is closed.
        dataOut().head().setValue("ScanStatus", list.getInt("ScanStatus_"));
        dataOut().appendDataSet(openLines(sbNo, boxNo));
        return true;
    }

    /**
     * Writes a box: its head fields, and its lines replaced by the records given (none: the box is
     * emptied). A weighed box that holds goods may not be set back to weight 0. The list then counts as being
     * stocked up, or as stocked up in full when every product of its invoices is packed.
     */
    public boolean modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String sbNo = headIn.getString("SBNo_");
        String boxNo = headIn.getString("BoxNo_");
        // Everything in this block runs in one transaction; a stopRun inside throws before commit
        // is reached.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery list = openList(sbNo);
            // A closed list (备货结案) accepts no change to its scanning.
            DataValidateException.stopRun("该备货单已结案，不允许修改扫描记录！",
                    list.getInt("ScanStatus_") == ScanStatus.备货结案.ordinal());
            MysqlQuery box = openBox(sbNo, boxNo);
            DataValidateException.stopRun(String.format("备货单 %s 的箱号 %s 不存在！", sbNo, boxNo), box.eof());
            // Rejected only when all three hold: the new weight is 0, the box already has a
            // weight, and records are sent; an empty box may be set to 0, and a box never weighed
            // may stay at 0.
            DataValidateException.stopRun("重量栏位不允许为0！", headIn.getDouble("Wight_") == 0
                    && box.getDouble("Wight_") != 0 && dataIn().size() > 0);

            MysqlQuery lines = openLines(sbNo, boxNo);
            // Deleting the current record moves on to the next, so the loop empties the box; the
            // old lines are dropped and rebuilt from the input, not merged with it.
            while (!lines.eof())
                lines.delete();
            double total = 0;
            int it = 0;
            for (DataRow row : dataIn().records()) {
                // Records of quantity 0 are skipped and the rest numbered without gaps: quantities
                // 3, 0 and 2 become It_ 1 and 2, with TNum_ 5.
                if (row.getDouble("Num_") == 0)
                    continue;
                lines.append();
                lines.setValue("CorpNo_", getCorpNo());
                lines.setValue("SBNo_", sbNo);
                lines.setValue("BoxNo_", boxNo);
                lines.setValue("It_", ++it);
                lines.setValue("PartCode_", row.getString("PartCode_"));
                lines.setValue("Brand_", row.getString("Brand_"));
                lines.setValue("Desc_", row.getString("Desc_"));
                lines.setValue("Spec_", row.getString("Spec_"));
                lines.setValue("Unit_", row.getString("Unit_"));
                lines.setValue("Num_", row.getDouble("Num_"));
                lines.setValue("CartonNo_", row.getString("CartonNo_"));
                lines.setValue("Final_", row.getBoolean("Final_"));
                // An UpdateKey_ sent by the client is kept, otherwise a new GUID is drawn.
                lines.setValue("UpdateKey_", Utils.isEmpty(row.getString("UpdateKey_")) ? Utils.newGuid()
                        : row.getString("UpdateKey_"));
                lines.post();
                total += row.getDouble("Num_");
            }

            // Only fields present in the head overwrite the box; absent ones keep their stored
            // values.
            for (String field : new String[] { "ScanSite_", "ScanUser_", "WightUser_", "Remark_", "NetWeight_",
                    "GrossWeight_", "Length_", "Width_", "Height_", "PNum_" })
                if (headIn.exists(field))
                    box.setValue(field, headIn.getValue(field));
            // Unlike the fields above, Wight_ is written whether or not the head holds it.
            box.setValue("Wight_", headIn.getDouble("Wight_"));
            if (headIn.exists("IsList_"))
                box.setValue("IsList_", headIn.getBoolean("IsList_"));
            // TNum_ is the sum of the quantities just written, so it agrees with the box's lines.
            box.setValue("TNum_", total);
            box.post();

            // The status is recomputed after the lines are posted, in the same transaction, so the
            // new quantities count.
            updateScanStatus(list);
            tx.commit();
        }
        return true;
    }

    /** The list and its invoices: 备货完成 when every product is packed in full, else 备货中. */
    private void updateScanStatus(MysqlQuery list) {
        // Per product, the quantity on the list's invoices set against everything scanned for the
        // list in all its boxes; invoice lines with UPControl_ of -1 or below are left out.
        String sbNo = list.getString("TBNo_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.PartCode_,sum(b.Num_) as Num_,");
        ds.add("(select ifnull(sum(s.Num_),0) from %s s where s.CorpNo_=b.CorpNo_ and s.SBNo_=h.SBNo_", "ScanBCB");
        ds.add("and s.PartCode_=b.PartCode_) as ScanNum_");
        ds.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H", "TranB1B");
        ds.add("where h.CorpNo_=? and h.SBNo_=? and b.UPControl_>-1");
        ds.add("group by b.PartCode_,h.SBNo_,b.CorpNo_");
        ds.sql().addParams(java.util.List.of(getCorpNo(), sbNo));
        ds.open();
        // A list with no invoice lines is never full. A product shipped 10 with 8 scanned keeps
        // the list 备货中, while 10 or more scanned for every product makes it 备货完成.
        boolean full = !ds.eof();
        for (DataRow row : ds.records())
            if (row.getDouble("ScanNum_") < row.getDouble("Num_"))
                full = false;
        int status = (full ? ScanStatus.备货完成 : ScanStatus.备货中).ordinal();
        // The status is stored as the enum's ordinal, so the order of the ScanStatus constants
        // matters.
        list.setValue("ScanStatus_", status);
        list.setValue("UpdateUser_", getUserCode());
        list.setValue("UpdateDate_", new Datetime());
        list.post();
        MysqlQuery bc = new MysqlQuery(this);
        bc.add("select * from %s", "TranB1H");
        bc.addWhere().eq("CorpNo_", getCorpNo()).eq("SBNo_", sbNo).build();
        bc.open();
        // Every invoice on the list takes the same status.
        while (bc.fetch()) {
            bc.setValue("ScanStatus_", status);
            bc.post();
        }
    }

    /** The product of a bar code: its code, its inner (IDCode_) or outer box (BoxCode_) code. */
    public boolean Search_ScanBCEnroll() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        DataValidateException.stopRun("条码不允许为空！", Utils.isEmpty(code));
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // The code may match the product code, bar code, inner box code, outer box code or old bar
        // code; setMaximum(1) keeps only the first match by Code_ when several products share it.
        f.byParam("Code_=? or Barcode_=? or IDCode_=? or BoxCode_=? or OldBarcode_=?", code, code, code, code, code);
        f.add("select Code_,Brand_,Desc_,Spec_,Unit_,IDCode_,BoxCode_,BoxNum_ from %s", "PartInfo");
        f.setOrderText("order by Code_");
        f.setMaximum(1);
        MysqlQuery ds = f.open();
        DataValidateException.stopRun(String.format("条码 %s 找不到对应的商品！", code), ds.eof());
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * The products of the list's invoices, each with the quantity that box BoxNo_ may hold: what
     * the invoices ship less what the list's other boxes hold.
     */
    public boolean Search_ScanBCUtils() throws DataValidateException {
        String sbNo = dataIn().head().getString("SBNo_");
        String boxNo = dataIn().head().getString("BoxNo_");
        // Called only to stop the call when the list is missing.
        openList(sbNo);
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.PartCode_,sum(b.Num_) as BCNum_ from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.SBNo_", sbNo).eq("h.Final_", true).build();
        ds.add("and b.UPControl_>-1 group by b.PartCode_");
        ds.open();
        MysqlQuery others = new MysqlQuery(this);
        others.add("select PartCode_,sum(Num_) as Num_ from %s", "ScanBCB");
        // The lines already packed in every box except BoxNo_, summed per product.
        others.addWhere().eq("CorpNo_", getCorpNo()).eq("SBNo_", sbNo).neq("BoxNo_", boxNo).build();
        others.add("group by PartCode_");
        others.open();
        for (DataRow row : ds.records()) {
            // Example: the invoices ship 10 of a product and the other boxes hold 6, so Num_ is 4;
            // a product in no other box keeps its full 10. locate moves the cursor of others onto
            // the product found.
            double packed = others.locate("PartCode_", row.getString("PartCode_")) ? others.getDouble("Num_") : 0;
            row.setValue("Num_", row.getDouble("BCNum_") - packed);
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Adds Num_ boxes (1 unless given) to the list, numbered on from BoxNo_ in its area; another
     * mode than Append writes the box's fields.
     */
    public boolean AppendOrUpdate_ScanList() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String sbNo = headIn.getString("SBNo_");
        String boxNo = headIn.getString("BoxNo_");
        openList(sbNo);
        DataValidateException.stopRun("箱号不允许为空！", Utils.isEmpty(boxNo));
        // A Num_ below 1, or one that is not a number, gives one box.
        int count = Math.max(Utils.strToIntDef(headIn.getString("Num_"), 1), 1);
        boolean append = "Append".equals(headIn.getString("mode"));
        // The area is the first character of the box number and the sequence is the part after the
        // dash: B-007 with Num_ 3 in Append mode makes B-007, B-008 and B-009; a part that is not
        // a number restarts the sequence at 1.
        String site = boxNo.substring(0, 1);
        int no = Utils.strToIntDef(boxNo.substring(boxNo.indexOf('-') + 1), 1);
        try (Transaction tx = new Transaction(this)) {
            // Outside Append mode only the given box is visited, whatever Num_ says.
            for (int i = 0; i < (append ? count : 1); i++) {
                // The first box keeps its number as given; the later ones get at least three
                // digits, so B-999 plus one is B-1000.
                String code = i == 0 ? boxNo : String.format("%s-%03d", site, no + i);
                MysqlQuery box = openBox(sbNo, code);
                if (append) {
                    // Any box that already exists stops the whole run, and the exception skips the
                    // commit below.
                    DataValidateException.stopRun(String.format("箱号 %s 已经存在！", code), !box.eof());
                    box.append();
                    box.setValue("CorpNo_", getCorpNo());
                    box.setValue("SBNo_", sbNo);
                    box.setValue("BoxNo_", code);
                    box.setValue("UpdateKey_", Utils.newGuid());
                } else
                    DataValidateException.stopRun(String.format("箱号 %s 不存在！", code), box.eof());
                // Only fields present in the head are copied, in both modes; ScanDate_ is stamped
                // every time.
                for (String field : new String[] { "ScanSite_", "ScanUser_", "Wight_", "TNum_", "Final_", "IsList_" })
                    if (headIn.exists(field))
                        box.setValue(field, headIn.getValue(field));
                box.setValue("ScanDate_", new Datetime());
                box.post();
            }
            tx.commit();
        }
        return true;
    }

    /** Deletes an empty box of the list. */
    public boolean DeleteScanList() throws DataValidateException {
        String sbNo = dataIn().head().getString("SBNo_");
        String boxNo = dataIn().head().getString("BoxNo_");
        MysqlQuery box = openBox(sbNo, boxNo);
        DataValidateException.stopRun(String.format("箱号 %s 不存在！", boxNo), box.eof());
        // A box that holds any line cannot be deleted; its lines must go first, for instance by
        // calling modify with no records.
        DataValidateException.stopRun("已存在扫描明细，不允许删除箱号，请先删除扫描明细在删除箱号！",
                !openLines(sbNo, boxNo).eof());
        box.delete();
        return true;
    }

    /** Renumbers a box of the list, its lines with it. */
    public boolean ModifyScanBoxNo() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String sbNo = headIn.getString("SBNo_");
        String boxNo = headIn.getString("BoxNo_");
        String newBoxNo = headIn.getString("NewBoxNo_");
        // The new number must be free in this list before anything changes.
        DataValidateException.stopRun(String.format("箱号 %s 已经存在！", newBoxNo), !openBox(sbNo, newBoxNo).eof());
        MysqlQuery box = openBox(sbNo, boxNo);
        DataValidateException.stopRun(String.format("箱号 %s 不存在！", boxNo), box.eof());
        try (Transaction tx = new Transaction(this)) {
            box.setValue("BoxNo_", newBoxNo);
            box.post();
            // The lines are read by the old number, which they still carry after the box head is
            // renumbered, and each one is moved to the new number.
            MysqlQuery lines = openLines(sbNo, boxNo);
            while (lines.fetch()) {
                lines.setValue("BoxNo_", newBoxNo);
                lines.post();
            }
            tx.commit();
        }
        return true;
    }

    /** The packed lines of the list SBNo, box by box, with the sales orders (ManageNo_) of each product. */
    public boolean export224005() throws DataValidateException {
        String sbNo = dataIn().head().getString("SBNo");
        openList(sbNo);
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.BoxNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,h.Wight_,h.WightUser_,h.ScanUser_,");
        // ODManageNo lists, once each, the manage numbers of the list's invoices that carry the
        // product.
        ds.add("(select group_concat(distinct bh.ManageNo_) from %s bh inner join %s bb", "TranB1H", "TranB1B");
        ds.add("on bb.CorpNo_=bh.CorpNo_ and bb.TBNo_=bh.TBNo_ where bh.CorpNo_=b.CorpNo_ and bh.SBNo_=b.SBNo_");
        ds.add("and bb.PartCode_=b.PartCode_) as ODManageNo");
        // The inner join on ScanBCH brings each box's weight and users onto its lines and drops
        // lines whose box head is missing.
        ds.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.SBNo_=b.SBNo_ and h.BoxNo_=b.BoxNo_",
                "ScanBCB", "ScanBCH");
        ds.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.SBNo_", sbNo).build();
        ds.add("order by b.BoxNo_,b.It_");
        dataOut().appendDataSet(ds.open());
        return true;
    }

    private MysqlQuery openInvoice(String tbNo) throws DataValidateException {
        // An empty number, or an invoice absent from TranB1H, stops the call; the query is left
        // resting on that invoice.
        DataValidateException.stopRun("销售单号不允许为空！", Utils.isEmpty(tbNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranB1H");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        DataValidateException.stopRun(String.format("销售单号 %s 不存在！", tbNo), ds.eof());
        return ds;
    }

    /** Puts the invoice SourceBCNo on the picking list SBNo_ of the same receiving customer. */
    public boolean mergeadd() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String sbNo = headIn.getString("SBNo_");
        String bcNo = headIn.getString("SourceBCNo");
        MysqlQuery list = openList(sbNo);
        MysqlQuery bc = openInvoice(bcNo);
        // The invoice must be confirmed and on no list yet.
        DataValidateException.stopRun(String.format("销售单 %s 还没有确认生效，不能并入！", bcNo), !bc.getBoolean("Final_"));
        DataValidateException.stopRun(String.format("销售单 %s 已在备货单 %s 中！", bcNo, bc.getString("SBNo_")),
                !Utils.isEmpty(bc.getString("SBNo_")));
        // The receiving customer is RecCode_, or CusCode_ when RecCode_ is empty, and it must
        // equal the CusCode the client sends for the list.
        String recCode = Utils.isEmpty(bc.getString("RecCode_")) ? bc.getString("CusCode_") : bc.getString("RecCode_");
        DataValidateException.stopRun("不同收货客户的销售单，不能合并备货！", !recCode.equals(headIn.getString("CusCode")));
        try (Transaction tx = new Transaction(this)) {
            bc.setValue("SBNo_", sbNo);
            // The invoice takes the ScanStatus sent by the client, not one recomputed here.
            bc.setValue("ScanStatus_", headIn.getInt("ScanStatus"));
            bc.post();
            // BCNo_ keeps the list's invoice numbers separated by commas.
            list.setValue("BCNo_", joinNo(list.getString("BCNo_"), bcNo));
            list.setValue("UpdateUser_", getUserCode());
            list.setValue("UpdateDate_", new Datetime());
            list.post();
            tx.commit();
        }
        return true;
    }

    /** Takes the invoice SourceBCNo off the picking list SNNo; it waits to be stocked up again. */
    public boolean mergedel() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // This method reads the list number from SNNo, not from SBNo_.
        String sbNo = headIn.getString("SNNo");
        String bcNo = headIn.getString("SourceBCNo");
        MysqlQuery list = openList(sbNo);
        MysqlQuery bc = openInvoice(bcNo);
        DataValidateException.stopRun(String.format("销售单 %s 不在备货单 %s 中！", bcNo, sbNo),
                !sbNo.equals(bc.getString("SBNo_")));
        try (Transaction tx = new Transaction(this)) {
            bc.setValue("SBNo_", "");
            bc.setValue("ScanStatus_", ScanStatus.待备货.ordinal());
            bc.post();
            // Drops the invoice from the comma-separated numbers: B1,B2,B3 less B2 gives B1,B3;
            // remove takes out only the first match.
            java.util.List<String> items = new java.util.ArrayList<>(java.util.Arrays.asList(list.getString("BCNo_").split(",")));
            items.remove(bcNo);
            list.setValue("BCNo_", String.join(",", items));
            list.setValue("UpdateUser_", getUserCode());
            list.setValue("UpdateDate_", new Datetime());
            list.post();
            tx.commit();
        }
        return true;
    }

    /**
     * When the list is empty the result is the number alone: empty and B7 give B7, while B1 and B7
     * give B1,B7.
     */
    private static String joinNo(String items, String item) {
        return Utils.isEmpty(items) ? item : items + "," + item;
    }

    /**
     * Saves the shipping of the picking list SBNo_: carrier, waybill and its cost, number of
     * parcels, manage number and remark; the invoices of the list take the carrier and waybill.
     */
    public boolean FinishScanBC() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String sbNo = headIn.getString("SBNo_");
        MysqlQuery list = openList(sbNo);
        // A carrier is required; the waybill, the cost and the other fields may be empty.
        DataValidateException.stopRun("物流公司不允许为空", Utils.isEmpty(headIn.getString("Logistics_")));
        try (Transaction tx = new Transaction(this)) {
            list.setValue("Logistics_", headIn.getString("Logistics_"));
            list.setValue("FastMail_", headIn.getString("FastMail_"));
            // Several head fields go to columns of other names: FastMailAmount to Amount_,
            // TManageNo to ManageNo_, TRemark to Remark_.
            list.setValue("Amount_", headIn.getDouble("FastMailAmount"));
            list.setValue("TNum_", headIn.getDouble("TNum_"));
            list.setValue("ManageNo_", headIn.getString("TManageNo"));
            list.setValue("Remark_", headIn.getString("TRemark"));
            list.setValue("UpdateUser_", getUserCode());
            list.setValue("UpdateDate_", new Datetime());
            list.post();
            MysqlQuery bc = new MysqlQuery(this);
            bc.add("select * from %s", "TranB1H");
            bc.addWhere().eq("CorpNo_", getCorpNo()).eq("SBNo_", sbNo).build();
            bc.open();
            // Every invoice on the list takes the carrier and the waybill number, in the same
            // transaction as the list.
            while (bc.fetch()) {
                bc.setValue("Logistics_", headIn.getString("Logistics_"));
                bc.setValue("FastMail_", headIn.getString("FastMail_"));
                bc.post();
            }
            tx.commit();
        }
        return true;
    }

}

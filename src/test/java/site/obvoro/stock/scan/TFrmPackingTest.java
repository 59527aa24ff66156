/*
 * Drives the packing forms over HTTP, with each test starting from newList (one picking list for
 * BC1 and BC2) and usually openBox (box A-001). A form post changes state, and the next page
 * render shows its message, so each post must be followed by that page fetch before the message is
 * read. Results are checked through shown messages, table rows read with row(), and direct queries
 * of ScanBCH/ScanBCB. The invoices order P1 16 (10+6) and P2 5, and every expected quantity below
 * derives from those totals.
 */
package site.obvoro.stock.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.core.WebSession;
import site.obvoro.common.custom.CustomServices;

/** 扫描及装箱, 商品汇总 and 扫描装箱查询: boxes of a picking list and the goods scanned into them. */
class TFrmPackingTest extends ScanTestBase {

    @Test
    void scansGoodsIntoABox() throws Exception {
        String sbNo = newList();
        openBox(sbNo);
        // An inner code scanned once packs 1, and the outer box code packs BoxNum_ 10, so P1
        // totals 1+10=11.
        assertEquals("装箱成功！", scan("ID-P1", "1"));
        assertEquals("装箱成功！", scan("BOX-P1", "1"));
        assertEquals(11, packed(sbNo, "P1"));
        assertTrue(row(page("/forms/TFrmPacking.scanBCEnroll"), "螺丝").contains("|11|"));
        assertEquals("条码不允许为空！", scan("", "1"));
        // An unknown code gives a not-found message, and an empty code is refused before that
        // lookup.
        assertEquals("条码 XX 找不到对应的商品！", scan("XX", "1"));
        // P3 is a real product with its own ID code, but it is on neither invoice.
        assertEquals("商品【螺丝,M8】的条码 ID-P3 不在当前销售单中！", scanOfP3());
        // All these scans, accepted or refused, went into the single box head A-001.
        assertEquals(1, count("select count(*) from ScanBCH where CorpNo_=? and SBNo_=?", CORP, sbNo));
    }

    private String scanOfP3() throws Exception {
        // P3 takes P1's description and spec, so the message names it 螺丝,M8 while the code ID-P3
        // tells them apart.
        db.update("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,ObjType_,IDCode_) values (?,'P3','螺丝','M8','1003','ID-P3')", CORP);
        return scan("ID-P3", "1");
    }

    @Test
    void refusesMoreThanTheListAndReturnsOfGoodsNotPacked() throws Exception {
        String sbNo = newList();
        openBox(sbNo);
        // A negative num is a return scan, and it is refused for goods not yet in the scan list.
        assertEquals("条码 ID-P2 在扫描清单中不存在,不得进行退箱扫描作业！", scan("ID-P2", "-1"));
        // 6 exceeds the 5 P2 ordered on BC1, so nothing is packed. Exactly 5 is then accepted.
        assertEquals("条码 ID-P2 的扫描数量已经大于销售单的数量，无法继续扫描！", scan("ID-P2", "6"));
        assertEquals("装箱成功！", scan("ID-P2", "5"));
        // a second box may hold only what the first left
        String box = post("/forms/TFrmPacking.appendScanAndModify", "Site_", "A", "sbNo", sbNo).getRedirectedUrl();
        // The new box's page shows the add message, and its number follows A-001 as A-002.
        assertEquals("新增成功！", message(page("/forms/" + box)));
        assertTrue(box.endsWith("boxNo=A-002"), box);
        // A-001 already holds all 5 of P2, so even 1 more in the second box exceeds the order, and
        // the packed total stays 5.
        assertEquals("条码 ID-P2 的扫描数量已经大于销售单的数量，无法继续扫描！", scan("ID-P2", "1"));
        assertEquals(5, packed(sbNo, "P2"));
    }

    @Test
    void countsTheListAsPackedInFull() throws Exception {
        String sbNo = newList();
        openBox(sbNo);
        // 16 packs the whole P1 order (10+6) in one scan.
        scan("ID-P1", "16");
        // updateNum sets P2 from 0 to 5 without scanning, which completes the list.
        post("/forms/TFrmPacking.updateNum", "partCode", "P2", "oldNum", "0", "newNum", "5");
        assertEquals("数量修改成功！", message(page("/forms/TFrmPacking.scanBCEnroll")));
        // A fully packed list reads ScanStatus_ 3. count() returns the single value of the query.
        assertEquals(3, count("select ScanStatus_ from ScanBCT where CorpNo_=? and TBNo_=?", CORP, sbNo));
        // Closing with type 1 succeeds only because nothing is left unpacked, and it marks the
        // invoices ScanStatus_ 4.
        assertEquals("TFrmTranSN.modify", post("/forms/TFrmTranSN.updateFinish", "type", "1").getRedirectedUrl());
        assertEquals(4, count("select ScanStatus_ from TranB1H where CorpNo_=? and TBNo_='BC2'", CORP));
        // After closing, a return scan is refused.
        assertEquals("该备货单已结案，不允许修改扫描记录！", scan("ID-P1", "-1"));
    }

    @Test
    void keepsTheGoodsWhenTheQuantityStays() throws Exception {
        String sbNo = newList();
        openBox(sbNo);
        scan("ID-P1", "4");
        // Old and new quantities are equal, so the packed 4 must stay as it is.
        post("/forms/TFrmPacking.updateNum", "partCode", "P1", "oldNum", "4", "newNum", "4");
        assertEquals("数量修改成功！", message(page("/forms/TFrmPacking.scanBCEnroll")));
        assertEquals(4, packed(sbNo, "P1"));
    }

    @Test
    void weighsDeletesAndClearsBoxes() throws Exception {
        String sbNo = newList();
        openBox(sbNo);
        scan("ID-P1", "2");
        // appendScan with Num_ 2 adds two empty boxes, giving three heads with A-001.
        post("/forms/TFrmPacking.appendScan", "Site_", "A", "sbNo", sbNo, "Num_", "2", "scanStatus", "2");
        assertEquals(3, count("select count(*) from ScanBCH where CorpNo_=? and SBNo_=?", CORP, sbNo));
        // The weight posting's template holds one body row for box A-001, with the weight filled
        // in by String.format.
        String weight = "{\"head\":{},\"body\":[{\"BoxNo_\":\"A-001\",\"Wight_\":\"%s\"}]}";
        assertTrue(post("/forms/TFrmPacking.updateWight", "data", String.format(weight, "3.5")).getContentAsString().contains("保存成功"));
        // A zero weight is refused per box, and the message names the box.
        assertTrue(post("/forms/TFrmPacking.updateWight", "data", String.format(weight, "0")).getContentAsString()
                .contains("箱号 A-001 重量更新失败，原因：重量栏位不允许为0！"));
        // A-001 holds scanned goods, so deleting it is refused. The empty A-003 is then deleted.
        post("/forms/TFrmPacking.deleteScan", "BoxNo_", "A-001");
        assertTrue(message(page("/forms/TFrmPacking")).startsWith("已存在扫描明细，不允许删除箱号"));
        post("/forms/TFrmPacking.deleteScan", "BoxNo_", "A-003");
        assertEquals("箱号【A-003】删除成功！", message(page("/forms/TFrmPacking")));
        // A-001 still lists its 2 pieces after the refused delete.
        assertTrue(row(page("/forms/TFrmPacking"), "A-001").contains("|2|"));
        // cleanRecord removes every scan of the list, and its message appears on the list's modify
        // page, so P1's packed total drops to 0.
        post("/forms/TFrmPacking.cleanRecord", "sbNo", sbNo);
        assertEquals("清除所有扫描记录成功！", message(page("/forms/TFrmTranSN.modify")));
        assertEquals(0, packed(sbNo, "P1"));
    }

    @Test
    void savesTheBox() throws Exception {
        String sbNo = newList();
        openBox(sbNo);
        scan("ID-P1", "2");
        // The head renames box A-001 to A-005 and sets weight, remark, weigher and site. %s is the
        // remark, and an empty remark is refused.
        String data = "{\"head\":{\"BoxNo_\":\"A-001\",\"NewBoxNo_\":\"A-005\",\"Wight_\":\"4\",\"Remark_\":\"%s\","
                + "\"WightUser_\":\"李四\",\"ScanSite_\":\"A\"},\"body\":[{\"It_\":\"1\"}]}";
        assertTrue(post("/forms/TFrmPacking.saveData", "data", String.format(data, "")).getContentAsString().contains("备注说明不允许为空！"));
        assertTrue(post("/forms/TFrmPacking.saveData", "data", String.format(data, "易碎")).getContentAsString().contains("保存成功"));
        // The weigher is stored under the new box number, and the 2 scanned pieces follow the
        // renamed box.
        assertEquals("李四", db.queryForObject("select WightUser_ from ScanBCH where CorpNo_=? and SBNo_=? and BoxNo_='A-005'", String.class, CORP, sbNo));
        assertEquals(2, packed(sbNo, "P1"));
    }

    @Test
    void packsGoodsWithoutScanning() throws Exception {
        String sbNo = newList();
        openBox(sbNo);
        // Marking P2 as packed without scanning puts it on the withoutScan page with its ordered
        // 5.
        db.update("insert into PartWithoutScan (CorpNo_,PartCode_) values (?,'P2')", CORP);
        assertTrue(row(page("/forms/TFrmPacking.withoutScan"), "ID-P2").contains("|螺母 M6|5|"));
        // idCode joins the bar code and quantity with a backquote, here 5 of ID-P2.
        post("/forms/TFrmPacking.appendBody", "idCode", "ID-P2`5", "opera", "true");
        assertEquals("装箱成功！", message(page("/forms/TFrmPacking.scanBCEnroll")));
        assertEquals(5, packed(sbNo, "P2"));
        String answer = post("/forms/TFrmPacking.getNotScanProduct").getContentAsString();
        // The JSON arrives as an escaped string, hence the backslashed quotes. P1 still has 16
        // unpacked.
        assertTrue(answer.contains("\\\"PartCode_\\\":\\\"P1\\\"") && answer.contains("\\\"NotNum_\\\":16.0"), answer);
    }

    @Test
    void printsTheBox() throws Exception {
        String sbNo = newList();
        openBox(sbNo);
        scan("ID-P1", "2");
        MockHttpServletResponse pdf = post("/forms/TFrmPacking.printBoxPdf", "sbNo", sbNo, "boxNo", "A-001");
        // Before the box is weighed, the answer is still a PDF but named error.pdf. After a weight
        // of 2 it is named after the list and box.
        assertTrue(new String(pdf.getContentAsByteArray(), 0, 4).equals("%PDF") && pdf.getHeader("Content-Disposition")
                .contains("error.pdf"));
        post("/forms/TFrmPacking.updateWight", "data", "{\"head\":{},\"body\":[{\"BoxNo_\":\"A-001\",\"Wight_\":\"2\"}]}");
        pdf = post("/forms/TFrmPacking.printBoxPdf", "sbNo", sbNo, "boxNo", "A-001");
        assertTrue(pdf.getHeader("Content-Disposition").contains(sbNo + "-A-001.pdf"));
        assertEquals("FrmSendPrint", post("/forms/TFrmPacking.sendPrint", "sbNo", sbNo, "boxNo", "A-001",
                "printClassName", "TRptScanBCList", "lastUrl", "TFrmPacking").getRedirectedUrl());
        assertEquals("FrmSendPrint", post("/forms/TFrmPacking.sendPrintALL", "opera", sbNo, "checkboxName", "A-001").getRedirectedUrl());
        // The export key is built from a handle whose session is the admin user, with the list
        // number in the head of the data.
        Handle admin = new Handle();
        admin.setSession(new WebSession(CORP, "T9000101", "管理员", ""));
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(DataRow.of("SBNo", sbNo));
        MockHttpServletResponse file = post("/forms/TFrmPacking.export224005", "service", "TAppTranScanBC.export224005",
                "exportKey", ServiceExport.build(admin, dataIn));
        assertTrue(file.getContentType().contains("spreadsheet"));
    }

    @Test
    void summarisesAndSearchesTheScans() throws Exception {
        String sbNo = newList();
        openBox(sbNo);
        scan("ID-P1", "4");
        String summary = page("/forms/TFrmStockProgress?sbNo=" + sbNo);
        // P1's row reads ordered 16, packed 4, left 12. The total row reads 21 (16+5), 4 and 17.
        assertTrue(row(summary, "螺丝 M8").contains("|16|4|12|"));
        assertTrue(row(summary, "合计").contains("|21|4|17|"));
        String details = page("/forms/TFrmStockProgress.details?partCode=P1");
        // The details page lists BC2 with a Num_ input holding its P1 quantity 6.
        assertTrue(details.matches("(?s).*>BC2<.*?type=\"number\" name=\"Num_\" value=\"6\".*"));
        // 保存 posts form2 as it is (submitForm of js/common.js): the lines' quantities reach the
        // service, whose own rule answers (these invoice lines come from no order)
        List<String> form2 = new ArrayList<>(List.of("opera", "save"));
        // Only the inputs between form2's opening tag and its first closing </form> are posted,
        // after opera=save.
        for (String[] input : inputs(details.substring(details.indexOf("id=\"form2\""), details.indexOf("</form>",
                details.indexOf("id=\"form2\"")))))
            form2.addAll(List.of(input));
        assertEquals("TFrmStockProgress.details", post("/forms/TFrmStockProgress.details", form2.toArray(new String[0]))
                .getRedirectedUrl());
        // The save comes back to details, and the page shows the service's refusal.
        assertEquals("订单单号不允许为空！", message(page("/forms/TFrmStockProgress.details")));
        assertEquals("没有找到商品序列号！", message(page("/forms/TFrmStockProgress.serialNumberList?partCode=P1")));
        // SN* matches every list number starting with SN, and the wide date range keeps today's
        // list in the search.
        String search = page("/forms/TSchTranSN?submit=1&TBNo_=SN*&TBDate_From=2020-01-01&TBDate_To=2099-01-01");
        assertTrue(row(search, sbNo).contains("客户甲"));
        // The list's invoices are shown joined as BC1/BC2.
        assertTrue(search.contains("BC1/BC2"));
        // Row 0 of the exported sheet is the header and row 1 is the first list, whose TBNo_ cell
        // is found by header name.
        assertEquals(sbNo, export(search).getRow(1).getCell(findColumn(export(search).getRow(0), "TBNo_")).getStringCellValue());
    }

    @Test
    void bindsSerialNumbersOnce() throws Exception {
        String sbNo = newList();
        // SN-1 is registered as a serial number of P1.
        db.update("insert into partserialnumber (CorpNo_,PartCode_,SerialNumber_) values (?,'P1','SN-1')", CORP);
        Handle admin = new Handle();
        admin.setSession(new WebSession(CORP, "T9000101", "管理员", ""));
        assertEquals("P1", CustomServices.TApp171005Barcode.searchSerialNumber.callLocal(admin, DataRow.of("Barcode_", "SN-1"))
                .dataOut().getString("PartCode_"));
        DataRow bind = DataRow.of("Barcode_", "SN-1", "TBNo_", sbNo, "It_", 1, "BoxNo_", "A-001");
        assertTrue(CustomServices.TApp171005Barcode.saveBarcode.callLocal(admin, bind).isOk());
        assertEquals("条码 SN-1 已在备货单 " + sbNo + " 的箱号 A-001 中装箱！",
                CustomServices.TApp171005Barcode.inspectBarcode.callLocal(admin, bind).message());
        page("/forms/TFrmStockProgress?sbNo=" + sbNo);
        // After the list's progress page is opened, P1's serial number page lists SN-1 in a row
        // starting with 1.
        assertTrue(row(page("/forms/TFrmStockProgress.serialNumberList?partCode=P1"), "SN-1").startsWith("1"));
        // Deleting the list's bar codes frees SN-1, so the same inspection passes again.
        CustomServices.TApp171005Barcode.deleteBarcode.callLocal(admin, DataRow.of("TBNo_", sbNo));
        assertTrue(CustomServices.TApp171005Barcode.inspectBarcode.callLocal(admin, bind).isOk());
    }

    /**
     * Finds a header column by exact name, scanning left to right, and fails with the name when no
     * cell matches.
     */
    private static int findColumn(org.apache.poi.ss.usermodel.Row header, String name) {
        for (int i = 0; i < header.getLastCellNum(); i++)
            if (name.equals(header.getCell(i).getStringCellValue()))
                return i;
        throw new AssertionError(name);
    }

}

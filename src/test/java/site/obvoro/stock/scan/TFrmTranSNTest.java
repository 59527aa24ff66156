/*
 * Drives the picking list forms over HTTP: finding invoices, making a list of BC1 and BC2 with
 * newList, then saving shipping, merging, closing, importing waybills and printing. Each post is
 * followed by a page fetch that shows its message. Stored state is read back with count() and text
 * queries on ScanBCT (the list) and TranB1H (the invoices).
 */
package site.obvoro.stock.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** 备货单: making a picking list of sales invoices, its shipping, merging, closing and prints. */
class TFrmTranSNTest extends ScanTestBase {

    /**
     * The list's ScanStatus_: 2 is open, 3 is fully packed and 4 is closed, as the tests below
     * check.
     */
    private int status(String sbNo) {
        return count("select ScanStatus_ from ScanBCT where CorpNo_=? and TBNo_=?", CORP, sbNo);
    }

    @Test
    void createsAndListsAList() throws Exception {
        // Status_=-2 and the wide date range let today's confirmed invoices appear among those
        // available for a list.
        String found = page("/forms/TFrmTranSN.appendTranSN?submit=1&TBDate_From=2020-01-01&TBDate_To=2099-01-01&Status_=-2");
        assertTrue(row(found, "BC2").contains("客户甲"));
        // 快速作业: the footer's input that the page's script binds (#tbNo), and Enter (scanTBNo) lists the invoice
        assertTrue(found.substring(found.indexOf("<footer>")).contains("name=\"tbNo\" id=\"tbNo\""), found);
        // Passing tbNo lists just that invoice.
        assertTrue(row(page("/forms/TFrmTranSN.appendTranSN?tbNo=BC2"), "BC2").contains("客户甲"));
        String sbNo = newList();
        // Making the list links both invoices to it and sets their ScanStatus_ to 2.
        assertEquals(2, count("select count(*) from TranB1H where CorpNo_=? and SBNo_=? and ScanStatus_=2", CORP, sbNo));
        String list = page("/forms/TFrmTranSN?submit=1&TBNo_=SN*&TBDate_From=2020-01-01&TBDate_To=2099-01-01&ScanStatus_=-2");
        assertTrue(row(list, sbNo).contains("客户甲"));
        org.apache.poi.ss.usermodel.Sheet sheet = export(list);
        assertEquals(sbNo, sheet.getRow(1).getCell(findColumn(sheet.getRow(0), "TBNo_")).getStringCellValue());
        // an invoice on a list opens that list
        assertEquals("TFrmTranSN.createTranSN?tbNo=BC1", post("/forms/TFrmTranSN.bcCreateTranSN", "tbNo", "BC1").getRedirectedUrl());
        assertEquals("TFrmTranSN.modify?sbNo=" + sbNo, post("/forms/TFrmTranSN.createTranSN", "tbNo", "BC1").getRedirectedUrl());
        // Exporting with no list ticked returns to the list page with a prompt.
        assertEquals("TFrmTranSN", post("/forms/TFrmTranSN.exportInvoiceYM").getRedirectedUrl());
        assertEquals("请勾选需要合并打印的备货单", message(page("/forms/TFrmTranSN")));
    }

    private static int findColumn(org.apache.poi.ss.usermodel.Row header, String name) {
        for (int i = 0; i < header.getLastCellNum(); i++)
            if (name.equals(header.getCell(i).getStringCellValue()))
                return i;
        throw new AssertionError(name);
    }

    @Test
    void savesTheShipping() throws Exception {
        String sbNo = newList();
        // %s is the logistics company, and an empty value is refused with the exact JSON shown.
        String data = "{\"head\":{\"Logistics_\":\"%s\",\"FastMail_\":\"YT1\",\"FastMailAmount\":\"12\",\"TNum_\":\"2\","
                + "\"TManageNo\":\"M1\",\"TRemark\":\"\"},\"body\":[]}";
        assertEquals("{\"result\":false,\"message\":\"物流公司不允许为空\"}",
                post("/forms/TFrmTranSN.saveData", "data", String.format(data, "")).getContentAsString());
        assertTrue(post("/forms/TFrmTranSN.saveData", "data", String.format(data, "圆通")).getContentAsString().contains("保存成功"));
        // The tracking number reaches both invoices, and the freight 12 is stored as the list's
        // Amount_.
        assertEquals(2, count("select count(*) from TranB1H where CorpNo_=? and SBNo_=? and FastMail_='YT1'", CORP, sbNo));
        assertEquals(12, count("select Amount_ from ScanBCT where CorpNo_=? and TBNo_=?", CORP, sbNo));
    }

    @Test
    void mergesAndTakesOffInvoices() throws Exception {
        String sbNo = newList();
        // BC1 is the list's main invoice and cannot be taken off. BC2 can, which leaves one
        // invoice on the list.
        post("/forms/TFrmTranSN.mergeDel", "sbNo", sbNo, "mergeBCNo", "BC1");
        assertEquals("操作错误，不能针对主销售单做撤销并入操作！", message(page("/forms/TFrmTranSN.modify")));
        post("/forms/TFrmTranSN.mergeDel", "sbNo", sbNo, "mergeBCNo", "BC2");
        assertEquals("销售单【BC2】撤销成功！", message(page("/forms/TFrmTranSN.modify")));
        assertEquals(1, count("select count(*) from TranB1H where CorpNo_=? and SBNo_=?", CORP, sbNo));
        post("/forms/TFrmTranSN.mergeAdd", "sbNo", sbNo, "mergeBCNo", "BC2");
        assertEquals("销售单【BC2】并入成功！", message(page("/forms/TFrmTranSN.modify")));
        // Merging BC2 back restores the list's invoice numbers to BC1,BC2.
        assertEquals("BC1,BC2", db.queryForObject("select BCNo_ from ScanBCT where CorpNo_=? and TBNo_=?", String.class, CORP, sbNo));
    }

    @Test
    void closesForcesReopensAndVoids() throws Exception {
        String sbNo = newList();
        // The check page shows BC2 as 6 ordered, 0 packed, 6 left.
        assertTrue(row(page("/forms/TFrmTranSN.check?sbNo=" + sbNo), "BC2").contains("|6|0|6|"));
        // A normal close (type 1) is refused while goods are unpacked. type 2 forces it, setting
        // status 4, and type 0 reopens it to 2.
        assertTrue(row(page("/forms/TFrmTranSN.updateFinish?type=1"), sbNo).contains("本次扫描备货还有商品没有装箱"));
        assertEquals("TFrmTranSN.modify", post("/forms/TFrmTranSN.updateFinish", "type", "2").getRedirectedUrl());
        assertEquals("强制结案成功！", message(page("/forms/TFrmTranSN.modify")));
        assertEquals(4, status(sbNo));
        post("/forms/TFrmTranSN.updateFinish", "type", "0");
        assertEquals(2, status(sbNo));
        // updateStatus voids the list: its invoices are released and its Status_ becomes -1.
        assertEquals("TFrmTranSN", post("/forms/TFrmTranSN.updateStatus").getRedirectedUrl());
        assertEquals(0, count("select count(*) from TranB1H where CorpNo_=? and SBNo_=?", CORP, sbNo));
        assertEquals(-1, count("select Status_ from ScanBCT where CorpNo_=? and TBNo_=?", CORP, sbNo));
    }

    @Test
    void importsTheWaybills() throws Exception {
        String sbNo = newList();
        // The workbook has a header row and one row giving BC1's company, waybill and freight.
        String page = upload("/forms/TFrmTranSN.importExcel",
                excel(new String[] { "销售单号", "物流公司", "物流单号", "运费" }, new String[] { "BC1", "顺丰", "SF9", "8" }))
                .getContentAsString();
        assertTrue(page.contains("导入成功"), page);
        // The imported waybill is written to both the list and the invoice.
        assertEquals("SF9", db.queryForObject("select FastMail_ from ScanBCT where CorpNo_=? and TBNo_=?", String.class, CORP, sbNo));
        assertEquals("SF9", db.queryForObject("select FastMail_ from TranB1H where CorpNo_=? and TBNo_='BC1'", String.class, CORP));
    }

    @Test
    void printsBarCodesAndWaybills() throws Exception {
        String sbNo = newList();
        // The bar code page lists each product's inner and box codes on one row.
        assertTrue(row(page("/forms/TFrmTranSN.printPartBarCode?sbNo=" + sbNo), "ID-P1").contains("BOX-P1"));
        // codeAndNum joins a product code and its quantity with a backquote, here P1 with 16.
        assertEquals("FrmSendPrint", post("/forms/TFrmTranSN.sendPrint", "type", "idCode", "codeAndNum", "P1`16",
                "code", "P1", "service", "TAppTranSN.PrintSNCode", "exportKey", "x").getRedirectedUrl());
        assertEquals("FrmSendPrint", post("/forms/TFrmTranSN.sendPrintLogistics", "type", "Courier", "logistics", "圆通",
                "recCode", "C1", "printClassName", "TRptCourier", "class", "TExportTranBC").getRedirectedUrl());
    }

}

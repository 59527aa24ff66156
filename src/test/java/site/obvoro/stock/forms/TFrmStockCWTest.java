/*
 * Tests warehouse upkeep: adding, changing, listing and deleting warehouses, the single default
 * warehouse, refusals of empty, duplicate, in-use and cloud cases, and cloud warehouses tied to a
 * cloud corp. Both helpers build form posts from a fixed set of fields plus extra name/value
 * pairs. append returns the redirect target, while modify returns the whole response so tests can
 * read a refusal in the body. The corp starts with no warehouses.
 */
package site.obvoro.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import site.obvoro.FormTestBase;

/** 商品库别维护. */
class TFrmStockCWTest extends FormTestBase {

    /**
     * params holds the 12 fixed entries (six name/value pairs) followed by more, which must also
     * come as name, value pairs.
     */
    private String append(String cwCode, String... more) throws Exception {
        String[] params = new String[12 + more.length];
        String[] base = { "opera", "append", "CWCode_", cwCode, "Remark_", "", "Group_", "", "StockState_", "1",
                "RepairedCW_", "0" };
        System.arraycopy(base, 0, params, 0, 12);
        System.arraycopy(more, 0, params, 12, more.length);
        return post("/forms/TFrmStockCW.append", params).getRedirectedUrl();
    }

    /**
     * The 14 fixed entries are seven pairs; note the key is CWCode, not CWCode_. The values 改过,
     * G1, 7 and 2 are the ones the test checks afterwards.
     */
    private MockHttpServletResponse modify(String cwCode, String... more) throws Exception {
        String[] base = { "opera", "modify", "CWCode", cwCode, "Remark_", "改过", "Group_", "G1", "CWAccount_", "",
                "It_", "7", "StockState_", "2" };
        String[] params = new String[base.length + more.length];
        System.arraycopy(base, 0, params, 0, base.length);
        System.arraycopy(more, 0, params, base.length, more.length);
        return post("/forms/TFrmStockCW.modify", params);
    }

    @Test
    void appendsModifiesListsAndDeletesWarehouses() throws Exception {
        // W1 is added as the default and the redirect opens its modify page, which shows the
        // success message.
        assertEquals("TFrmStockCW.modify?CWCode=W1", append("W1", "Default_", "1"));
        assertTrue(page("/forms/TFrmStockCW.modify?CWCode=W1").contains("新增库别 W1 成功！"));
        append("W2");
        String list = page("/forms/TFrmStockCW");
        assertTrue(list.contains(">W1<") && list.contains(">W2<"), list);

        assertEquals("TFrmStockCW.modify?CWCode=W2", modify("W2").getRedirectedUrl());
        assertTrue(page("/forms/TFrmStockCW.modify?CWCode=W2").contains("仓库资料修改成功！"));
        assertEquals(1, count("select count(*) from stockcwlist where CorpNo_=? and CWCode_='W2' and Remark_='改过'"
                + " and It_=7 and StockState_=2 and Group_='G1'", CORP));
        // With W2 now at StockState_ 2, the list is expected to show 允许为负数.
        assertTrue(page("/forms/TFrmStockCW").contains("允许为负数"));

        assertEquals("TFrmStockCW", post("/forms/TFrmStockCW.delete", "CWCode", "W2").getRedirectedUrl());
        list = page("/forms/TFrmStockCW");
        assertTrue(list.contains("库别 W2 删除成功！") && !list.contains(">W2<"), list);
    }

    @Test
    void movesTheLinesOfADeletedWarehouseToTheDeletedOne() throws Exception {
        append("W2");
        // An order line and a part-warehouse row point at W2. Deleting W2 rewrites their CWCode_
        // to (已删除), and the order's WHCode_ as well.
        db.update("insert into OrdB (CorpNo_,CWCode_,WHCode_) values (?,'W2','W2')", CORP);
        db.update("insert into PartCWList (CorpNo_,CWCode_,WHCode_) values (?,'W2','')", CORP);
        post("/forms/TFrmStockCW.delete", "CWCode", "W2");
        assertEquals(1, count("select count(*) from OrdB where CorpNo_=? and CWCode_='(已删除)' and WHCode_='(已删除)'", CORP));
        assertEquals(1, count("select count(*) from PartCWList where CorpNo_=? and CWCode_='(已删除)'", CORP));
    }

    @Test
    void refusesAnEmptyName() throws Exception {
        // An empty CWCode_ is refused in the response body, modify with an empty CWCode shows the
        // same text, and no row is stored.
        assertTrue(post("/forms/TFrmStockCW.append", "opera", "append", "CWCode_", "", "Remark_", "", "Group_", "")
                .getContentAsString().contains("库别名称不能为空！"));
        assertTrue(page("/forms/TFrmStockCW.modify?CWCode=").contains("库别名称不能为空！"));
        assertEquals(0, count("select count(*) from stockcwlist where CorpNo_=?", CORP));
    }

    @Test
    void refusesToAddWhenMultiWarehouseIsOff() throws Exception {
        // Blanking EnableWHManage makes any append redirect back with a message.
        db.update("update VineOptions set Value_='' where CorpNo_=? and Code_='EnableWHManage'", CORP);
        assertEquals("TFrmStockCW", post("/forms/TFrmStockCW.append").getRedirectedUrl());
        assertTrue(page("/forms/TFrmStockCW").contains("您没有启用多仓别管理"));
    }

    @Test
    void keepsOneDefaultWarehouseAndRefusesDuplicates() throws Exception {
        // Marking W2 default after W1 leaves only W2 as default and sets DefaultCWCode to W2; the
        // two appends leave 2 UserLogs rows.
        append("W1", "Default_", "1");
        append("W2", "Default_", "1");
        assertEquals(1, count("select count(*) from stockcwlist where CorpNo_=? and Default_=1 and CWCode_='W2'", CORP));
        assertEquals(1, count("select count(*) from stockcwlist where CorpNo_=? and Default_=1", CORP));
        assertEquals(1, count("select count(*) from VineOptions where CorpNo_=? and Code_='DefaultCWCode'"
                + " and Value_='W2'", CORP));
        assertEquals(2, count("select count(*) from UserLogs where CorpNo_=?", CORP));

        // A second W1 is refused as already existing.
        assertTrue(post("/forms/TFrmStockCW.append", "opera", "append", "CWCode_", "W1", "Remark_", "", "Group_", "",
                "StockState_", "0", "RepairedCW_", "0").getContentAsString().contains("仓别 W1 已经存在！"));
    }

    @Test
    void refusesToDeleteOrDisableAWarehouseInUse() throws Exception {
        append("W1");
        db.update("insert into PartInfo (CorpNo_,Code_) values (?,'P1')", CORP);
        // W1 holds 3 of P1 in this month's StockNum, so both delete and disable are refused.
        db.update("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_) values (?,date_format(now(),'%Y%m'),"
                + "'P1','W1',3)", CORP);
        post("/forms/TFrmStockCW.delete", "CWCode", "W1");
        assertTrue(page("/forms/TFrmStockCW.modify?CWCode=W1").contains("存在数量不为零的商品，不允许删除！"));
        assertTrue(modify("W1", "Disable_", "1").getContentAsString().contains("存在数量不为零的商品，不允许停用！"));

        append("W2");
        // RepairedCW_ 4 marks W2 as a cloud warehouse; disabling it is refused, so no warehouse
        // ends up disabled.
        db.update("update stockcwlist set RepairedCW_=4 where CorpNo_=? and CWCode_='W2'", CORP);
        assertTrue(modify("W2", "Disable_", "1").getContentAsString().contains("为云仓库别，不允许手动停用！"));
        assertEquals(0, count("select count(*) from stockcwlist where CorpNo_=? and Disable_=1", CORP));
    }

    @Test
    void addsACloudWarehouseThroughTheCloudCorp() throws Exception {
        // The corp's access to CSM_CORP has status 2, and CSM_CORP entrusts Y1 and Y2 to it.
        db.update("insert into t_csm_access (corp_no_,csm_corp_no_,status_) values (?,?,2)", CORP, CSM_CORP);
        db.update("insert into t_cw_entrust_list (corp_no_,net_corp_no_,net_cw_code_,csm_cw_code_) values"
                + " (?,?,'Y1','Y1'),(?,?,'Y2','Y2')", CSM_CORP, CORP, CSM_CORP, CORP);
        assertTrue(page("/forms/TFrmStockCW.append").contains("是否云仓"));
        // Ticking IsCsm_ without a cloud corp is refused.
        assertTrue(post("/forms/TFrmStockCW.append", "opera", "append", "CWCode_", "W1", "Remark_", "", "Group_", "",
                "IsCsm_", "1").getContentAsString().contains("云仓企业不允许为空！"));

        append("W1", "IsCsm_", "1", "csm_corp_no_", CSM_CORP, "net_cw_code_", "Y1");
        // Once W1 is bound to Y1, only Y2 is offered; data is a JSON array encoded as a string.
        assertEquals("{\"result\":true,\"message\":\"\",\"data\":\"[\\\"Y2\\\"]\"}",
                page("/forms/TFrmStockCW.searchBetCwCode?csmCorpNo=" + CSM_CORP + "&repairedCW=0"));
        // W2 is added without net_cw_code_, and its entrust row gets the net code CORP-W2.
        append("W2", "IsCsm_", "1", "csm_corp_no_", CSM_CORP);
        assertEquals(1, count("select count(*) from t_cw_entrust_list where corp_no_=? and net_corp_no_=?"
                + " and net_cw_code_=? and csm_cw_code_='W2'", CSM_CORP, CORP, CORP + "-W2"));
        String page = page("/forms/TFrmStockCW.modify?CWCode=W2");
        assertTrue(page.contains("云仓公司") && page.contains(CORP + "-W2"), page);
        // An empty csmCorpNo is refused with a message.
        assertTrue(page("/forms/TFrmStockCW.searchBetCwCode?csmCorpNo=&repairedCW=0").contains("云仓简称不允许为空！"));
    }

}

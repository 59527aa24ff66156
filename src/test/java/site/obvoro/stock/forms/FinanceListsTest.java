/*
 * Tests two finance lists through their pages: receive/dispatch categories (收发类别档案), and offset
 * accounts (存货对方科目维护) keyed by category, department and account code. category adds a category
 * through append with tag1_ T1 and no code of its own; the list then shows the first two added as
 * 001 and 002. Types 0 and 1 show as 收 and 发. An offset account may have an empty department, and
 * adding the same category, department and account twice is refused.
 */
package site.obvoro.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.stock.StockTestBase;

/** 收发类别档案 (FrmReceiveDispatch) and 存货对方科目维护 (FrmStockOffsetAccount). */
class FinanceListsTest extends StockTestBase {
    private static final String RD = "/forms/FrmReceiveDispatch";
    private static final String RD_PAGE = "FrmReceiveDispatch";
    private static final String ACC = "/forms/FrmStockOffsetAccount";
    private static final String ACC_PAGE = "FrmStockOffsetAccount";

    private void category(String name, String type) throws Exception {
        // Each successful add redirects back to the list page, where the success message then
        // appears.
        assertEquals(RD_PAGE, post(RD + ".append", "name_", name, "type_", type, "tag1_", "T1", "tag2_", "", "tag3_", "",
                "remark_", "", "opera", "add").getRedirectedUrl());
    }

    @Test
    void keepsTheReceiveDispatchCategories() throws Exception {
        // A column definition for receive_dispatch names tag1_ as 财务类别, and the append page uses
        // that name as the field's label.
        db.update("insert into t_salary_func_col_define (CorpNo_,TCode_,Field_,Name_,Enable_) values"
                + " (?,'receive_dispatch','tag1_','财务类别',1)", CORP);
        assertTrue(page(RD + ".append").contains(">财务类别</label>"));
        category("采购入库", "0");
        category("销售出库", "1");
        String list = page(RD);
        assertTrue(list.contains("添加成功！") && row(list, "001").contains("|采购入库|收|T1|"), list);
        assertTrue(row(list, "002").contains("|销售出库|发|"), list);

        // modify renames 001 and changes its type from 0 to 1, so the list then shows it as 发.
        assertEquals(RD_PAGE, post(RD + ".modify", "code_", "001", "name_", "采购退回", "type_", "1", "remark_", "改",
                "opera", "add").getRedirectedUrl());
        assertTrue(row(page(RD), "001").contains("|采购退回|发|"));
        assertEquals(RD_PAGE, post(RD + ".delete", "code_", "002").getRedirectedUrl());
        list = page(RD);
        assertTrue(list.contains("删除成功！") && !list.contains("销售出库"), list);
    }

    @Test
    void refusesACategoryWithoutCodeOrName() throws Exception {
        // Refusals come back in the response body rather than as a redirect: an empty code on
        // modify and a blank name on append each give their own message.
        assertTrue(post(RD + ".modify", "code_", "", "name_", "x", "type_", "0", "opera", "add").getContentAsString()
                .contains("收发编码不允许为空！"));
        assertTrue(post(RD + ".append", "name_", " ", "type_", "0", "opera", "add").getContentAsString()
                .contains("收发类别名称不允许为空！"));
    }

    @Test
    void keepsTheOffsetAccountsOfTheCategories() throws Exception {
        category("采购入库", "0");
        db.update("insert into Dept (CorpNo_,Code_,Name_) values (?,'D1','仓储部')", CORP);
        assertEquals(ACC_PAGE, post(ACC + ".append", "rd_code_", "001", "dept_code_", "D1", "acc_code_", "1405", "acc_name_",
                "库存商品", "opera", "add").getRedirectedUrl());
        // This second account has no department; the delete below finds it by passing the same
        // empty dept_code_.
        assertEquals(ACC_PAGE, post(ACC + ".append", "rd_code_", "001", "dept_code_", "", "acc_code_", "6401", "opera", "add")
                .getRedirectedUrl());
        String list = page(ACC);
        assertTrue(row(list, "1405").contains("|001|采购入库|D1|仓储部|1405|库存商品|"), list);
        assertTrue(post(ACC + ".append", "rd_code_", "001", "dept_code_", "D1", "acc_code_", "1405", "opera", "add")
                .getContentAsString().contains("该收发类别、部门及科目已存在"));

        assertEquals(ACC_PAGE, post(ACC + ".delete", "rd_code_", "001", "dept_code_", "", "acc_code_", "6401").getRedirectedUrl());
        list = page(ACC);
        assertTrue(list.contains("删除成功！") && !list.contains("6401") && list.contains("1405"), list);
        // Category 009 was never added, so an account for it is not reported as added.
        assertFalse(post(ACC + ".append", "rd_code_", "009", "acc_code_", "1", "opera", "add").getContentAsString()
                .contains("添加成功"));
    }

}

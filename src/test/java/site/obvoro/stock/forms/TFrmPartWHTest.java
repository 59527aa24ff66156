/*
 * Checks which warehouses a user may pick. Without access control, the enabled warehouses come
 * ordered by It_, so W2 (1) precedes W1 (2) and the disabled W3 is left out. With EnableWHAccess
 * on, only warehouses granted in WHAccess remain. StockCWListCache answers from what its last
 * flush loaded, so a removed grant only takes effect after the next flush.
 */
package site.obvoro.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import cn.cerc.mis.core.WebSession;
import site.obvoro.FormTestBase;

/** The warehouse lists of TFrmPartWH and StockCWListCache. */
class TFrmPartWHTest extends FormTestBase {
    @Autowired
    ApplicationContext context;

    @Test
    void listsTheWarehousesTheUserMayUse() throws Exception {
        db.update("insert into stockcwlist (CorpNo_,CWCode_,It_,Disable_) values (?,'W1',2,0),(?,'W2',1,0),"
                + "(?,'W3',3,1)", CORP, CORP, CORP);
        // The form bean gets a session for CORP and user T9000101, and both getItems and the cache
        // read corp and user from it.
        TFrmStockCW form = context.getBean(TFrmStockCW.class);
        form.setSession(new WebSession(CORP, "T9000101", "管理员", ""));
        assertEquals(List.of("W2", "W1"), TFrmPartWH.getItems(form));

        db.update("insert into VineOptions (CorpNo_,Code_,Value_) values (?,'EnableWHAccess','on')", CORP);
        db.update("insert into WHAccess (CorpNo_,UserCode_,CWCode_) values (?,'T9000101','W1')", CORP);
        assertEquals(List.of("W1"), TFrmPartWH.getItems(form));

        StockCWListCache cache = context.getBean(StockCWListCache.class);
        cache.flush(form);
        assertTrue(cache.hasCWCode(form, "W1"));
        assertFalse(cache.hasCWCode(form, "W2"));
        // Removing the grant leaves the cached answer unchanged until flush reloads it.
        db.update("delete from WHAccess where CorpNo_=?", CORP);
        assertTrue(cache.hasCWCode(form, "W1"), "kept in Redis");
        cache.flush(form);
        assertFalse(cache.hasCWCode(form, "W1"));
    }

}

package site.obvoro.common;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.stock.entity.StockCWListEntity;

/** Checks shared by the program's modules. */
public class ObvoroCommon {

    /**
     * The codes a search text lists, separated by commas or line breaks; empty when it names one
     * thing only (then it is searched for as a text).
     */
    public static List<String> stringAsList(String text) {
        List<String> items = Arrays.stream(text.split("[,，\\r\\n]+")).map(String::trim).filter(item -> !item.isEmpty())
                .collect(Collectors.toList());
        return items.size() > 1 ? items : List.of();
    }

    /** The code of the company (of the group) the user belongs to, whose costs the user's documents bear; empty when none. */
    public static String getBelongCorpCode(IHandle handle, String userCode) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("Code_", userCode);
        f.add("select BelongCorp_ from %s", "UserInfo");
        MysqlQuery ds = f.open();
        return ds.eof() ? "" : ds.getString("BelongCorp_");
    }

    /** The corp's access to a cloud warehouse company was approved (status 2). */
    public static boolean checkCsmVerify(IHandle handle) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        f.byField("status_", 2);
        f.add("select UID_ from %s", "t_csm_access");
        return !f.open().eof();
    }

    /** The warehouse is a cloud warehouse (仓别属性 云仓), kept by a cloud warehouse corp. */
    public static boolean checkCwCodeRepair(IHandle handle, String cwCode) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("CWCode_", cwCode);
        f.byField("RepairedCW_", StockCWListEntity.RepairedCWEnum.云仓.ordinal());
        f.add("select UID_ from %s", "stockcwlist");
        return !f.open().eof();
    }

    /** The code of the company the signed-in user belongs to (see the other getBelongCorpCode). */
    public static String getBelongCorpCode(IHandle handle) {
        return getBelongCorpCode(handle, handle.getUserCode());
    }

    /**
     * After the user signed the document (check() leaves work_flow_ in the page's buffer) the page
     * says so, once; the document's page then goes on (null).
     */
    public static UICustomPage workFlowAltert(UICustomPage page, MemoryBuffer buff) {
        if ("true".equals(buff.getString("work_flow_"))) {
            buff.setValue("work_flow_", "");
            page.setMessage("签核成功！");
        }
        return null;
    }

}

/*
 * Records one sent text message. append opens NotifyHistory with setMaximum(0) so that no existing
 * rows are loaded, then adds a row stamped with the corp, user and time and posts it; it always
 * answers true.
 */
package site.obvoro.common.oa.sms;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The text messages sent by the corp (table NotifyHistory). */
public class NotifyHistory {

    public static boolean append(IHandle handle, String name, String mobile, String text) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "NotifyHistory");
        ds.setMaximum(0);
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("Name_", name);
        ds.setValue("Mobile_", mobile);
        ds.setValue("Text_", text);
        ds.setValue("AppUser_", handle.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        return true;
    }

}

/*
 * Applies a new scan status to a stock-preparation slip (the ScanBCT header) and to every sales
 * order in TranB1H linked to it. The same class also checks whether the scanned quantities match
 * the orders. process loads the header and its orders, and refuses the change if any order is not
 * final. It then writes the status to each order, copies the orders' management numbers onto the
 * header, and for one fixed corp number may send a one-time shipping text message per order.
 * Problems that are reported rather than thrown are appended as SBNo_/ErrInfo_ rows to this
 * service's dataOut.
 */
package site.obvoro.stock.scan;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.admin.options.corp.EnableSendMobileIntro;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.oa.sms.NotifyHistory;
import site.obvoro.common.oa.sms.NotifyTranBC;

@LastModified(name = "王明", date = "2023-10-08")
public class TranSNProcess extends CustomService {

    private static final Logger log = LoggerFactory.getLogger(TranSNProcess.class);

    public TranSNProcess(CustomService owner) {
        super.init(owner, true);
    }

    public void process(String snNo, ScanStatus status) throws CusNotFindException, ServiceExecuteException, DataException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s", "ScanBCT");
        cdsTranH.add("where CorpNo_=N'%s' and TBNo_=N'%s'", getCorpNo(), snNo);
        cdsTranH.open();
        // A missing header is thrown as an error. A header with no orders only adds an error row
        // and returns, so the header status is left unchanged.
        if (cdsTranH.eof()) {
            throw new DataQueryException(String.format("备货单号 %s 找不到！", snNo));
        }

        MysqlQuery cdsBCH = new MysqlQuery(this);
        cdsBCH.add("select * from %s ", "TranB1H");
        cdsBCH.add("where CorpNo_=N'%s' and SBNo_=N'%s'", getCorpNo(), snNo);
        cdsBCH.open();
        if (cdsBCH.eof()) {
            appendError(snNo,"该备货单为空，或所包含的销售单不存在！");
            return;
        }
        // This validation pass reads every order before any edit, so a single non-final order
        // stops the call before any status is written. The message names that order's TBNo_.
        while (cdsBCH.fetch()) {
            if (!cdsBCH.getBoolean("Final_")) {
                throw new DataValidateException(String.format("销售单号 %s 还没有确认生效，不能更改扫描备货状态！", cdsBCH.getString("TBNo_")));
            }
        }

        // 是否发送出货短信通知
        boolean sendMobile = EnableSendMobileIntro.isOn(this);
        // 管理编号写回备货单
        StringBuilder manageNo = new StringBuilder();

        // Rewinds after the validation pass so the update pass goes over the orders again.
        cdsBCH.first();
        while (cdsBCH.fetch()) {
            // Non-empty management numbers are each followed by a comma. For example, A1 and B2
            // give "A1,B2,", and the trailing comma is cut off when the value is written to the
            // header.
            if (!Utils.isEmpty(cdsBCH.getString("ManageNo_"))) {
                manageNo.append(cdsBCH.getString("ManageNo_")).append(",");
            }

            cdsBCH.edit();
            // The status is stored as the enum ordinal, so reordering ScanStatus constants would
            // change what stored numbers mean.
            cdsBCH.setValue("ScanStatus_", status.ordinal());
            cdsBCH.post();

            // 发送出货通知，仅限指定帐套
            if (sendMobile && "131001".equals(this.getCorpNo()) && status != ScanStatus.备货中
                    && !cdsBCH.getBoolean("SendMsgOnce_")) {
                // A message is sent only when the option is on, the corp number matches, the
                // status is not 备货中, and the order has no earlier successful send. Customer code
                // and logistics come from the header; the order number and tracking number come
                // from the order.
                if (sendMobile(cdsTranH.getString("CusCode_"), cdsBCH.getString("TBNo_"),
                        cdsTranH.getString("Logistics_"), cdsBCH.getString("FastMail_"))) {
                    // 发送成功一次，就写上标记，不再重发
                    cdsBCH.edit();
                    // The flag is set only after a true result, so a failed send is tried again on
                    // the next status change.
                    cdsBCH.setValue("SendMsgOnce_", true);
                    cdsBCH.post();
                }
            }
        }

        // 状态写回扫描备货单表头
        cdsTranH.edit();
        // If no order had a management number, the header keeps its existing ManageNo_.
        if (!Utils.isEmpty(manageNo.toString())) {
            cdsTranH.setValue("ManageNo_", manageNo.toString().substring(0, manageNo.toString().length() - 1));
        }
        // Header status, user and time are written only after all orders are processed.
        cdsTranH.setValue("ScanStatus_", status.ordinal());
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
    }

    /**
     * A missing customer throws CusNotFindException out of process. The mobile number must be a 1
     * followed by 10 digits; any other value is logged and false is returned. A send that fails or
     * throws gives false. After a successful send, the result of recording the history decides the
     * return value.
     */
    private boolean sendMobile(String cusCode, String tbNo, String logistics, String fastMail) throws CusNotFindException, ServiceExecuteException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Mobile_,ShortName_,Contact_ from %s ", "cusinfo");
        ds.add("where CorpNo_='%s' and Code_='%s'", getCorpNo(), cusCode);
        ds.open();
        if (ds.eof()) {
            throw new CusNotFindException(cusCode);
        }
        String shortName = OurInfoList.getShortName(getCorpNo());
        String toMobile = ds.getString("Mobile_");
        String cusName = ds.getString("ShortName_");
        String contact = ds.getString("Contact_");
        if (!toMobile.matches("1\\d{10}")) {
            log.info(String.format("无法发送出货简讯，客户%s(%s)的手机号(%s)为空或不合法！",
                    cusName, cusCode, toMobile));
            return false;
        }

        try {
            NotifyTranBC obj = new NotifyTranBC(cusName, contact, shortName,
                    tbNo, fastMail);
            if (obj.send(getCorpNo(), toMobile)) {
                return NotifyHistory.append(this, cusName, toMobile, obj.getTemplateText());
            } else {
                return false;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Adds one error row to dataOut; the caller reads these rows to learn why a slip was skipped
     * or rejected.
     */
    private void appendError(String tbNo, String errInfo) {
        dataOut().append();
        dataOut().setValue("SBNo_", tbNo);
        dataOut().setValue("ErrInfo_", errInfo);
    }

    /**
     * Both queries total quantities per part code and sort by part code, so rows at the same
     * position should describe the same part. Only order lines with UPControl_ above -1 are
     * counted. For example, orders A:5, B:3 against scanned A:5 give two rows against one, so the
     * check reports unpacked goods. The check stops at the first mismatch and writes one error
     * row; if both sides are empty it returns true.
     */
    public boolean checkDetail(String snNo) {
        MysqlQuery cdsSrc = new MysqlQuery(this);
        MysqlQuery cdsTag = new MysqlQuery(this);

        cdsSrc.add("select b.PartCode_,sum(b.Num_) as TNum");
        cdsSrc.add("from %s h", "TranB1H");
        cdsSrc.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        cdsSrc.add("where h.CorpNo_=N'%s' and h.SBNo_=N'%s' and b.UPControl_>-1 ", getCorpNo(), snNo);
        cdsSrc.add("group by b.PartCode_ order by 1");
        cdsSrc.open();

        // 扫描备货明细
        cdsTag.add("select PartCode_,sum(Num_) as TNum");
        cdsTag.add("from %s", "ScanBCB");
        cdsTag.add("where CorpNo_=N'%s' and SBNo_=N'%s'", getCorpNo(), snNo);
        cdsTag.add("group by PartCode_ order by 1");
        cdsTag.open();

        if (cdsSrc.size() != cdsTag.size()) {
            appendError(snNo, "本次扫描备货还有商品没有装箱！");
            return false;
        }

        boolean result = true;
        // Record numbers start at 1, so the loop runs from 1 to size inclusive.
        for (int i = 1; i <= cdsSrc.size(); i++) {
            cdsSrc.setRecNo(i);
            cdsTag.setRecNo(i);

            if (!cdsSrc.getString("PartCode_").equals(cdsTag.getString("PartCode_"))) {
                appendError(snNo, "扫描备货的品种与本次要出货的品种不同！");
                result = false;
                break;
            }

            // Totals are compared with exact double equality.
            if (cdsSrc.getDouble("TNum") != cdsTag.getDouble("TNum")) {
                appendError(snNo, "扫描备货的数量与本次要出货的数量不一致！");
                result = false;
                break;
            }
        }

        return result;
    }
}

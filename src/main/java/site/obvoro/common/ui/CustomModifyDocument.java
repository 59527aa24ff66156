/*
 * Builds the page that edits a whole document, calling the screen's init hooks in a fixed order:
 * head form, line grid, footer, then toolbar parts and the buffer. A requested status change runs
 * before the document is downloaded, so the page and its buttons show the new status. The download
 * fills dataOut and the export key, and the getters return them only after execute has run; before
 * that, dataOut is empty and the key is null. formId, formName and serviceDownload must be set
 * before execute, and serviceUpdateStatus before any request that carries updateStatus.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The page that edits a document (<formId>.modify?tbNo=...): its head in a form (form1) saved by
 * the page's script to <formId>.saveData, its lines in a grid (grid), and the buttons that change
 * its status (?updateStatus=1 生效, 0 撤销, -1 作废; ?updateFlow=1 withdraws it from sign-off).
 * The screen fills in the parts by the init methods.
 */
public abstract class CustomModifyDocument extends Handle {
    protected final UICustomPage jspPage;
    private final AbstractForm form;
    private String formId;
    private String formName;
    private String serviceDownload;
    private String serviceUpdateStatus;
    private String serviceWorkFlowStatus;
    /**
     * Starts empty, so dataOut() called before execute returns an empty set rather than null.
     */
    private DataSet dataOut = new DataSet();
    private String downloadExportKey;

    public CustomModifyDocument(AbstractForm form, UICustomPage jspPage) {
        super(form);
        this.form = form;
        this.jspPage = jspPage;
    }

    public abstract void initScript(UIFormHorizontal search);

    public abstract void initHeadFields(UIFormHorizontal search);

    /** The columns of the lines; fdDelete is the column that deletes a line, for the screen to add. */
    public abstract OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete);

    public abstract void initBottom(UIFooter footer, int status);

    public abstract void initHeadInfo(UIToolbar toolbar, DataSet dataOut);

    public abstract void initDataTotal(UISheetLine section, DataSet dataOut);

    public abstract void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff);

    public abstract void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export);

    public abstract void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export);

    public abstract void updateBuffer(MemoryBuffer buff, DataSet dataOut);

    public AbstractForm getForm() {
        return form;
    }

    /** The document: its head and its lines. */
    public DataSet dataOut() {
        return dataOut;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    /** The key under which the document's download input is kept, for an export (ServiceExport). */
    public String getServiceDownloadExportKey() {
        return downloadExportKey;
    }

    /** Kept for the callers: each screen saves the document by its own saveData. */
    public void setServiceModify(String serviceModify) {
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    public void setServiceWorkFlowStatus(String serviceWorkFlowStatus) {
        this.serviceWorkFlowStatus = serviceWorkFlowStatus;
    }

    public IPage execute() {
        // The line editing page and the product choice write msg into this buffer under
        // <formId>.modify; getValue keeps a posted tbNo here, so a redirect back without tbNo
        // reopens the same document.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            jspPage.getHeader().setPageTitle("修改" + formName);
            // This runs before the download: posting updateStatus=1 on a draft makes the download
            // read the new Status_, unless the document went to sign-off, so the footer then
            // offers 撤销 rather than 生效.
            String message = changeStatus(tbNo);

            ServiceSign svr = new ServiceSign(serviceDownload).callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            dataOut = svr.dataOut();
            downloadExportKey = svr.getExportKey();
            DataRow head = dataOut.head();
            int status = head.getInt("Status_");

            UIFormHorizontal headForm = new UIFormHorizontal(jspPage.getContent(), null);
            headForm.setId("form1");
            headForm.setRecord(head);
            initHeadFields(headForm);
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // Only a draft (status 0) can save its head; the button calls saveTran from the script
            // file added above, passing <formId>.saveData.
            if (status == 0)
                new ButtonField(headForm.getButtons(), "保存", "save", "true").setType("button")
                        .setOnclick(String.format("saveTran('%s.saveData', this)", formId));
            initScript(headForm);

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setId("grid");
            // This field is made without an owner, so it appears only if the screen places it; its
            // link goes to <formId>.contentDeleteBody with the line's It_.
            OperaField fdDelete = new OperaField(null);
            fdDelete.setName("删除").setValue("删除").setField("delete");
            fdDelete.createUrl((ds, url) -> url.setSite(formId + ".contentDeleteBody").putParam("it", ds.getString("It_")));
            OperaField opera = initBodyFields(grid, status, fdDelete);
            // A null return leaves the lines without an edit link; otherwise each row links to
            // <formId>.modifyBody with tbNo and its It_.
            if (opera != null)
                opera.createUrl((ds, url) -> url.setSite(formId + ".modifyBody").putParam("tbNo", tbNo)
                        .putParam("it", ds.getString("It_")));

            UIFooter footer = jspPage.getFooter();
            initBottom(footer, status);
            String url = formId + ".modify?tbNo=" + tbNo;
            // Status 0 offers 生效 and 作废, and 1 offers 撤销. Status 2 offers 撤回签核 only when a
            // sign-off service was set. Any other status, such as -1, gets no status button.
            if (status == 0) {
                footer.addButton("生效", url + "&updateStatus=1");
                footer.addButton("作废", url + "&updateStatus=-1");
            } else if (status == 1) {
                footer.addButton("撤销", url + "&updateStatus=0");
            } else if (status == 2 && serviceWorkFlowStatus != null) {
                footer.addButton("撤回签核", url + "&updateFlow=1");
            }

            UIToolbar toolbar = jspPage.getToolBar(form);
            initHeadInfo(toolbar, dataOut);
            UISheetLine total = new UISheetLine(toolbar);
            total.setCaption("数据合计");
            initDataTotal(total, dataOut);
            initLinkOpera(toolbar, dataOut, buff);
            // Uses the export key of this download, so the exports and reports read the same
            // download input.
            ExportFile export = new ExportFile(serviceDownload, downloadExportKey);
            initExportFile(new UISheetExportUrl(toolbar), head, tbNo, export);
            UISheetUrl print = new UISheetUrl(toolbar);
            print.setCaption("打印");
            print.addUrl().setName("导出PDF").setSite(formId + ".exportPdf").putParam("tbNo", tbNo);
            initPrintReport(print, head, tbNo, export);
            updateBuffer(buff, dataOut);

            // A status change's message takes precedence over one left in the buffer; the buffer's
            // msg is cleared either way, so it is shown only once.
            String msg = buff.getString("msg");
            if (message != null)
                jspPage.setMessage(message);
            else if (!msg.isEmpty())
                jspPage.setMessage(msg);
            buff.setValue("msg", "");
        }
        return jspPage;
    }

    /** Changes the document's status when the request asks to; the message to show, or null. */
    private String changeStatus(String tbNo) {
        // A value that is not an integer makes parseInt throw before any service is called.
        String status = form.getRequest().getParameter("updateStatus");
        if (status != null) {
            ServiceSign svr = new ServiceSign(serviceUpdateStatus).callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", Integer.parseInt(status)));
            if (svr.isFail())
                return svr.message();
            // WorkFlow_ true in the reply means the document was sent to sign-off, and that
            // message is shown in place of the status one.
            if (svr.dataOut().head().getBoolean("WorkFlow_"))
                return "单据已送签核！";
            // -1 gives 作废, 1 gives 生效, and any other value, such as 0, gives 撤销.
            return "-1".equals(status) ? "单据已作废！" : "1".equals(status) ? "单据已生效！" : "单据已撤销！";
        }
        // This is checked only when updateStatus is absent, so a request that carries both only
        // changes the status.
        if (form.getRequest().getParameter("updateFlow") != null) {
            ServiceSign svr = new ServiceSign(serviceWorkFlowStatus).callLocal(this, DataRow.of("TBNo_", tbNo));
            return svr.isOk() ? "单据已撤回签核！" : svr.message();
        }
        return null;
    }

}

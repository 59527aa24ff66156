/*
 * Lists, uploads and deletes the attachment rows of t_upload_file, keyed by corp, formId and
 * document number. The three handlers share a per-user MemoryBuffer named formId + ".uploadFile".
 * upload and deleteFile store a msg there and redirect to formId.uploadFile. execute then shows
 * that msg once and clears it. formId must be set before any handler runs, since it names the
 * buffer, the table filter and every form action and link.
 */
package site.obvoro.common.core.other;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

/**
 * The files attached to a document (夹带附档) of a screen (formId), kept in t_upload_file: the
 * screen's uploadFile, upload and deleteFile handlers hand over to this page, which answers the
 * request of the screen it works for.
 */
@Component
@Scope("prototype")
public class FrmUploadFile extends CustomForm {
    /**
     * Each entry is {url, name}, added to the header's left menu in the order given.
     */
    private final List<String[]> menus = new ArrayList<>();
    private String formId;

    public void addMenuPath(String url, String name) {
        menus.add(new String[] { url, name });
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The files of the document tbNo; a document that is not voided (status) takes more. */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        menus.forEach(item -> page.getHeader().addLeftMenu(item[0], item[1]));
        page.getHeader().setPageTitle("夹带附档");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".uploadFile")) {
            String tbNo = page.getValue(buff, "tbNo");
            String status = page.getValue(buff, "status");
            // Without a document number the page shows only a message, with no upload form and no
            // grid.
            if (Utils.isEmpty(tbNo)) {
                page.setMessage("单号不允许为空！");
                return page;
            }
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select UID_,Name_,Size_,AppUser_,AppDate_ from %s", "t_upload_file");
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("FormId_", formId).eq("TBNo_", tbNo).build();
            ds.add("order by UID_");
            ds.openReadonly();
            DataSet files = new DataSet().appendDataSet(ds);
            // Only the exact string -1 hides the upload form; an empty or any other status shows
            // it.
            if (!"-1".equals(status)) {
                page.appendContent(html -> {
                    // formId and tbNo are escaped because they are written into HTML attributes.
                    html.println("<form method=\"post\" enctype=\"multipart/form-data\" action=\"%s.upload\">",
                            HtmlWriter.escape(formId));
                    html.println("<input type=\"hidden\" name=\"tbNo\" value=\"%s\"/>", HtmlWriter.escape(tbNo));
                    html.println("<input type=\"file\" name=\"file\" multiple/> <button type=\"submit\">上传</button>");
                    html.println("</form>");
                });
            }
            DataGrid grid = page.createGrid(page.getContent(), files);
            new ItField(grid);
            new StringField(grid, "文件名称", "Name_", 10);
            new DoubleField(grid, "大小(字节)", "Size_", 4);
            new StringField(grid, "上传人员", "AppUser_", 4);
            new DateField(grid, "上传时间", "AppDate_");
            // The delete links follow the same -1 rule as the upload form, so a voided document's
            // files can only be listed.
            if (!"-1".equals(status)) {
                OperaField opera = new OperaField(grid);
                opera.setValue("删除").setShortName("");
                // Each link carries the row's UID_ to formId.deleteFile, which deletes by that
                // key.
                opera.createUrl((record, url) -> {
                    url.setSite(formId + ".deleteFile");
                    url.putParam("uid", record.getString("UID_"));
                });
            }
            String msg = buff.getString("msg");
            // The message is cleared after showing it, so a reload does not show it again.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /** Keeps the files posted (multipart, with tbNo) for the document. */
    public IPage upload() throws IOException, FileUploadException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".uploadFile")) {
            // A request that is not multipart is not parsed; the user is sent back with a prompt.
            if (!ServletFileUpload.isMultipartContent(getRequest())) {
                buff.setValue("msg", "请选择要上传的文件！");
                return new RedirectPage(this, formId + ".uploadFile");
            }
            // Parsing yields both the form fields and the files; their temporary storage is
            // released in the finally block.
            List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(getRequest());
            try {
                // A posted tbNo field overrides the buffered one; if several are posted, the last
                // wins.
                String tbNo = buff.getString("tbNo");
                for (FileItem item : items)
                    if (item.isFormField() && "tbNo".equals(item.getFieldName()))
                        tbNo = item.getString("UTF-8");
                int count = 0;
                for (FileItem item : items) {
                    // Skips form fields and file inputs left empty (no name), so count covers only
                    // real files.
                    if (item.isFormField() || Utils.isEmpty(item.getName()))
                        continue;
                    // item.get() reads the whole file into memory and stores it in Content_
                    // alongside its name, size, uploader and time.
                    SqlQuery.executeUpdate(String.format("insert into %s (CorpNo_,FormId_,TBNo_,Name_,Size_,Content_,"
                            + "AppUser_,AppDate_) values (?,?,?,?,?,?,?,?)", "t_upload_file"),
                            List.of(getCorpNo(), formId, tbNo, item.getName(), item.getSize(), item.get(),
                                    getUserCode(), new Datetime().toString()));
                    count++;
                }
                // With three files stored the message reads 已上传 3 个文件; with none it asks again for
                // a file.
                buff.setValue("msg", count == 0 ? "请选择要上传的文件！" : String.format("已上传 %d 个文件", count));
                return new RedirectPage(this, formId + ".uploadFile").put("tbNo", tbNo);
            } finally {
                // Removes the parsed items' temporary data even when an insert throws.
                items.forEach(FileItem::delete);
            }
        }
    }

    /** Removes the file uid of the document. */
    public IPage deleteFile() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".uploadFile")) {
            String uid = getRequest().getParameter("uid");
            // The delete also matches corp and formId, so a uid from another corp or screen
            // removes nothing; a missing uid is sent as an empty string.
            int count = SqlQuery.executeUpdate(String.format("delete from %s where CorpNo_=? and FormId_=? and UID_=?",
                    "t_upload_file"), List.of(getCorpNo(), formId, Utils.isEmpty(uid) ? "" : uid));
            buff.setValue("msg", count == 0 ? "附档不存在！" : "附档已删除！");
            return new RedirectPage(this, formId + ".uploadFile");
        }
    }

    /** The count of the files of document tbNo of the screen formId. */
    public static int count(CustomForm form, String formId, String tbNo) {
        // Uses the same three keys as the listing in execute, so the count matches the rows shown
        // there.
        MysqlQuery ds = new MysqlQuery(form);
        ds.add("select count(*) as Count_ from %s", "t_upload_file");
        ds.addWhere().eq("CorpNo_", form.getCorpNo()).eq("FormId_", formId).eq("TBNo_", tbNo).build();
        return ds.openReadonly().getInt("Count_");
    }

    // the screen handing over keeps its own request and response: those of this thread
    @Override
    public HttpServletRequest getRequest() {
        // Falls back to the request bound to the current thread; Spring's currentRequestAttributes
        // throws IllegalStateException when none is bound.
        return super.getRequest() != null ? super.getRequest() : attributes().getRequest();
    }

    @Override
    public HttpServletResponse getResponse() {
        return super.getResponse() != null ? super.getResponse() : attributes().getResponse();
    }

    private static ServletRequestAttributes attributes() {
        return (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
    }

}

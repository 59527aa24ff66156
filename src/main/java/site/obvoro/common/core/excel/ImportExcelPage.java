/*
 * Builds an upload form and, when a post carries importFile=true, reads the uploaded file through
 * ImportExcel and passes each row to the form, which must implement IimportExcel. The calls run in
 * order: importBefore once, importExecute for each row, then importAfter with all rows and a
 * summary. The page then shows the rows in a grid with their outcome. setMenuCode, setFuncCode and
 * every addColumn must be called before show(), because the columns feed both the reader and the
 * grid.
 */
package site.obvoro.common.core.excel;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;

/**
 * The page that imports an Excel file into a screen (an IimportExcel): it offers the upload, then
 * hands each row of the file, under the columns added, to the screen, and lists what came of each.
 */
public class ImportExcelPage extends UICustomPage {
    private final AbstractForm form;
    private final ImportExcel imp;
    /**
     * A LinkedHashMap keeps the columns in the order addColumn was called, so the help line and
     * the grid follow that order; adding a code twice keeps its first place but takes the later
     * title.
     */
    private final Map<String, String> columns = new LinkedHashMap<>();
    private String menuCode;
    private String funcCode;

    public ImportExcelPage(AbstractForm form) {
        super(form);
        this.form = form;
        this.imp = new ImportExcel(form.getRequest(), form.getResponse());
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public void addColumn(String code, String title) {
        imp.addColumn(code, title);
        columns.put(code, title);
    }

    public IPage show() throws Exception {
        Webform webform = form.getClass().getAnnotation(Webform.class);
        // Uses the form's Webform name for the left menu, or the raw menuCode when the form class
        // has no Webform annotation.
        getHeader().addLeftMenu(menuCode, webform != null ? webform.name() : menuCode);
        getHeader().setPageTitle("导入数据文件");
        new UISheetHelp(getToolBar(form)).addLine("文件的第一行为栏位名称：%s", String.join("、", columns.values()));
        UIForm upload = new UIForm(getContent());
        // The form posts back to menuCode.funcCode, so that handler must call show() again to
        // process the upload.
        upload.setAction(menuCode + "." + funcCode);
        upload.setEnctype("multipart/form-data");
        new UIText(upload).setText("<p>请选择要上传的excel文件：</p>");
        new UITextBox(upload).setType("file").setName("file1");
        new UIText(upload).setText("<button type=\"submit\" name=\"importFile\" value=\"true\">导入</button>");

        imp.init();
        DataSet files = imp.dataSet();
        // On a plain visit, without importFile=true in the posted head, the form is only shown.
        if (!"true".equals(files.head().getString("importFile")))
            return this;
        if (files.eof()) {
            setMessage("请先选择需要导入的文件！");
            return this;
        }
        DataSet rows;
        try {
            rows = imp.readFileData(files.current());
        } catch (ColumnValidateException e) {
            // The column is shown one higher than getCol() gives, so a getCol() of 2 reads as 第3列.
            setMessage(String.format("第%d行第%d列：%s", e.getRow(), e.getCol() + 1, e.getMessage()));
            return this;
        }
        // Throws ClassCastException if the form does not implement IimportExcel.
        IimportExcel target = (IimportExcel) form;
        target.importBefore(form);
        int success = 0;
        while (rows.fetch()) {
            ImportResult result = target.importExecute(form, rows.current());
            // Result_ and Message_ are written onto the row itself, so importAfter and the grid
            // both see each row's outcome.
            rows.setValue("Result_", result.isResult() ? "成功" : "失败");
            rows.setValue("Message_", result.getMessage());
            if (result.isResult())
                success++;
        }
        ImportFileEntity file = new ImportFileEntity();
        file.setFileName_(files.getString("FileName_"));
        file.setMenuCode_(menuCode);
        // Counts as a success only when every row succeeded: 10 rows with 8 good gives false and
        // 成功 8 笔，失败 2 笔, while a file with no rows gives 0 == 0, so true.
        ResultMessage message = new ResultMessage().setResult(success == rows.size())
                .setMessage(String.format("导入完成：成功 %d 笔，失败 %d 笔", success, rows.size() - success));
        target.importAfter(form, rows, file, message);
        // importAfter may change the message, so it is read only after that call.
        setMessage(message.getMessage());
        var grid = createGrid(getContent(), rows);
        columns.forEach((code, title) -> new StringField(grid, title, code, 4));
        new StringField(grid, "结果", "Result_", 3);
        new StringField(grid, "信息", "Message_", 10);
        return this;
    }

}

// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.excel.input;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;

/**
 * An Excel file posted with a form (multipart, read by commons-fileupload). dataSet() holds the
 * form's fields in its head and a record per file (FieldName_, FileName_ and _FileName). readFileData reads the
 * first sheet of a file: its first row names the columns, by the titles of the template (see
 * excel-templates.properties) or by the field codes; a cell of a number column must hold a number.
 */
public class ImportExcel {
    private static final String TEMPLATES = "excel-templates.properties";
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, Boolean> numbers = new LinkedHashMap<>();
    private final Map<DataRow, FileItem> files = new LinkedHashMap<>();
    private final DataSet dataSet = new DataSet();
    private final Template template = new Template();

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    /** Takes the columns of the template of that id: code:title, and code:title:n for a number. */
    public ImportExcel setTemplateId(String templateId) throws IOException {
        Properties templates = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(TEMPLATES)) {
            templates.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String columns = templates.getProperty(templateId);
        if (columns == null)
            throw new IOException("没有找到导入模板：" + templateId);
        codes.clear();
        numbers.clear();
        for (String column : columns.split(",")) {
            String[] parts = column.trim().split(":");
            addColumn(parts[0], parts[1]);
            numbers.put(parts[0], parts.length > 2 && "n".equals(parts[2]));
        }
        return this;
    }

    /** A column of the sheet: the field code and the title its first row may name it by. */
    public ImportExcel addColumn(String code, String title) {
        codes.put(code, title);
        return this;
    }

    /** Reads the posted form; a request that is not multipart gives its parameters only. */
    public void init() throws Exception {
        if (!ServletFileUpload.isMultipartContent(request)) {
            request.getParameterMap().forEach((key, values) -> dataSet.head().setValue(key, values[0]));
            return;
        }
        for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
            if (item.isFormField()) {
                dataSet.head().setValue(item.getFieldName(), item.getString("UTF-8"));
            } else if (item.getName() != null && !item.getName().isEmpty()) {
                dataSet.append();
                dataSet.setValue("FieldName_", item.getFieldName());
                dataSet.setValue("FileName_", item.getName());
                dataSet.setValue("_FileName", item.getName());
                files.put(dataSet.current(), item);
            }
        }
        dataSet.first();
    }

    /** Sends the template as an Excel file whose first row holds the titles of its columns. */
    public void exportTemplate() throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Row row = book.createSheet().createRow(0);
            int col = 0;
            for (String title : codes.values())
                row.createCell(col++).setCellValue(title);
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                    + URLEncoder.encode(template.getFileName() + ".xlsx", StandardCharsets.UTF_8).replace("+", "%20"));
            book.write(response.getOutputStream());
        }
    }

    public DataSet dataSet() {
        return dataSet;
    }

    /** The rows of the file's first sheet, a record each, under the field codes of the columns. */
    public DataSet readFileData(DataRow file) throws Exception {
        DataSet result = new DataSet();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = files.get(file).getInputStream(); Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            Map<Integer, String> fields = new LinkedHashMap<>();
            Row header = sheet.getRow(sheet.getFirstRowNum());
            for (Cell cell : header) {
                String title = formatter.formatCellValue(cell).trim();
                for (Map.Entry<String, String> column : codes.entrySet())
                    if (column.getKey().equals(title) || column.getValue().equals(title))
                        fields.put(cell.getColumnIndex(), column.getKey());
            }
            for (String code : codes.keySet())
                if (!fields.containsValue(code))
                    throw new ColumnValidateException(header.getRowNum(), fields.size(),
                            "文件中缺少栏位：" + codes.get(code));
            for (int i = header.getRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null)
                    continue;
                DataRow record = new DataRow();
                boolean empty = true;
                for (Map.Entry<Integer, String> field : fields.entrySet()) {
                    Cell cell = row.getCell(field.getKey());
                    Object value = cell == null ? "" : cell.getCellType() != CellType.NUMERIC
                            ? formatter.formatCellValue(cell).trim() : DateUtil.isCellDateFormatted(cell)
                                    ? cell.getLocalDateTimeCellValue().toLocalDate().toString() : (Object) cell.getNumericCellValue();
                    if (Boolean.TRUE.equals(numbers.get(field.getValue())) && value instanceof String
                            && !((String) value).isEmpty() && !Utils.isNumeric((String) value))
                        throw new ColumnValidateException(i, field.getKey(), "不是数字：" + value);
                    record.setValue(field.getValue(), value);
                    empty = empty && "".equals(value);
                }
                if (!empty)
                    result.append().current().copyValues(record);
            }
        }
        result.first();
        return result;
    }

    /** The template the columns come from; its file name names the file exportTemplate sends. */
    public Template getTemplate() {
        return template;
    }

    /** The template of an import. */
    public static class Template {
        private String fileName = "template";

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

}

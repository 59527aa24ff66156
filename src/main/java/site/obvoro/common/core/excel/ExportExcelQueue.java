package site.obvoro.common.core.excel;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.core.WorkingException;

/**
 * Exports the records of a query to an Excel file, sent as a download: the query is the service
 * the request names (service), or the one given, run again with the input kept under the
 * request's exportKey (see ServiceExport), or the one set. The sheet's first row holds the fields.
 */
public class ExportExcelQueue {
    private final AbstractForm form;
    private ServiceSign service;
    private DataSet dataIn;
    private ServiceSign downloadService;

    public ExportExcelQueue(AbstractForm form) {
        this.form = form;
    }

    public ExportExcelQueue(AbstractForm form, ServiceSign service) {
        this.form = form;
        this.service = service;
    }

    public ExportExcelQueue setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
        return this;
    }

    /** The file, named after the template; the page it came from is kept for the callers. */
    public IPage export(String pageUrl, String templateId) throws WorkingException {
        return export(pageUrl, templateId, templateId);
    }

    public IPage export(String pageUrl, String templateId, String funcCode) throws WorkingException {
        if (service == null) {
            String id = form.getRequest().getParameter("service");
            if (Utils.isEmpty(id))
                throw new WorkingException("错误的调用：service is null");
            service = new ServiceSign(id);
        }
        if (dataIn == null) {
            String exportKey = form.getRequest().getParameter("exportKey");
            if (Utils.isEmpty(exportKey))
                throw new WorkingException("错误的调用：exportKey is null");
            try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, form.getUserCode(), exportKey)) {
                if (buff.getString("data").isEmpty())
                    throw new WorkingException("导出条件已失效，请重新查询后再导出！");
                dataIn = new DataSet().setJson(buff.getString("data"));
            }
        }
        ServiceSign svr = service.callLocal(form, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet dataOut = svr.dataOut();
        if (downloadService != null)
            dataOut = details(dataOut);
        DataSet result = dataOut;
        return () -> {
            write(form.getResponse(), templateId, result);
            return null;
        };
    }

    private static void write(HttpServletResponse response, String templateId, DataSet dataSet) throws IOException {
        Set<String> fields = new LinkedHashSet<>();
        for (DataRow row : dataSet.records())
            fields.addAll(row.items().keySet());
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            Row header = sheet.createRow(0);
            int col = 0;
            for (String field : fields)
                header.createCell(col++).setCellValue(field);
            int rowNo = 1;
            for (DataRow record : dataSet.records()) {
                Row row = sheet.createRow(rowNo++);
                col = 0;
                for (String field : fields) {
                    Object value = record.getValue(field);
                    if (value instanceof Number)
                        row.createCell(col++).setCellValue(((Number) value).doubleValue());
                    else
                        row.createCell(col++).setCellValue(DataRow.asText(value));
                }
            }
            response.reset();
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                    + URLEncoder.encode(templateId + ".xlsx", StandardCharsets.UTF_8).replace("+", "%20"));
            book.write(response.getOutputStream());
        }
    }

    /** The file holds, in place of each record of the query, the lines this service gives for its TBNo_. */
    public ExportExcelQueue setDownloadService(ServiceSign downloadService) {
        this.downloadService = downloadService;
        return this;
    }

    private DataSet details(DataSet list) throws WorkingException {
        DataSet result = new DataSet();
        for (DataRow row : list.records()) {
            ServiceSign svr = downloadService.callLocal(form, DataRow.of("TBNo_", row.getString("TBNo_")));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            result.appendDataSet(svr.dataOut());
        }
        return result;
    }

}

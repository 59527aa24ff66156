package site.obvoro.common.core.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.page.ResultMessage;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportResult;

/** A screen that takes the rows of an Excel file through ImportExcelPage, one row at a time. */
public interface IimportExcel {

    void importBefore(IHandle handle) throws Exception;

    ImportResult importExecute(IHandle handle, DataRow current);

    /** After the last row: dataSet holds every row with its Result_ and Message_. */
    void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result)
            throws Exception;

}

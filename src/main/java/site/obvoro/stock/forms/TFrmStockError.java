/*
 * Lists items whose current stock is negative, as a check for abnormal inventory. execute asks the
 * local part-stock download service for stock between -999999 and -0.00001, then renders the rows
 * either as phone blocks or as a desktop grid. Afterwards it shows any message the service placed
 * in the result head and adds a help line to the toolbar.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(id = 1278, module = "TStock", name = "异常库存检查", group = MenuGroupEnum.管理报表)
@Permission("stock.report.balance")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-11-13")
public class TFrmStockError extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage content = new UICustomPage(this);
        DataRow headIn = new DataRow();
        headIn.setValue("ObjType_", "1003");
        // The upper bound -0.00001 keeps zero out while still catching small negatives; for
        // example a stock of -0.5 is listed, 0 is not, and anything below -999999 is also left
        // out.
        headIn.setValue("Stock_From", -999999);
        headIn.setValue("Stock_To", -0.00001);
        ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, headIn);
        // On failure only the service message is shown, with no grid or toolbar.
        if (svr.isFail()) {
            content.setMessage(svr.message());
            return content;
        }
        DataSet dataOut = svr.dataOut();
        if (getClient().isPhone()) {
            // Phones get a card layout in place of the grid; each row becomes a header block plus
            // a detail block.
            var chunk = new VuiChunk(content.getContent());
            chunk.dataSet(dataOut);
            chunk.strict(false);
            SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
            SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
            //头部：x2101（序号+品名规格）
            VuiBlock2101 block = new VuiBlock2101(chunk);
            block.slot0(chunkStyle.getIt());
            // The title is hidden so the item description fills the header next to the sequence
            // number.
            block.slot1(chunkStyle2.getDescSpecField(dataOut, "Code_").hideTitle());

            //第2行：by 1:2 （单位+当前库存）
            var block1 = new VuiBlock2201(chunk);
            block1.slot0(chunkStyle.getString2("单位", "Unit_"));
            block1.slot1(chunkStyle.getNumber("当前库存", "Stock_"));
            // A 1:2 ratio gives the stock value twice the width of the unit.
            block1.ratio(1, 2);
        } else {
            DataGrid dataGrid = content.createGrid(content.getContent(), dataOut);
            // 序号
            new ItField(dataGrid);
            //品名规格
            new DescSpecField(dataGrid, "品名规格", "Code_");
            // 单位
            new StringField(dataGrid, "单位", "Unit_", 3);
            // 当前库存
            new DoubleField(dataGrid, "当前库存", "Stock_", 4);
        }

        // The head message is read after the rows are rendered, so a service note appears
        // alongside any listed data.
        if (dataOut.head().exists("message")) {
            content.setMessage(dataOut.head().getString("message"));
        }

        UIToolbar toolbar = content.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("用于查询当前异常库存信息!");

        return content;
    }

    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }


}

package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.mis.other.HistoryLevel;

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
@LastModified(name="张三", date = "2024-04-12")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

  // 导入到货数据
  public IPage importArrivalData() throws Exception {
    UICustomPage jspPage = new UICustomPage(this);

    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmTranAH", "库别调拨单");
    header.addLeftMenu("TFrmTranAH.arrival", "调拨到货查询");
    header.setPageTitle("从Excel导入");

    UIForm form = new UIForm(jspPage.getDocument().getContent());
    form.setCssClass("importExeclForm");
    form.setEnctype("multipart/form-data");
    // 隐藏控件
    form.addHidden("target1", "import template");
    form.addHidden("target2", "import template");

    new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
    new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

    DataRow headIn = new DataRow();
    headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
    headIn.setValue("MaxRecord_", 5);
    headIn.setValue("SearchText_", "亚马逊到货数据");
    // Searches logs from one month back up to now.
    headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
    DataSet dataOut = AdminServices.SvrUserLogs.Search.callRemote(new CenterToken(this), headIn)
        .getDataOutElseThrow();
    // Only the first returned log row is shown, although up to five are requested.
    if (!dataOut.eof()) {
      new UIText(form)
          .setText(String.format("<p>上次导入：%s；%s</p>", //
              dataOut.getDatetime("AppDate_"), escapeHtml(dataOut.getString("Log_"))));
    }
    // 工具栏区域
    UIToolbar toolbar = jspPage.getToolBar(this);

    UISheetHelp section = new UISheetHelp(toolbar);
    section.addLine("下载excel模板填写到货数据后导入");

    // file1输入框
    UITextBox input = new UITextBox(form);
    input.setType("file");
    input.setId("file1");
    input.setName("file1");

    ButtonField btn1 = new ButtonField(null, null, null);
    btn1.setOwner(form);
    btn1.setData("true").setName("下载模版").setId("exportTemplate");

    ButtonField btn2 = new ButtonField(null, null, null);
    btn2.setOwner(form);
    btn2.setData("true").setName("导入").setId("importFile");

    // 界面脚本处理
    jspPage.addScriptCode((html) -> {

      // Binds to the import button and writes into the span with id spanMsg created below;
      // renaming either stops the progress message.
      html.print("$('button[name=%s]').click(function(){", btn2.getId());
      html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
      html.print("});");
    });

    // 提示信息
    UIGroupBox box2 = new UIGroupBox(form);
    new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

    // 上传excel文件的处理
    try {
      ImportExcel imp = new ImportExcel(getRequest(), getResponse());
      imp.setTemplateId("TFrmTranAH.importArrivalData");
      imp.init();

      // 只是导出模板
      if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
        imp.exportTemplate();
        // A null page means nothing is rendered for this request besides the exported template.
        return null;
      }

      // Matches the "importFile" button id and its "true" data; both must change together.
      if ("true".equals(imp.dataSet().head().getString("importFile"))) {
        DataSet dataSet = imp.dataSet();
        if (dataSet.eof()) {
          jspPage.setMessage("请先选择需要导入的文件！");
        } else {
          // Each uploaded file is read and posted in turn. An exception from one file leaves the
          // loop, so later files are not processed and only that message is shown.
          while (dataSet.fetch()) {
            String fileName = dataSet.getString("_FileName");
            DataSet data = imp.readFileData(dataSet.current());
            appendAH(data, form, fileName);
          }
        }
      }

    } catch (ColumnValidateException err) {
      // Adds 1 to the column index, so an index of 0 is shown as column 1.
      new UIText(form).setText(String.format("<p>%s</p>", //
          String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
    } catch (Exception e) {
      new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
    }
    return jspPage;
  }

  // 导入盘点单
  public IPage importInventoryData() throws Exception {
    UICustomPage jspPage = new UICustomPage(this);

    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmTranAH", "库别调拨单");
    header.addLeftMenu("TFrmTranAH.arrival", "调拨到货查询");
    header.setPageTitle("导入盘点单");

    UIForm form = new UIForm(jspPage.getDocument().getContent());
    form.setCssClass("importExeclForm");
    form.setEnctype("multipart/form-data");
    // 隐藏控件
    form.addHidden("target1", "import template");
    form.addHidden("target2", "import template");

    new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
    new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

    // 工具栏区域
    UIToolbar toolbar = jspPage.getToolBar(this);

    UISheetHelp section = new UISheetHelp(toolbar);
    section.addLine("下载excel模板填写到货数据后导入");

    // file1输入框
    UITextBox input = new UITextBox(form);
    input.setType("file");
    input.setId("file1");
    input.setName("file1");

    ButtonField btn1 = new ButtonField(null, null, null);
    btn1.setOwner(form);
    btn1.setData("true").setName("下载模版").setId("exportTemplate");

    ButtonField btn2 = new ButtonField(null, null, null);
    btn2.setOwner(form);
    btn2.setData("true").setName("导入").setId("importFile");

    // 界面脚本处理
    jspPage.addScriptCode((html) -> {

      html.print("$('button[name=%s]').click(function(){", btn2.getId());
      html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
      html.print("});");
    });

    // 提示信息
    UIGroupBox box2 = new UIGroupBox(form);
    new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

    // 上传excel文件的处理
    try {
      ImportExcel imp = new ImportExcel(getRequest(), getResponse());
      imp.setTemplateId("TFrmTranAH.importArrivalData");
      imp.init();

      // 只是导出模板
      if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
        // The file name is set before exporting so the downloaded template carries it.
        imp.getTemplate().setFileName("盘点单导入");
        imp.exportTemplate();
        return null;
      }

      if ("true".equals(imp.dataSet().head().getString("importFile"))) {
        DataSet dataSet = imp.dataSet();
        if (dataSet.eof()) {
          jspPage.setMessage("请先选择需要导入的文件！");
        } else {
          while (dataSet.fetch()) {
            DataSet data = imp.readFileData(dataSet.current());
            appendAE(data, form);
          }
        }
      }

    } catch (ColumnValidateException err) {
      new UIText(form).setText(String.format("<p>%s</p>", //
          String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
    } catch (Exception e) {
      new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
    }
    return jspPage;
  }

  // 导出调拨到货数据
  public IPage exportArrival() throws Exception {
    // Export reuses the query of the arrival page and runs through the export queue.
    return new ExportExcelQueue(this).export( //
        "TFrmTranAH.arrival", "TFrmTranAH.exportArrival");
  }

  // 添加到货数据
  private void appendAH(DataSet dataSet, UIForm form, String fileName)
      throws InvocationTargetException, NoSuchMethodException, InstantiationException,
      IllegalAccessException, WorkingException, ServiceExecuteException, DataQueryException {
    // 判断该文件是否已导入过
    DataRow headIn = new DataRow();
    headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
    headIn.setValue("MaxRecord_", 1);
    headIn.setValue("SearchText_", fileName);
    headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
    DataSet data = AdminServices.SvrUserLogs.Search.callRemote(new CenterToken(this), headIn)
        .getDataOutElseThrow();
    // Any log entry from the last month whose search matches this file name blocks the import. One
    // record is enough, since only its existence matters.
    if (!data.eof()) {
      throw new DataQueryException(String.format("<p>此文件 %s 已导入过，不允许导入，上次导入：%s；%s</p>",
          escapeHtml(fileName), data.getDatetime("AppDate_"), escapeHtml(data.getString("Log_"))));
    }

    ServiceSign svr = PdmServices.SvrPartDayTarget.getArrivalAHData.callLocal(this, dataSet);
    if (svr.isFail()) {
      throw new WorkingException(svr.message());
    }
    DataSet dataOut = svr.dataOut();
    DataSet dataIn = new DataSet();
    // The file name travels in the head while the converted rows are appended as the body.
    dataIn.head().setValue("FileName_", fileName);
    dataIn.appendDataSet(dataOut);

    ServiceSign svrWHList = StockServices.TAppTranAH.appendWHList.callLocal(this, dataIn);
    if (svrWHList.isFail()) {
      throw new WorkingException(svrWHList.message());
    }

    StringBuilder builder = new StringBuilder();
    String strTbNos = svrWHList.dataOut().head().getString("TBNos");
    // An empty TBNos still reports success, just without transfer-order links.
    if (Utils.isEmpty(strTbNos)) {
      new UIText(form).setText("<p>导入成功！</p>");
    } else {
      String[] tbNos = strTbNos.split(",");
      for (String tbNo : tbNos) {
        builder.append(String.format("<a href='TFrmTranAH.modify?tbNo=%s'>%s</a>", tbNo, tbNo))
            .append("，");
      }
      // Drops the trailing "，" left by the loop, so "AH1，AH2，" becomes "AH1，AH2". The string is
      // never empty here because TBNos was checked non-empty and split yields at least one part.
      String tmp = builder.toString().substring(0, builder.toString().length() - 1);
      new UIText(form).setText(String.format("<p>导入成功！生成调拨单：%s</p>", tmp));
    }
  }

  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    // "&" is replaced first so the entities added by the later replacements are not escaped a
    // second time. A null input is returned as null.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  // 添加盘点数据
  private void appendAE(DataSet dataSet, UIForm form) throws Exception {
    ServiceSign svrInventory = StockServices.TAppTranAE.appendInventory.callLocal(this, dataSet);
    if (svrInventory.isFail()) {
      throw new WorkingException(svrInventory.message());
    }

    // Each uploaded file yields one inventory order, linked by its number.
    String tbNo = svrInventory.dataOut().head().getString("TBNo_");
    String tmp = String.format("<a href='TFrmTranAE.modify?tbNo=%s'>%s</a>", tbNo, tbNo);

    new UIText(form).setText(String.format("<p>导入成功！生成盘点单：%s", tmp));
  }

  public IPage logisticsBill() {
    UICustomPage jspPage = new UICustomPage(this);

    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmTranAH", "库别调拨单");
    header.setPageTitle("物流对账单");

    // 工具栏区域
    UIToolbar toolbar = jspPage.getToolBar(this);

    UISheetHelp section = new UISheetHelp(toolbar);
    section.addLine("查询在途的生效调拨单，进行签收、标识付款等操作");

    UIFooter footer = jspPage.getFooter();
    footer.setCheckAllTargetId("checkBoxName");
    // Submits the form with id "form2" created below, carrying the checked boxes to payAH.
    footer.addButton("付款", "javascript:submitForm('form2', '1', 'TFrmTranAH.payAH')");

    // The buffer is keyed by user code and this page, so search values and messages are kept per
    // user and are closed when the block ends.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
        new String[] {getUserCode(), "TFrmTranAH.logisticsBill"})) {
      jspPage.addScriptCode(html -> html.print("trCheck();"));

      // 搜索区域
      UIFormHorizontal search = jspPage.createSearch(buff);
      search.setAction("TFrmTranAH.logisticsBill");

      StringField fdTbNo = new StringField(search, "调拨单号", "TBNo_");
      // The preset values act as defaults and are set before readAll fills the search row.
      search.current().setValue(fdTbNo.getField(), "AH*");

      DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
      fdDateFrom.setPlaceholder("yyyy-MM-dd");
      fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
      // Defaults the range to the first and last day of the current month.
      search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

      DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
      fdDateTo.setPlaceholder("yyyy-MM-dd");
      fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
      search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

      new StringField(search, "搜索条件", "SearchText_");
      OptionField fdSign = new OptionField(search, "签收状态", "ArrivalStatus");
      fdSign.put("", "所有");
      fdSign.put("1", "未签收");
      fdSign.put("2", "已签收");

      OptionField fdPay = new OptionField(search, "付款状态", "IsPay_");
      fdPay.put("", "所有");
      fdPay.put("0", "未付");
      fdPay.put("1", "已付");

      new ButtonField(search.getButtons(), "查询", "submit", "search");
      search.readAll();

      ServiceSign svr = StockServices.TAppTranAH.searchLogistics.callLocal(this, search.current());
      // On failure the page returns with only the message and no grid.
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }
      DataSet dataOut = svr.dataOut();

      UIForm acform = new UIForm(jspPage.getContent());
      acform.setId("form2");

      DataGrid grid = jspPage.createGrid(acform, dataOut);

      // 复选框
      CustomField select = new CustomField(grid, "选择", 2);
      select.setShortName("").setAlign("center") //
          .createText((records, html) -> html.print(String.format( //
              "<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\" />",
              records.getString("TBNo_"), records.getString("It_"))));

      ItField it = new ItField(grid);
      DateField col2 = new DateField(grid, "调拨日期", "TBDate_");

      TBLinkField col1 = new TBLinkField(grid, "调拨单号", "TBNo_", "It_");

      DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
      col3.setShortName("");

      StringField col4 = new StringField(grid, "单位", "Unit_", 3);

      StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 5);
      StringField col6 = new StringField(grid, "目标仓", "TarCWCode_", 4);

      DoubleField col7 = new DoubleField(grid, "发货数量", "Num_", 4);

      DoubleField col8 = new DoubleField(grid, "重量", "Weight_");
      DoubleField col9 = new DoubleField(grid, "单价", "OriUP_");

      DoubleField col10 = new DoubleField(grid, "金额", "OriAmount_");
      DoubleField col11 = new DoubleField(grid, "体积", "Volume_");

      StringField col12 = new StringField(grid, "箱规", "BoxGauge_", 5);
      DoubleField col13 = new DoubleField(grid, "箱数", "BoxNumber_");

      StringField col14 = new StringField(grid, "物流公司", "Logistics_", 4);
      StringField col15 = new StringField(grid, "物流单号", "FastMail_", 5);

      StringField col16 = new StringField(grid, "签收状态", "ArrivalStatus", 4);
      col16.setAlign("center");

      col16.createText((record, html) -> {
        // 0 prints 未签收 and 1 prints a red 已签收; any other value leaves the cell empty.
        int val = record.getInt("ArrivalStatus");
        if (val == 0) {
          html.print("未签收");
        } else if (val == 1) {
          html.print("<font color=\"red\">%s</font>", "已签收");
        }
      });

      BooleanField col17 = new BooleanField(grid, "付款状态", "IsPay_", 4);
      col17.setBooleanText("已付款", "未付款");

      // 增加显示行
      AbstractGridLine line1 = grid.getLine(1);

      new StringField(line1, "", "blank_");
      new StringField(line1, "备注", "Remark_");
      // The remark cell spans every master column except the first blank one; with 18 fields it
      // spans 17.
      line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

      // On phones fields are regrouped two per row; on other clients the remark line is hidden for
      // rows whose Remark_ is "".
      if (getClient().isPhone()) {
        grid.addLine().addItem(new AbstractField[] {it, select, col3});
        grid.addLine().addItem(new AbstractField[] {col1, col2}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col4, col5}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col6, col7}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col8, col9}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col10, col11}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col12, col13}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col14, col15}).setTable(true);
        grid.addLine().addItem(new AbstractField[] {col16, col17}).setTable(true);
      } else {
        grid.setBeforeOutput(line -> line1.setVisible(!"".equals(line1.dataSet().getString("Remark_"))));
      }

      // 成功提示
      String msg = jspPage.getValue(buff, "msg");
      // A message stored in the buffer is shown once, then cleared so a reload does not repeat it.
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        // 清空提示信息
        buff.setValue("msg", "");
      }
    }

    return jspPage;
  }
}

/*
 * Builds a multi-page stock preparation report. The main page resolves a site group, calls the
 * SvrPartPackingStock search service and renders a wide grid with days-of-sale, in-transit batches
 * and suggested shipments, each colour-coded. It links to sub-pages for transfer, purchase and
 * redistribution details, a per-product stock summary and a purchase summary, and many of these
 * offer Excel exports. Each page keeps its search values and a one-shot "msg" string in a per-user
 * MemoryBuffer keyed by the page name. Actions such as reset and create write "msg" to the target
 * page's buffer and redirect there, and that page shows the message and then clears it.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 商品备货表
 */
@Webform(module = "TStock", name = "商品备货表", group = MenuGroupEnum.选购菜单)
@Permission("stock.report.balance")
@Component
@Scope("prototype")
public class FrmPartPackingStock extends CustomForm {
    /**
     * Sort choices for the main search. Each value equals the field code of a grid column (7-day
     * average, FBA days of sale, total days of sale) and reaches the search service through the
     * "Sort" field of headIn. The empty choice, labelled as listing everything, sends an empty
     * Sort.
     */
    public static final String SortOption_DayTarget7 = "DayTarget7_", SortOption_FBASaleDays = "FBASaleDays_", SortOption_TSaleDays = "TSaleDays_";

    /**
     * Assembles the main report in a fixed order: phone check, scripts, search form, site
     * fallback, footer links, search call, grid columns, saved column layout, totals, export links
     * and finally the pending message. The footer and export links depend on the resolved site and
     * on the search result, so they cannot be built before those steps.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品备货表");

        // Phone clients get only this message and a bare page, with no search form and no service
        // calls.
        if (this.getClient().isPhone()) {
            jspPage.setMessage("该菜单暂不支持手机版访问！");
            return jspPage;
        }

        UIToolbar toolbar = jspPage.getToolBar();

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询商品在途库存、到货日期以及到货预警等相关信息");

        jspPage.addCssFile("css/FrmPartPackingStock.css");
        jspPage.addScriptFile("js/stock/FrmPartPackingStock.js");

        // 表格不换行、隔行底色，并固定“更新日期”及其左侧的列
        jspPage.addScriptCode(html -> {
            html.println("$('.dbgrid th').addClass('nowrap');");
            html.println("$('.dbgrid td').addClass('nowrap');");
            html.println("$('.dbgrid tr:nth-child(2n)>td').css({'background-color':'#fff'});");
            html.println("$('.dbgrid tr:nth-child(2n+1)>td').css({'background-color':'#fafafa'});");

            // leftWidth starts at -1 and, for each header after the first, adds the outer width of
            // the header before it, but only when that header is visible. Header i is therefore
            // pinned at the summed width of the visible headers to its left, so hidden columns
            // take no space. For example, visible widths of 40 and 120 pin the third header at
            // 159px.
            html.println("var leftWidth = -1;");
            html.println("var thLength = $('tr th').length;");
            html.println("for (var i = 0;i < thLength;i++) {");
            html.println("    if (i>0 && $('tr th').eq(i-1).css('display') != 'none'){leftWidth += $('tr th').eq(i-1).outerWidth();}");
            html.println("    $('tr th').eq(i).css({'position':'sticky','left':leftWidth+'px','background-color':'#eaeaea','z-index':'102'});");
            // Assumes every data row has exactly thLength cells in header order, so cell
            // j*thLength+i is column i of row j. The row count minus one leaves out the header
            // row.
            html.println("    for (var j = 0;j < ($('tr').length-1);j++) {");
            html.println("        $('tr td').eq(j * thLength + i).css({'position':'sticky','left':leftWidth+'px', 'z-index': '100'});");
            html.println("    }");
            // Stops after the column whose header text is 更新日期, so only that column and the ones
            // to its left stay sticky. If no header carries that text, every column is made
            // sticky.
            html.println("    if($('tr th').eq(i).text() == '更新日期'){return;}");
            html.println("}");
        });

        // The buffer key "FrmPartPackingStock" is shared with showDetail, which reads CWGroup_
        // from it, and with reset, which writes "msg" to it before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPartPackingStock")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            // 设置 form 的 action 字段
            search.setAction("FrmPartPackingStock");

            // The site group list fills the 站点 options and also supplies the fallback site further
            // down. If the call fails, the page returns with only the service message.
            ServiceSign signIn1 = StockServices.SvrPartPackingStock.getGroups.callLocal(this);
            if (signIn1.isFail())
                return jspPage.setMessage(signIn1.message());
            DataSet groups = signIn1.dataOut();
            OptionField fdGroups = new OptionField(search, "站点", "CWGroup_");
            // Uses the same Group_ value as both the option key and its label, so the posted
            // CWGroup_ is the group name itself.
            while (groups.fetch())
                fdGroups.put(groups.getString("Group_"), groups.getString("Group_"));
            StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击获取品牌");
            // Sets "*" as the starting brand value. This happens before search.readAll(), so it
            // serves as the initial value on the form.
            search.current().setValue(fdBrand.getField(), "*");
            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            StringField pdDesc = new StringField(search, "品名搜索", "Desc_");
            StringField pdSpec = new StringField(search, "规格搜索", "Spec_");
            StringField fdPartType = new StringField(search, "负责人", "PartType_");
            OptionField fdSort = new OptionField(search, "排序选择", "Sort");
            fdSort.put("", "查询所有");
            fdSort.put(SortOption_DayTarget7, "按7天日均倒序");
            fdSort.put(SortOption_FBASaleDays, "按FBA可售天数倒序");
            fdSort.put(SortOption_TSaleDays, "按总可售天数倒序");

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // Runs after every search field and the button are declared, so the values copied into
            // headIn below cover all of them.
            search.readAll();

            // 将域中的数据导入dataset headIn中
            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            // The class dialog fills a path such as "Toys->Cars". Splitting it sets Class1_=Toys
            // and Class2_=Cars and leaves Class3_ unset. Levels past the third are ignored. An
            // empty path splits to one empty element, so Class1_ is set to "".
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // When no site was chosen, the first group becomes the site. The earlier fetch loop
            // has moved past the last record, so first() rewinds it. The eof check covers an empty
            // list, in which case CWGroup_ stays unset.
            if (!headIn.hasValue("CWGroup_")) {
                groups.first();
                if (!groups.eof())
                    headIn.setValue("CWGroup_", groups.getString("Group_"));
            }

            UIFooter footer = jspPage.getFooter();

            // 重新计算footer
            UrlRecord url1 = new UrlRecord();
            // Passes the resolved site as "group". The reset action shown below does not read it
            // and queues a recalculation for every group.
            url1.setSite("FrmPartPackingStock.reset").putParam("group", headIn.getString("CWGroup_"));
            footer.addButton("重新计算", url1.getUrl());

            // 调拨明细footer
            UrlRecord url2 = new UrlRecord();
            // ahDetail picks up this "group" parameter through jspPage.getValue and falls back to
            // the group list when it is empty.
            url2.setSite("FrmPartPackingStock.ahDetail").putParam("group", headIn.getString("CWGroup_"));
            footer.addButton("调拨明细", url2.getUrl());
            // The purchase and redistribution detail links carry no site parameter, and their
            // searches do not filter by site group.
            footer.addButton("采购明细",
                    "FrmPartPackingStock.daDetail");
            footer.addButton("调货明细",
                    "FrmPartPackingStock.transferDetail");

            // The search runs with the resolved site, the split class levels and the sort choice.
            // If it fails, the page shows only the message, without a grid, totals or export
            // links.
            ServiceSign signIn = StockServices.SvrPartPackingStock.search.callLocal(this, headIn);
            if (signIn.isFail()) {
                jspPage.setMessage(signIn.message());
                return jspPage;
            }
            DataSet dataOut = signIn.dataOut();
            // Column order matters for the sticky-column script: everything up to and including
            // the 更新日期 column is pinned while scrolling sideways.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, "商品编号", "PartCode_", 5);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            new DoubleField(grid, "深圳仓库存", "Stock_");
            new DoubleField(grid, "海外库存", "OverseaStock_");
            new DoubleField(grid, "工厂库存", "PurNum_");
            new DoubleField(grid, "单箱数量", "BoxNum_");
            new DoubleField(grid, "目标日均", "DayTarget_");
            new DoubleField(grid, "7天日均", "DayTarget7_");
            new DoubleField(grid, "30天日均", "DayTarget30_");
            new DoubleField(grid, "FBA可用库存", "ConsignAvaiStock_");
            new DoubleField(grid, "在途总库存", "ConsignStock_");
            // Days of sale of 10 or less, or 60 or more, show in red and anything between shows in
            // #00B050. For example, 9.5 and 60 are red and 30 is not. Values are formatted with
            // "#.####", giving at most four decimals. The two columns that follow use the same
            // thresholds.
            new DoubleField(grid, "FBA可售天数", "FBASaleDays_").createText((ds, html) -> {
                if (ds.getDouble("FBASaleDays_") <= 10 || ds.getDouble("FBASaleDays_") >= 60) {
                    html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("FBASaleDays_")));
                } else {
                    html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("FBASaleDays_")));
                }
            });
            // In-transit days of sale use the same red rule: 10 or less, or 60 or more.
            new DoubleField(grid, "在途可售天数", "ConsignSaleDays_").createText((ds, html) -> {
                if (ds.getDouble("ConsignSaleDays_") <= 10 || ds.getDouble("ConsignSaleDays_") >= 60) {
                    html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("ConsignSaleDays_")));
                } else {
                    html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("ConsignSaleDays_")));
                }
            });
            // Total days of sale use the same red rule as the two columns before it.
            new DoubleField(grid, "总可售天数", "TSaleDays_").createText((ds, html) -> {
                if (ds.getDouble("TSaleDays_") <= 10 || ds.getDouble("TSaleDays_") >= 60) {
                    html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("TSaleDays_")));
                } else {
                    html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("TSaleDays_")));
                }
            });
            // Prints the FastDate value straight into the span through %s, so its text form
            // decides how the date looks.
            new DateField(grid, "更新日期", "UpdateDate_").createText((ds, html) -> {
                html.println("<span style=\"color:black;font-weight: bold;padding-right:0em\">%s</span>", ds.getFastDate("UpdateDate_"));
            });
            // The stock-out date is always red, whatever its value.
            new DateField(grid, "断货日期", "StockLackDate_").createText((ds, html) -> {
                html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", ds.getFastDate("StockLackDate_"));
            });

            // In-transit batches are numbered from 1 to maxLength. The break at i = 4 means this
            // grid shows only batches 1 to 3, and showDetail shows batches 4 to 15 for a single
            // part. Each batch adds four columns. For example, i = 2 gives AHDate2_, WayStock2_,
            // ArrivalDate2_ and WayStockWarn2_.
            int maxLength = 15;
            for (int i = 1; i <= maxLength; i++) {
                if (i >= 4) {
                    break;
                }
                // The names are built anew on each pass and are effectively final, so each
                // renderer lambda keeps its own batch's field code instead of the last one.
                String ahDate = String.format("AHDate%s_", i);
                String wayStock = String.format("WayStock%s_", i);
                String arrivalDate = String.format("ArrivalDate%s_", i);
                String wayStockWarn = String.format("WayStockWarn%s_", i);
                DateField ahDateField = new DateField(grid, "调拨日期" + i, ahDate);
                ahDateField.createText((ds, html) -> {
                    // An empty transfer date prints nothing, which leaves unused batch cells
                    // blank. Otherwise the date shows bold in #18de51.
                    if (Utils.isEmpty(ds.getString(ahDate))) {
                        html.print("");
                    } else {
                        html.println("<span style=\"color:#18de51;font-weight: bold;padding-right:0em\">%s</span>", ds.getFastDate(ahDate));
                    }
                });
                new DoubleField(grid, "在途库存" + i, wayStock);
                new DateField(grid, "到货日期" + i, arrivalDate);
                DoubleField wayStockWarnField = new DoubleField(grid, "在途库存<br>到货预警" + i, wayStockWarn);
                wayStockWarnField.createText((ds, html) -> {
                    // An arrival warning below 10 shows in bold red. Exactly 10 or more is printed
                    // as a plain number. For example, 9.99 is red and 10 is plain.
                    if (ds.getDouble(wayStockWarn) < 10) {
                        html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble(wayStockWarn)));
                    } else {
                        html.println(Utils.formatFloat("#.####", ds.getDouble(wayStockWarn)));
                    }
                });
            }

            // Adds a 更多 link on each row. It calls the page script showDetailed with the row's
            // record number and a showDetail URL that carries that row's PartCode_, which opens
            // the later batches for that part.
            OperaField opera = new OperaField(grid);
            opera.setShortName("").setName("查看").setValue("更多");
            opera.createUrl((ds, url) -> {
                String str = String.format("FrmPartPackingStock.showDetail?partCode=%s", ds.getString("PartCode_"));
                url.setSite(String.format("javascript:showDetailed('%s','%s',1)", ds.dataSet().recNo(), str));
            });
            new DateField(grid, "建议发货日期1", "SuggestShipDate1_")
                    .createText((ds, html) -> {
                        // A suggested ship date on or before the update date (compareTo ≤ 0) is
                        // shown red because it is already due. A later date shows in #ff9800, the
                        // colour used for this first suggestion set.
                        if (ds.getFastDate("SuggestShipDate1_").compareTo(ds.getFastDate("UpdateDate_")) <= 0) {
                            html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", ds.getFastDate("SuggestShipDate1_"));
                        } else {
                            html.println("<span style=\"color:#ff9800;font-weight: bold;padding-right:0em\">%s</span>", ds.getFastDate("SuggestShipDate1_"));
                        }
                    });
            // The quantity, virtual in-transit, warning days and arrival date of suggestion set 1
            // all share #ff9800, so the set reads as one group.
            new DoubleField(grid, "建议发货数量1", "SuggestShipNum1_")
                    .createText((ds, html) -> {
                        html.println("<span style=\"color:#ff9800;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("SuggestShipNum1_")));
                    });
            new DoubleField(grid, "虚拟在途", "VirtualWayNum_")
                    .createText((ds, html) -> {
                        html.println("<span style=\"color:#ff9800;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("VirtualWayNum_")));
                    });
            new DoubleField(grid, "预警天数1", "WarnDays1_")
                    .createText((ds, html) -> {
                        html.println("<span style=\"color:#ff9800;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("WarnDays1_")));
                    });
            new DateField(grid, "建议到货日期1", "SuggestDate1_")
                    .createText((ds, html) -> {
                        html.println("<span style=\"color:#ff9800;font-weight: bold;padding-right:0em\">%s</span>", ds.getFastDate("SuggestDate1_"));
                    });
            // Suggestion set 2 uses the same due-date rule as set 1. Dates still ahead show in
            // #00B0F0, as do the rest of set 2's columns.
            new DateField(grid, "建议发货日期2", "SuggestShipDate2_")
                    .createText((ds, html) -> {
                        if (ds.getFastDate("SuggestShipDate2_").compareTo(ds.getFastDate("UpdateDate_")) <= 0) {
                            html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", ds.getFastDate("SuggestShipDate2_"));
                        } else {
                            html.println("<span style=\"color:#00B0F0;font-weight: bold;padding-right:0em\">%s</span>", ds.getFastDate("SuggestShipDate2_").getDate());
                        }
                    });
            new DoubleField(grid, "建议发货数量2", "SuggestShipNum2_")
                    .createText((ds, html) -> {
                        html.println("<span style=\"color:#00B0F0;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("SuggestShipNum2_")));
                    });
            new DoubleField(grid, "预警天数2", "WarnDays2_")
                    .createText((ds, html) -> {
                        html.println("<span style=\"color:#00B0F0;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("WarnDays2_")));
                    });
            new DateField(grid, "建议到货日期2", "SuggestDate2_")
                    .createText((ds, html) -> {
                        html.println("<span style=\"color:#00B0F0;font-weight: bold;padding-right:0em\">%s</span>", ds.getFastDate("SuggestDate2_"));
                    });
            // Suggestion set 3 applies the same rule. Dates still ahead show in #00B050, the
            // colour set 3's other columns use.
            new DateField(grid, "建议发货日期3", "SuggestShipDate3_")
                    .createText((ds, html) -> {
                        if (ds.getFastDate("SuggestShipDate3_").compareTo(ds.getFastDate("UpdateDate_")) <= 0) {
                            html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", ds.getFastDate("SuggestShipDate3_"));
                        } else {
                            html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>", ds.getFastDate("SuggestShipDate3_").getDate());
                        }
                    });
            new DoubleField(grid, "建议发货数量3", "SuggestShipNum3_")
                    .createText((ds, html) -> {
                        html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("SuggestShipNum3_")));
                    });
            new DoubleField(grid, "预警天数3", "WarnDays3_")
                    .createText((ds, html) -> {
                        html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("WarnDays3_")));
                    });
            new DateField(grid, "建议到货日期3", "SuggestDate3_")
                    .createText((ds, html) -> {
                        html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>", ds.getFastDate("SuggestDate3_"));
                    });

            // 表格自定义
            List<AbstractField> items = new ArrayList<>();
            // Applies the user's saved column layout, stored under "FrmPartPackingStock", to the
            // grid. The page also registers that key as the owner page in setCustomGrid, which is
            // where the layout is edited. The third argument tells the manager whether any rows
            // came back.
            GridColumnsManager gcm = new GridColumnsManager(this, grid);
            gcm.loadFromMongo("FrmPartPackingStock", items, grid.dataSet().size() > 0);

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setSite("FrmPartPackingStock.setCustomGrid").setName("表格自定义");
            section2.addUrl().setSite("FrmPartPackingStock.productVital").setName("产品库存统计");
            section2.addUrl().setSite("FrmPartPackingStock.countPartPurNum").setName("商品采购统计");

            // Sums four stock columns over every row returned, not only the visible page. The
            // totals appear as a 数据合计 line in the toolbar.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField(new String[]{"Stock_", "PurNum_", "ConsignAvaiStock_", "ConsignStock_"});
            sum.run();
            // 数据合计显示
            UISheetLine section4 = new UISheetLine(toolbar);
            section4.setCaption("数据合计");
            new StrongItem(section4).setName("深圳仓库存").setValue(sum.getDouble("Stock_"));
            new StrongItem(section4).setName("工厂库存").setValue(sum.getDouble("PurNum_"));
            new StrongItem(section4).setName("FBA可用库存").setValue(sum.getDouble("ConsignAvaiStock_"));
            new StrongItem(section4).setName("在途总库存").setValue(sum.getDouble("ConsignStock_"));

            // 导出备货表，商品SKU对照表
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export links pass the search's service id and export key so ExportExcelQueue can
            // rebuild the same result. The SKU export names a fixed service but reuses this
            // search's export key.
            UrlRecord url4 = section3.addUrl();
            url4.setName("导出备货表").setSite("FrmPartPackingStock.exportList");
            url4.putParam("service", signIn.id());
            url4.putParam("exportKey", signIn.getExportKey());
            UrlRecord url5 = section3.addUrl();
            url5.setName("导出商品sku对照表").setSite("FrmPartPackingStock.exportSkuPart");
            url5.putParam("service", "SvrPartPackingStock.findAllSkuProduct");
            url5.putParam("exportKey", signIn.getExportKey());

            // Shows a one-shot message left by reset, then blanks it in the buffer so a refresh
            // does not show it again.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under the form key "FrmPartPackingStock", with this action as the
     * export target. The service and export key come from the request parameters put on the link.
     */
    public IPage exportList() throws Exception {
        return new ExportExcelQueue(this).export("FrmPartPackingStock",
                "FrmPartPackingStock.exportList");
    }

    /**
     * Shares the main page's form key with exportList and differs only in the export action name.
     */
    public IPage exportSkuPart() throws Exception {
        return new ExportExcelQueue(this).export("FrmPartPackingStock",
                "FrmPartPackingStock.exportSkuPart");
    }

    /**
     * 弹窗展示
     *
     * @return jspPage
     */
    public IPage showDetail() {
        // Renders the popup opened from a row's 更多 link. It re-runs the main search for one part
        // code and shows only in-transit batches 4 to 15.
        UICustomPage jspPage = new UICustomPage(this);
        String partCode = getRequest().getParameter("partCode");
        String group = "";

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPartPackingStock")) {
            // Takes the site last searched on the main page from the shared buffer, so the popup
            // matches the grid it was opened from.
            group = jspPage.getValue(buff, "CWGroup_");
        }

        DataRow headIn = new DataRow();
        headIn.setValue("PartCode_", partCode);
        // With no stored site, Group_ is read from the group list's current record without a
        // fetch, and only if the list is not at eof. For an empty list, CWGroup_ is left unset.
        if (Utils.isEmpty(group)) {
            ServiceSign signIn1 = StockServices.SvrPartPackingStock.getGroups.callLocal(this);
            if (signIn1.isFail())
                return jspPage.setMessage(signIn1.message());
            DataSet groups = signIn1.dataOut();
            if (!groups.eof())
                headIn.setValue("CWGroup_", groups.getString("Group_"));
        } else {
            headIn.setValue("CWGroup_", group);
        }

        // Uses the same search service as the main page, narrowed by PartCode_ to a single part.
        ServiceSign signIn = StockServices.SvrPartPackingStock.search.callLocal(this, headIn);
        if (signIn.isFail()) {
            jspPage.setMessage(signIn.message());
            return jspPage;
        }
        DataSet dataOut = signIn.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(grid);
        DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        col1.setShortName("");

        int maxLength = 15;
        // Only i from 4 to 15 adds columns, giving 12 batches of four columns each. This is the
        // complement of the 1-to-3 range on the main grid.
        for (int i = 1; i <= maxLength; i++) {
            if (i >= 4) {
                String ahDate = String.format("AHDate%s_", i);
                String wayStock = String.format("WayStock%s_", i);
                String arrivalDate = String.format("ArrivalDate%s_", i);
                String wayStockWarn = String.format("WayStockWarn%s_", i);
                DateField ahDateField = new DateField(grid, "调拨日期" + i, ahDate);
                ahDateField.createText((ds, html) -> {
                    if (Utils.isEmpty(ds.getString(ahDate))) {
                        html.print("");
                    } else {
                        html.println("<span style=\"color:#18de51;font-weight: bold;padding-right:0em\">%s</span>", ds.getFastDate(ahDate));
                    }
                });
                new DoubleField(grid, "在途库存" + i, wayStock);
                new DateField(grid, "到货日期" + i, arrivalDate);
                DoubleField wayStockWarnField = new DoubleField(grid, "在途库存<br>到货预警" + i, wayStockWarn);
                wayStockWarnField.createText((ds, html) -> {
                    if (ds.getDouble(wayStockWarn) < 10) {
                        html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble(wayStockWarn)));
                    } else {
                        html.println(Utils.formatFloat("#.####", ds.getDouble(wayStockWarn)));
                    }
                });
            }
        }

        return jspPage;
    }

    /**
     * Hands every function code to the base class's callDefault unchanged.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * 重新计算
     *
     * @return resultPage
     */
    public IPage reset() throws WorkingException {
        // Queues one background recalculation task for each site group and does not wait for any
        // of them. The confirmation is stored in the main page's buffer, and the redirect to the
        // main page shows it there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPartPackingStock")) {
            ServiceSign signIn = StockServices.SvrPartPackingStock.getGroups.callLocal(this);
            // If the group list cannot be read, nothing is queued and the failure is thrown as a
            // WorkingException instead of being shown as a page message.
            if (signIn.isFail())
                throw new WorkingException(signIn.message());
            DataSet groups = signIn.dataOut();
            while (groups.fetch()) {
                // A fresh AsyncService per group gives each task its own subject, such as
                // "<group>-商品备货表重新计算", and its own Group_ head value. Three groups therefore queue
                // three tasks.
                AsyncService svr = new AsyncService(this);
                svr.setSign(StockServices.SvrTaskPartPackingStock.execute);
                svr.setSubject(String.format("%s-商品备货表重新计算", groups.getString("Group_")));
                svr.dataIn().head().setValue("Group_", groups.getString("Group_"));
                svr.exec();
            }

            buff.setValue("msg", "您的统计申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");
            return new RedirectPage(this, "FrmPartPackingStock");
        }
    }

    // 表格自定义
    public IPage setCustomGrid() {
        // Opens the column-layout editor. The owner page "FrmPartPackingStock" is the same key
        // that the main page's GridColumnsManager loads from, so saved changes apply to the main
        // grid.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("FrmPartPackingStock", "商品备货表");
        page.setOwnerPage("FrmPartPackingStock");
        page.setAction("FrmPartPackingStock.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * 调拨明细
     */
    public IPage ahDetail() {
        // Lists transfer candidates for one site. Rows are ticked through checkboxes and the
        // actual quantity edited in the grid, then warehouses are picked in a hidden panel, and
        // form2 posts everything to create with tb=AH.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPackingStock", "商品备货表");
        header.setPageTitle("调拨明细");

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询本周内需要生成调拨的明细");

        UIFooter footer = jspPage.getFooter();
        // The footer's check-all works on the row checkboxes, which all share the id and name
        // checkBoxName.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("生成调拨单", "javascript:appendToAH();");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPartPackingStock.ahDetail")) {

            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addScriptFile("js/stock/FrmPartPackingStock.js");

            // The hidden appendToAH panel holds three read-only warehouse inputs filled through
            // showPartStockDialog, and its 确认 button calls submitAppendToAH. The create action
            // reads srcWHCode, tarWHCode and endWHCode from form2's hidden fields, which start out
            // empty below.
            jspPage.appendContent(html -> {
                html.println("<div id='appendToAH' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("调出仓别：<input id='SrcWHCode' name='SrcWHCode' readonly='readonly' placeholder='请选择调出仓别'");
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('SrcWHCode', -1)\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("运输方式：<input id='TarWHCode' name='TarWHCode' readonly='readonly' placeholder='请选择运输方式'");
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('TarWHCode', 1)\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("终点仓别：<input id='EndWHCode' name='EndWHCode' readonly='readonly' placeholder='请选择终点仓别'");
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('EndWHCode', 3)\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitAppendToAH()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // The site comes from the "group" parameter that the main page's footer link sends,
            // read through the buffer-aware getValue. If it is empty, Group_ is taken from the
            // group list's current record.
            String group = jspPage.getValue(buff, "group");
            if (Utils.isEmpty(group)) {
                ServiceSign signIn1 = StockServices.SvrPartPackingStock.getGroups.callLocal(this);
                if (signIn1.isFail())
                    return jspPage.setMessage(signIn1.message());
                DataSet groups = signIn1.dataOut();
                group = groups.getString("Group_");
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmPartPackingStock.ahDetail");
            StringField fdGroup = new StringField(search, "站点", "CWGroup_");
            fdGroup.setReadonly(true);
            // The resolved site goes into both the search row and the buffer, so it shows in the
            // read-only field and is still stored on the next visit.
            search.current().setValue(fdGroup.getField(), group);
            search.getBuffer().setValue(fdGroup.getField(), group);

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The default range runs from day 1 of the month two months back to the last day of
            // the current month. If today falls in month M, the range is M−2 day 1 to M's last
            // day.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -2).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof().getDate());

            StringField fdPartCode = new StringField(search, "商品查询", "SearchText_");

            StringField fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setPlaceholder("请点击选择商品类别");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            StringField fdPartType = new StringField(search, "负责人", "PartType_");

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            // CWGroup_ is set again after copyValues so the resolved site always wins over
            // whatever the search row holds.
            headIn.setValue("CWGroup_", group);
            // The class path here comes from the field "partClass", not PartClass_, and is split
            // into up to three levels as on the main page.
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign signIn = StockServices.SvrPartPackingStock.searchDetail.callLocal(this, headIn);
            if (signIn.isFail()) {
                jspPage.setMessage(signIn.message());
                return jspPage;
            }

            DataSet dataOut = signIn.dataOut();

            // form2 wraps the grid so the checked boxes post with it. Its hidden tb value AH makes
            // create build a transfer and redirect back to this page.
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("FrmPartPackingStock.create");
            form.setId("form2");

            form.addHidden("srcWHCode", "");
            form.addHidden("tarWHCode", "");
            form.addHidden("endWHCode", "");
            form.addHidden("tb", TBType.AH.name());

            DataGrid grid = jspPage.createGrid(form, dataOut);

            // Each checkbox value is "PartCode_`AHNum", for example "P001`12.0". create splits it
            // on the backtick to get the part code and quantity. The quantity is the value held by
            // the row when it is rendered.
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((ds, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                    ds.getString("PartCode_"), ds.getDouble("AHNum")));

            new ItField(grid);
            new StringField(grid, "PartCode_", "PartCode_");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            new DoubleField(grid, "深圳仓库存", "Stock_");
            new DoubleField(grid, "工厂库存", "PurNum_");
            new DoubleField(grid, "海外库存", "OverseaStock_");
            new DoubleField(grid, "目标日均", "DayTarget_");
            new DoubleField(grid, "7天日均", "DayTarget7_");
            new DoubleField(grid, "FBA可用库存", "ConsignAvaiStock_");
            new DoubleField(grid, "在途总库存", "ConsignStock_");
            new DoubleField(grid, "FBA可售天数", "FBASaleDays_").createText((ds, html) -> {
                if (ds.getDouble("FBASaleDays_") <= 10 || ds.getDouble("FBASaleDays_") >= 60) {
                    html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("FBASaleDays_")));
                } else {
                    html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("FBASaleDays_")));
                }
            });
            new DoubleField(grid, "总可售天数", "TSaleDays_").createText((ds, html) -> {
                if (ds.getDouble("TSaleDays_") <= 10 || ds.getDouble("TSaleDays_") >= 60) {
                    html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("TSaleDays_")));
                } else {
                    html.println("<span style=\"color:#00B050;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", ds.getDouble("TSaleDays_")));
                }
            });
            new DateField(grid, "建议发货日期", "SuggestShipDate_");
            new DoubleField(grid, "调拨数量", "Num_");
            // The actual transfer quantity is editable. Edits call the page script onGridEdit().
            DoubleField col = new DoubleField(grid, "实际调拨", "AHNum");
            col.setReadonly(false);
            col.getEditor().setOnUpdate("onGridEdit()");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // Exports this detail search through its service id and export key under the form key
            // "FrmPartPackingStock.ahDetail".
            section2.addUrl().setSite("FrmPartPackingStock.exportDetail").setName("导出到Excel").putParam("service", signIn.id()).putParam("exportKey", signIn.getExportKey());

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartPackingStock.ahDetail",
                "FrmPartPackingStock.exportDetail");
    }

    /**
     * 采购明细
     */
    public IPage daDetail() {
        // Purchase counterpart of ahDetail. Rows are keyed by product name (Desc_) instead of part
        // code, and form2 carries tb=DA and a supplier code. It is not filtered by site group.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPackingStock", "商品备货表");
        header.setPageTitle("采购明细");

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询本周内需要生成采购的明细");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("生成采购单", "javascript:appendToDA();");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPartPackingStock.daDetail")) {

            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addScriptFile("js/stock/FrmPartPackingStock.js");

            jspPage.appendContent(html -> {
                html.println("<div id='appendToDA' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("供应商：<input id='supName' name='supName' readonly='readonly' placeholder='请选择供应商'");
                html.println("style='width:13em'/>");
                html.println("<span>");
                // showSupDialog is given the ids "supCode,supName". form2's hidden supCode is what
                // create reads, and it must be non-empty there.
                html.println("<a href=\"javascript:showSupDialog('supCode,supName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick=\"submitForm('form2')\">确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmPartPackingStock.daDetail");

            StringField pdDesc = new StringField(search, "品名搜索", "Desc_");

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -2).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof().getDate());

            StringField fdPartType = new StringField(search, "负责人", "PartType_");

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // The search row is passed straight to the service, with no class-path split and no
            // site.
            ServiceSign signIn = StockServices.SvrPartPackingStock.searchDADetail.callLocal(this, search.current());
            if (signIn.isFail()) {
                jspPage.setMessage(signIn.message());
                return jspPage;
            }

            DataSet dataOut = signIn.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("FrmPartPackingStock.create");
            form.setId("form2");

            form.addHidden("supCode", "");
            form.addHidden("tb", TBType.DA.name());

            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // The checkbox value is "Desc_`DANum", with the product name first. create stores the
            // first part as Desc_ when tb is DA.
            select.createText((ds, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                    ds.getString("Desc_"), ds.getDouble("DANum")));

            new ItField(grid);
            new StringField(grid, "品名", "Desc_", 5).setShortName("");
            new DoubleField(grid, "深圳仓总库存", "Stock_");
            new DoubleField(grid, "工厂总库存", "PurNum_");
            new DoubleField(grid, "海外总库存", "OverseaStock_");
            new DoubleField(grid, "欧洲需求", "EUShipNum_");
            new DoubleField(grid, "美国需求", "USShipNum_");
            new DoubleField(grid, "英国需求", "GBShipNum_");
            new DoubleField(grid, "总需求", "TotalShipNum_");
            new DoubleField(grid, "建议采购", "Num_");
            DoubleField col = new DoubleField(grid, "实际采购", "DANum");
            col.setReadonly(false);
            col.getEditor().setOnUpdate("onGridEdit()");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("FrmPartPackingStock.exportDADetail").setName("导出到Excel")
                    .putParam("service", signIn.id()).putParam("exportKey", signIn.getExportKey());

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportDADetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartPackingStock.daDetail",
                "FrmPartPackingStock.exportDADetail");
    }

    /**
     * 调货明细
     */
    public IPage transferDetail() {
        // Read-only list of quantities to move between suppliers. It has no checkboxes and no
        // form, so nothing here posts to create.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPackingStock", "商品备货表");
        header.setPageTitle("调货明细");

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询需要向供应商调货的明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPartPackingStock.transferDetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmPartPackingStock.transferDetail");

            StringField pdDesc = new StringField(search, "品名搜索", "Desc_");

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -2).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof().getDate());

            StringField fdPartType = new StringField(search, "负责人", "PartType_");

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // The search row is passed unchanged, as on the purchase detail page.
            ServiceSign signIn = StockServices.SvrPartPackingStock.transferDetail.callLocal(this, search.current());
            if (signIn.isFail()) {
                jspPage.setMessage(signIn.message());
                return jspPage;
            }

            DataSet dataOut = signIn.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            new ItField(grid);
            new StringField(grid, "品名", "Desc_", 5).setShortName("");
            new DoubleField(grid, "深圳仓总库存", "Stock_");
            new DoubleField(grid, "工厂总库存", "PurNum_");
            new DoubleField(grid, "海外总库存", "OverseaStock_");
            new DoubleField(grid, "欧洲需求", "EUShipNum_");
            new DoubleField(grid, "美国需求", "USShipNum_");
            new DoubleField(grid, "英国需求", "GBShipNum_");
            new DoubleField(grid, "总需求", "TotalShipNum_");
            new DoubleField(grid, "调货数量", "TransferNum_");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("FrmPartPackingStock.exportTransferDetail").setName("导出到Excel")
                    .putParam("service", signIn.id()).putParam("exportKey", signIn.getExportKey());

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportTransferDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartPackingStock.transferDetail",
                "FrmPartPackingStock.exportTransferDetail");
    }

    /**
     * 创建单据
     */
    public IPage create() {
        // tb picks the page to return to: DA goes to daDetail, and any other value goes to
        // ahDetail. The same name is used as the buffer key, so every message written here lands
        // in that page's buffer and appears after the redirect.
        String tb = getRequest().getParameter("tb");
        String url = tb.equals(TBType.DA.name()) ? "FrmPartPackingStock.daDetail" : "FrmPartPackingStock.ahDetail";

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), url)) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // If no rows were ticked, the page returns with a prompt and no service call is made.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要生成的商品明细");
                return new RedirectPage(this, url);
            }

            boolean isDA = tb.equals(TBType.DA.name());
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TB_", tb);

            // 勾选的明细需在调用服务前写入
            for (String item : items) {
                // For example, "P001`12.0" gives arr[0]="P001", stored as PartCode_ (or Desc_ for
                // DA), and arr[1]="12.0", stored as Num_ in its text form.
                String[] arr = item.split("`");

                dataIn.append();
                if (isDA) {
                    dataIn.setValue("Desc_", arr[0]);
                } else {
                    dataIn.setValue("PartCode_", arr[0]);
                }
                dataIn.setValue("Num_", arr[1]);
            }

            ServiceSign signIn;
            // A purchase needs a supplier code. A transfer needs source and target warehouses,
            // while the end warehouse is optional and is sent even when empty.
            if (isDA) {
                String supCode = getRequest().getParameter("supCode");
                if (Utils.isEmpty(supCode)) {
                    buff.setValue("msg", "请选择供应商！");
                    return new RedirectPage(this, url);
                }

                dataIn.head().setValue("SupCode_", supCode);
                signIn = StockServices.SvrPartPackingStock.createDA.callLocal(this, dataIn);
            } else {
                String srcWHCode = getRequest().getParameter("srcWHCode");
                if (Utils.isEmpty(srcWHCode)) {
                    buff.setValue("msg", "请选择调出仓别！");
                    return new RedirectPage(this, url);
                }

                String tarWHCode = getRequest().getParameter("tarWHCode");
                if (Utils.isEmpty(tarWHCode)) {
                    buff.setValue("msg", "请选择调入仓别！");
                    return new RedirectPage(this, url);
                }

                String endWHCode = getRequest().getParameter("endWHCode");

                dataIn.head().setValue("SrcWHCode_", srcWHCode);
                dataIn.head().setValue("TarWHCode_", tarWHCode);
                dataIn.head().setValue("EndWHCode_", endWHCode);

                signIn = StockServices.SvrPartPackingStock.createAH.callLocal(this, dataIn);
            }

            // On failure the service message is stored. On success the message links to
            // TFrmTranDA.modify or TFrmTranAH.modify with the new TBNo_, which opens in a new tab.
            if (signIn.isFail()) {
                buff.setValue("msg", signIn.message());
            } else {
                String tbNo = signIn.dataOut().head().getString("TBNo_");
                String tbName = isDA ? TBType.DA.name() : TBType.AH.name();
                buff.setValue("msg", String.format("单据生成成功，单号：<a href=\"TFrmTran%s.modify?tbNo=%s\" target=\"_blank\">%s</a>", tbName, tbNo, tbNo));
            }

            return new RedirectPage(this, url);
        }
    }

    /**
     * 产品库存统计
     */
    public IPage productVital() throws Exception {
        // Per-product stock summary across up to three site groups. It queries only after the 查询
        // button or a page change, so a first visit shows just the search form.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPackingStock", "备货表");
        header.setPageTitle("产品库存统计");

        if (this.getClient().isPhone()) {
            jspPage.setMessage("该菜单暂不支持手机版访问！");
            return jspPage;
        }

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("产品库存统计");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPartPackingStock.productVital")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            // 设置 form 的 action 字段
            search.setAction("FrmPartPackingStock.productVital");
            StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击获取品牌");
            search.current().setValue(fdBrand.getField(), "*");
            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            StringField pdDesc = new StringField(search, "品名搜索", "Desc_");
            StringField pdSpec = new StringField(search, "规格搜索", "Spec_");
            StringField fdPartType = new StringField(search, "负责人", "PartType_");
            CodeNameField fdCusCode = new CodeNameField(search, "客户搜索", "CusCode_");
            fdCusCode.setPlaceholder("请点击获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog()).setReadonly(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 获取查询按钮动作
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            // A non-empty "submit" or "pageno" parameter marks a real query. Without either, no
            // service call is made and no grid is built.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                // 将搜索条件导入进来，然后覆盖dataset headIn，作为查询条件
                DataRow headIn = new DataRow();
                headIn.copyValues(search.current());
                String[] partClass = fdPartClass.getString().split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                ServiceSign signIn = StockServices.SvrPartPackingStock.productSearch.callLocal(this, headIn);
                if (signIn.isFail()) {
                    jspPage.setMessage(signIn.message());
                    return jspPage;
                }

                DataSet dataOut = signIn.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "商品编号", "PartCode_", 4);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                new StringField(grid, "单位", "Unit_", 3);

                // The head field Groups holds backtick-separated site names, and only the first
                // three are used. For a name at index i, the stock column is Group{i+1}_, the
                // daily average is Group{i+7}_ and the days of sale is Group{i+4}_. For example,
                // the second name uses Group2_, Group8_ and Group5_.
                String groups = dataOut.head().getString("Groups");
                String[] item = groups.split("`");
                for (int i = 0; i < item.length; i++) {
                    if (i == 3) {
                        break;
                    }
                    String group = item[i];
                    String field11 = String.format("Group%s_", i + 1);
                    String field21 = String.format("Group%s_", i + 4);
                    String field31 = String.format("Group%s_", i + 7);
                    DoubleField col2 = new DoubleField(grid, group + "库存", field11);
                    col2.setAlign("center");

                    DoubleField col3 = new DoubleField(grid, group + "日均", field31);
                    col3.setAlign("center");

                    DoubleField col4 = new DoubleField(grid, group + "可售", field21);
                    col4.setAlign("center");
                }

                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName("导出产品库存统计").setSite("FrmPartPackingStock.exportProductList");
                url.putParam("service", signIn.id());
                url.putParam("exportKey", signIn.getExportKey());
            }

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportProductList() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("FrmPartPackingStock.productVital", "FrmPartPackingStock.exportProductList");
    }

    /**
     * 商品采购统计
     */
    public IPage countPartPurNum() {
        // Purchase summary by product name over a year-month range. As with productVital, it
        // queries only on submit or paging.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPackingStock", "备货表");
        header.setPageTitle("商品采购统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("按商品品名汇总显示各类数量");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPartPackingStock.countPartPurNum")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            // 设置 form 的 action 字段
            search.setAction("FrmPartPackingStock.countPartPurNum");

            StringField fdYMFrom = new StringField(search, "起始年月", "YMFrom");
            // The pattern accepts six digits in yyyyMM form. Both ends default to the current
            // year-month, so the default range covers a single month.
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setRequired(true);
            search.current().setValue(fdYMFrom.getField(), new FastDate().getYearMonth());

            StringField fdYMTo = new StringField(search, "截止年月", "YMTo");
            fdYMTo.setPattern("\\d{4}\\d{2}");
            fdYMTo.setPlaceholder("yyyyMM");
            fdYMTo.setDialog(DialogConfig.showYMDialog());
            fdYMTo.setRequired(true);
            search.current().setValue(fdYMTo.getField(), new FastDate().getYearMonth());

            StringField fdSearchText = new StringField(search, "品名搜索", "SearchText_");
            fdSearchText.setAutofocus(true);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 获取查询按钮动作
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                // 以搜索条件作为查询条件
                ServiceSign signIn = StockServices.SvrPartPackingStock.searchPartPurNum.callLocal(this, search.current());
                if (signIn.isFail()) {
                    jspPage.setMessage(signIn.message());
                    return jspPage;
                }

                DataSet dataOut = signIn.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "产品名称", "Desc_", 8);
                new DoubleField(grid, "深圳期初", "InitStock_");
                new DoubleField(grid, "工厂库存", "PurNum_");
                new DoubleField(grid, "深圳仓入库", "InNum_");
                new DoubleField(grid, "发欧洲FBA", "AHNum1");
                new DoubleField(grid, "发美国FBA", "AHNum2");
                new DoubleField(grid, "发英国FBA", "AHNum3");
                new DoubleField(grid, "盘点数量", "AENum");
                new DoubleField(grid, "深圳仓库存", "Stock_");
                new DoubleField(grid, "FBA库存", "ConsignAvaiStock_");
                new DoubleField(grid, "海外总库存", "OverseaStock_");

                // 导出商品采购统计
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName("导出到Excel").setSite("FrmPartPackingStock.exportPartPurNum");
                url.putParam("service", signIn.id());
                url.putParam("exportKey", signIn.getExportKey());

                // 数据合计显示
                UISheetLine section4 = new UISheetLine(toolbar);
                section4.setCaption("数据合计");
                // Totals Shenzhen warehouse stock and FBA stock over every returned row and shows
                // them in the toolbar.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField(new String[]{"Stock_", "ConsignAvaiStock_"});
                sum.run();
                new StrongItem(section4).setName("深圳仓总库存").setValue(sum.getDouble("Stock_"));
                new StrongItem(section4).setName("FBA库存").setValue(sum.getDouble("ConsignAvaiStock_"));
            }
            String msg = buff.getString("msg");
            // Shows the pending message once and then blanks it, as the other pages do.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Exports the purchase summary under its own form key through the service id and export key on
     * the link.
     */
    public IPage exportPartPurNum() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartPackingStock.countPartPurNum",
                "FrmPartPackingStock.exportPartPurNum");
    }
}

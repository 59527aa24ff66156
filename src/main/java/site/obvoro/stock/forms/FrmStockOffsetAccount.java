/*
 * Maintains links that tie a receive/dispatch category and a department to an account code.
 * `execute` lists them through the search service, `append` adds one, and `delete` removes one
 * identified by all three codes. Each code field is paired with a name field and filled through a
 * named dialog. As in the other forms, a per-user `MemoryBuffer` named after the form carries the
 * message from `append` or `delete` across the redirect back to `execute`, which shows it once and
 * clears it.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(
	module = "TStock",
	name = "存货对方科目维护",
	group = MenuGroupEnum.基本设置)
@Permission("stock.report.balance")
@Component
@Scope("prototype")
public class FrmStockOffsetAccount extends CustomForm {

	public IPage execute() throws Exception {
		UICustomPage jspPage = new UICustomPage(this);
		UIToolbar toolbar = jspPage.getToolBar(this);
		UISheetHelp section = new UISheetHelp(toolbar);
		section.addLine("通过收发类别，部门关联科目代码！");

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockOffsetAccount")) {
			// The search form is created with the same buffer that carries the `msg` value.
			UIFormHorizontal search = jspPage.createSearch(buff);
			search.setAction("FrmStockOffsetAccount");
			search.setId("FrmStockOffsetAccount");

			// The user enters or picks a category code here; `rd_name_` holds the matching name
			// and `showReceiveDispatchDialog` is the picker used to fill both.
			CodeNameField rdCodeField = new CodeNameField(search, "收发类别代码", "rd_code_");
			rdCodeField.setNameField("rd_name_");
			rdCodeField.setDialog("showReceiveDispatchDialog");
			
			CodeNameField deptCodeField = new CodeNameField(search, "部门名称", "dept_code_");
			deptCodeField.setNameField("dept_name_");
			deptCodeField.setDialog("showDepartmentDialog");
			
			CodeNameField accCodeField = new CodeNameField(search, "科目名称", "acc_code_");
			accCodeField.setNameField("acc_name_");
			accCodeField.setDialog("showAccountEditDialog");

			new ButtonField(search.getButtons(), "查询", "submit", "submit");

			// Reads the request into the search fields before the service call, so the current
			// criteria are the ones passed on.
			search.readAll();

			// The three code fields of the search row are passed as-is to the search service;
			// empty fields are sent empty.
			ServiceSign svr = FinanceServices.SvrStockOffsetAccount.search.callLocal(this, search.current());
			if (svr.isFail()) {
				jspPage.setMessage(svr.dataOut().message());
				return jspPage;
			}
			DataSet dataOut = svr.dataOut();

			DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
			ItField it = new ItField(grid);
			
			StringField col1 = new StringField(grid, "收发类别代码", "rd_code_", 6);
			StringField col2 = new StringField(grid, "收发类别名称", "rd_name_", 6);
			StringField col3 = new StringField(grid, "部门代码", "dept_code_", 6);
			StringField col4 = new StringField(grid, "部门名称", "dept_name_", 6);
			StringField col5 = new StringField(grid, "科目代码", "acc_code_", 6);
			StringField col6 = new StringField(grid, "科目名称", "acc_name_", 6);

			// The only row action is delete, and its link carries all three codes because the
			// delete service is given all of them.
			OperaField col8 = new OperaField(grid);
			col8.setField("fdDelete").setValue("删除");
			col8.setShortName("");
			col8.createUrl((record, url) -> {
				url.setSite("FrmStockOffsetAccount.delete");
				url.putParam("rd_code_", record.getString("rd_code_"));
				url.putParam("dept_code_", record.getString("dept_code_"));
				url.putParam("acc_code_", record.getString("acc_code_"));
			});

			UIFooter footer = jspPage.getFooter();
			footer.addButton("增加", "FrmStockOffsetAccount.append");

			// Only phone clients get this line layout, and unlike the receive/dispatch list no
			// no-data placeholder is added here.
			if (this.getClient().isPhone()) {
				grid.addLine().addItem(it, col8);
				grid.addLine().addItem(col1, col2).setTable(true);
				grid.addLine().addItem(col3, col4).setTable(true);
				grid.addLine().addItem(col5, col6).setTable(true);
			}
			// Shows and then blanks a message stored by `append` or `delete`, so it appears only
			// once.
			String msg = buff.getString("msg");
			if (!"".equals(msg)) {
				jspPage.setMessage(msg);
				buff.setValue("msg", "");
			}
		}
		return jspPage;
	}

	/**
	 * Renders the empty form until a request carries a non-empty `opera` parameter, whose footer
	 * button calls `submitForm` with 'add'. Then it sends the posted row to the append service.
	 * Success stores a message and redirects to the list; failure redisplays the form with the
	 * service message.
	 */
	public IPage append() throws Exception {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.setPageTitle("增加");
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockOffsetAccount")) {
			UIFormVertical search = new UIFormVertical(jspPage.getContent());
			search.setAction("FrmStockOffsetAccount.append");
			search.setId("FrmStockOffsetAccount");

			CodeNameField rdCodeField = new CodeNameField(search, "收发类别代码", "rd_code_");
			rdCodeField.setNameField("rd_name_");
			rdCodeField.setDialog("showReceiveDispatchDialog");
			
			CodeNameField deptCodeField = new CodeNameField(search, "部门名称", "dept_code_");
			deptCodeField.setNameField("dept_name_");
			deptCodeField.setDialog("showDepartmentDialog");
			
			CodeNameField accCodeField = new CodeNameField(search, "科目名称", "acc_code_");
			accCodeField.setNameField("acc_name_");
			accCodeField.setDialog("showAccountEditDialog");

			// Fields must be read from the request before the `opera` check so the appended row
			// holds the posted codes.
			search.readAll();

			UIFooter footer = jspPage.getFooter();
			footer.addButton("增加", String.format("javascript:submitForm('%s', 'add')", search.getId()));
			String submit = getRequest().getParameter("opera");
			if (submit == null || "".equals(submit)) {
				return jspPage;
			}

			ServiceSign svr = FinanceServices.SvrStockOffsetAccount.append.callLocal(header, search.current());
			if (svr.isFail()) {
				jspPage.setMessage(svr.dataOut().message());
				return jspPage;
			}

			buff.setValue("msg", "添加成功！");
			return new RedirectPage(this, "FrmStockOffsetAccount");
		}
	}

	/**
	 * Reads the three codes from the request, asks the delete service to remove that link, and
	 * always redirects to the list. The outcome reaches the user only through the buffered `msg`.
	 */
	public IPage delete() throws TBNotSupportException {
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockOffsetAccount")) {
			String rdCode = getRequest().getParameter("rd_code_");
			String deptCode = getRequest().getParameter("dept_code_");
			String accCode = getRequest().getParameter("acc_code_");

			ServiceSign svr = FinanceServices.SvrStockOffsetAccount.delete.callLocal(this, DataRow.of("rd_code_",
					rdCode, "dept_code_", deptCode, "acc_code_", accCode));
			if (svr.isFail()) {
				buff.setValue("msg", svr.message());
			} else {
				buff.setValue("msg", "删除成功！");
			}

			return new RedirectPage(this, "FrmStockOffsetAccount");
		}
	}

	/**
	 * Dispatches the requested function name through the default handling of `CustomForm`.
	 */
	@Override
	public String _call(String funcCode) throws Exception {
		return super.callDefault(funcCode);
	}
}

/*
 * Serves a list-and-edit web page for receive/dispatch category records. `execute` builds a search
 * form and result grid, and `append`, `modify` and `delete` each call the matching
 * `FinanceServices.SvrReceiveDispatch` operation. All four methods open the same per-user
 * `MemoryBuffer` named after the form. That shared buffer lets the message set by `append`,
 * `modify` or `delete` survive the redirect back to `execute`, which shows it once and then clears
 * it. The three tag fields are optional, and a tag is shown only when the head row returned by a
 * service carries a label for it.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(
		module = "TStock",
		name = "收发类别档案",
		group = MenuGroupEnum.基本设置)
@Permission("stock.report.balance")
@Component
@Scope("prototype")
public class FrmReceiveDispatch extends CustomForm {

	/**
	 * Reads the search text and `type_` into `dataIn` through the buffered `VuiForm` and passes
	 * that row to the search service. It then renders the returned rows as a grid. If the service
	 * fails, the page shows only the service message and no grid is built.
	 */
	public IPage execute() throws Exception {
		UICustomPage jspPage = new UICustomPage(this);
		UIToolbar toolbar = jspPage.getToolBar(this);
		UISheetHelp section = new UISheetHelp(toolbar);
		section.addLine("收发类别档案");

		// The buffer name must stay equal to the one used in `append`, `modify` and `delete`, or
		// the `msg` value they leave would never be found here.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmReceiveDispatch")) {
			VuiForm search = new VuiForm(jspPage.getContent());
			DataRow dataIn = new DataRow();
			search.action("FrmReceiveDispatch").buffer(buff).dataRow(dataIn).strict(false);
			search.templateId(this.getClass().getSimpleName() + "_execute_search");
			SsrFormStyleDefault formStyle = search.defaultStyle();
			search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
			// The empty value means every type, 0 means receive and 1 means dispatch; the same 0/1
			// codes are used in `append` and `modify`.
			search.addBlock(formStyle.getString("对象类型", "type_").toMap("", "所有").toMap("0", "收").toMap("1", "发"));
			search.loadConfig(this);
			search.readAll(getRequest(), "submit");
			ServiceSign svr = FinanceServices.SvrReceiveDispatch.search.callLocal(this, search.dataRow());
			if (svr.isFail()) {
				jspPage.setMessage(svr.dataOut().message());
				return jspPage;
			}
			DataSet dataOut = svr.dataOut();
			DataRow headOut = dataOut.head();
			DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
			ItField it = new ItField(grid);

			StringField col1 = new StringField(grid, "收发类别编码", "code_", 6);
			StringField col2 = new StringField(grid, "收发类别名称", "name_", 6);
			RadioField col3 = new RadioField(grid, "收发类别", "type_", 6);
			col3.add(ReceiveDispatchEntity.ReceiveDispatchEnum.values());
			// 预留 3 个标签，不固定项目, 根据传回的标签名头列设置是否显示
			StringField col7 = new StringField(grid, headOut.getString("tag1_"), "tag1_", headOut.hasValue("tag1_") ? 4 : 0);
			// For example, if the head row has a `tag1_` label but no `tag2_` label, the `tag1_`
			// column takes that label as its title with width 4, while `tag2_` gets width 0.
			StringField col8 = new StringField(grid, headOut.getString("tag2_"), "tag2_", headOut.hasValue("tag2_") ? 4 : 0);
			StringField col9 = new StringField(grid, headOut.getString("tag3_"), "tag3_", headOut.hasValue("tag3_") ? 4 : 0);
			StringField col4 = new StringField(grid, "备注", "remark_", 8);

			// The first operation column links each row to `modify`, passing only its `code_` as
			// the key.
			OperaField col5 = new OperaField(grid);
			col5.setField("fdDelete").setValue("内容");
			col5.setShortName("");
			col5.createUrl((record, url) -> {
				url.setSite("FrmReceiveDispatch.modify");
				url.putParam("code_", record.getString("code_"));
			});

			// The delete link also carries only `code_`, which is all that `delete` reads from the
			// request.
			OperaField col6 = new OperaField(grid);
			col6.setField("fdDelete").setValue("删除");
			col6.setShortName("");
			col6.createUrl((record, url) -> {
				url.setSite("FrmReceiveDispatch.delete");
				url.putParam("code_", record.getString("code_"));
			});

			UIFooter footer = jspPage.getFooter();
			footer.addButton("增加", "FrmReceiveDispatch.append");

			// The explicit line layout and the no-data placeholder are added only for phone
			// clients; other clients get neither.
			if (this.getClient().isPhone()) {
				if (dataOut.eof()) {
					new UINoData(jspPage.getContent());
				}
				grid.addLine().addItem(it, col1);
				grid.addLine().addItem(col2, col3).setTable(true);
				grid.addLine().addItem(col7, col8).setTable(true);
				grid.addLine().addItem(col9).setTable(true);
				grid.addLine().addItem(col4).setTable(true);
			}
			// Shows a message left by a previous `append`, `modify` or `delete`, then blanks it so
			// a page refresh does not show it again.
			String msg = buff.getString("msg");
			if (!"".equals(msg)) {
				jspPage.setMessage(msg);
				buff.setValue("msg", "");
			}
		}
		return jspPage;
	}

	/**
	 * Works in two phases. Without a non-empty `opera` parameter it only renders the empty form,
	 * whose footer button calls `submitForm` with 'add'. With `opera` present it calls the append
	 * service: on success it stores a message and redirects to the list, and on failure it
	 * redisplays the form with the service message.
	 */
	public IPage append() throws Exception {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.setPageTitle("增加");
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmReceiveDispatch")) {
			
			// Tag labels here come from the enabled-field definitions for `receive_dispatch`, not
			// from the search service used by `execute` and `modify`, and this call has no
			// `isFail` branch.
			DataRow headOut = AdminServices.SvrSalaryFuncColDefine.getEnableFields
					.callLocal(this, DataRow.of("TCode_", "receive_dispatch")).getHeadOutElseThrow();
			
			UIFormVertical search = new UIFormVertical(jspPage.getContent());
			search.setAction("FrmReceiveDispatch.append");
			search.setId("FrmReceiveDispatch");

			// No `code_` field is offered when adding; only `modify` shows the code, and there it
			// is read-only.
			new StringField(search, "收发类别名称", "name_");
			OptionField ofObjType = new OptionField(search, "收发类别", "type_");
			ofObjType.put("0", "收");
			ofObjType.put("1", "发");
			new StringField(search, headOut.getString("tag1_"), "tag1_")
				.setHidden(!headOut.hasValue("tag1_"));
			new StringField(search, headOut.getString("tag2_"), "tag2_")
				.setHidden(!headOut.hasValue("tag2_"));
			new StringField(search, headOut.getString("tag3_"), "tag3_")
				.setHidden(!headOut.hasValue("tag3_"));
			new StringField(search, "备注", "remark_");

			// Fields are read from the request before the `opera` check, so the row sent to the
			// service holds what was posted.
			search.readAll();

			UIFooter footer = jspPage.getFooter();
			footer.addButton("增加", String.format("javascript:submitForm('%s', 'add')", search.getId()));
			String submit = getRequest().getParameter("opera");
			if (submit == null || "".equals(submit)) {
				return jspPage;
			}

			ServiceSign svr = FinanceServices.SvrReceiveDispatch.append.callLocal(header, search.current());
			if (svr.isFail()) {
				jspPage.setMessage(svr.dataOut().message());
				return jspPage;
			}

			buff.setValue("msg", "添加成功！");
			return new RedirectPage(this, "FrmReceiveDispatch");
		}
	}

	/**
	 * Deletes by the `code_` request parameter and always redirects to the list. Success or
	 * failure is reported only through the buffered `msg` that `execute` shows.
	 */
	public IPage delete() throws TBNotSupportException {
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmReceiveDispatch")) {
			String code = getRequest().getParameter("code_");

			ServiceSign svr = FinanceServices.SvrReceiveDispatch.delete.callLocal(this, DataRow.of("code_", code));
			if (svr.isFail()) {
				buff.setValue("msg", svr.message());
			} else {
				buff.setValue("msg", "删除成功！");
			}

			return new RedirectPage(this, "FrmReceiveDispatch");
		}
	}

	/**
	 * Loads one record by calling the search service with only `code_`, then binds the form to
	 * that row. After that it follows the same render-then-submit pattern as `append`. Tag labels
	 * here come from that search result's head row.
	 */
	public IPage modify() throws Exception {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.setPageTitle("修改");
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmReceiveDispatch")) {
			UIFormVertical search = new UIFormVertical(jspPage.getContent());
			search.setAction("FrmReceiveDispatch.modify");
			search.setId("FrmReceiveDispatch");

			String code = getRequest().getParameter("code_");
			// An empty `code_` stops the method before any service call.
			if (Utils.isEmpty(code)) {
				jspPage.setMessage("收发编码不允许为空！");
				return jspPage;
			}
			ServiceSign svr = FinanceServices.SvrReceiveDispatch.search.callLocal(this, DataRow.of("code_", code));
			if (svr.isFail()) {
				jspPage.setMessage(svr.dataOut().message());
				return jspPage;
			}

			DataSet dataOut = svr.dataOut();
			DataRow headOut = dataOut.head();

			// The form is bound to the loaded row before any field is created, so the first render
			// shows the stored values and `code_` is displayed from it.
			search.setRecord(dataOut.current());
			StringField codeField = new StringField(search, "收发类别编码", "code_");
			// `code_` is the record key sent back to the modify service, so it is shown but not
			// editable.
			codeField.setReadonly(true);
			new StringField(search, "收发类别名称", "name_");
			OptionField ofObjType = new OptionField(search, "收发类别", "type_");
			ofObjType.put("0", "收");
			ofObjType.put("1", "发");
			new StringField(search, headOut.getString("tag1_"), "tag1_")
				.setHidden(!headOut.hasValue("tag1_"));
			new StringField(search, headOut.getString("tag2_"), "tag2_")
				.setHidden(!headOut.hasValue("tag2_"));
			new StringField(search, headOut.getString("tag3_"), "tag3_")
				.setHidden(!headOut.hasValue("tag3_"));
			new StringField(search, "备注", "remark_");

			search.readAll();

			UIFooter footer = jspPage.getFooter();
			footer.addButton("保存", String.format("javascript:submitForm('%s', 'add')", search.getId()));
			String submit = getRequest().getParameter("opera");
			if (submit == null || "".equals(submit)) {
				return jspPage;
			}

			ServiceSign modifySvr = FinanceServices.SvrReceiveDispatch.modify.callLocal(header, search.current());
			if (modifySvr.isFail()) {
				jspPage.setMessage(modifySvr.dataOut().message());
				return jspPage;
			}

			buff.setValue("msg", "修改成功！");
			return new RedirectPage(this, "FrmReceiveDispatch");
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

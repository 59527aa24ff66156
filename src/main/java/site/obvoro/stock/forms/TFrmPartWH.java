/*
 * Fetches storage location codes from the `TAppPartStock.GetDfPartCWList` service and returns
 * their `CWCode_` values as a list.
 */
package site.obvoro.stock.forms;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.core.WorkingException;

public class TFrmPartWH {

	// 获取仓位列表
	public static List<String> getItems(AbstractForm owner) throws WorkingException {
		LocalService svr = new LocalService(owner);
		svr.setService("TAppPartStock.GetDfPartCWList");
		// A failed service call throws with the service message instead of returning an empty
		// list.
		if (!svr.exec()) {
			throw new WorkingException(svr.message());
		}
		
		List<String> stocks = new ArrayList<>();
		// Walks `dataOut` until `eof` with `next`, keeping service order; an empty result gives an
		// empty list.
		while (!svr.dataOut().eof()) {
			stocks.add(svr.dataOut().getString("CWCode_"));
			svr.dataOut().next();
		}
		return stocks;
	}
}

// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.vcl.UIUrl;

/** Sets the link of a cell for the data set's current record; a link left without a site is not made. */
public interface BuildUrl {

    void buildUrl(DataSet dataSet, UIUrl url);

}

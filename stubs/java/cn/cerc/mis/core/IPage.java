// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import java.io.IOException;

/** What a form handler returns: it writes itself to the form's response. */
public interface IPage {

    String execute() throws IOException;

}

package site.obvoro.common.ui;

import cn.cerc.mis.core.AbstractForm;

/** The base of the program's screens. */
public abstract class CustomForm extends AbstractForm {

}

package site.obvoro.common.core.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.DataValidateException;

/** Errors gathered one by one; checkErrors() throws them as one message when there are any. */
public class ErrorListException extends DataValidateException {
    private static final long serialVersionUID = 1L;
    private final List<String> errors = new ArrayList<>();

    public ErrorListException() {
        super("");
    }

    public void add(String error) {
        errors.add(error);
    }

    @Override
    public String getMessage() {
        return String.join("\n", errors);
    }

    public void checkErrors() throws ErrorListException {
        if (!errors.isEmpty())
            throw this;
    }

}

package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/** The warehouse a corp uses when none is chosen. */
@Component
public class DefaultCWCode extends CorpOption {

    @Override
    public String getTitle() {
        return "默认仓别";
    }

}

package site.obvoro.common.core.entity;

import lombok.Getter;
import lombok.Setter;

/** An Excel file imported through ImportExcelPage: its name and the screen it was imported into. */
@Getter
@Setter
public class ImportFileEntity {
    private String FileName_;
    private String MenuCode_;
}

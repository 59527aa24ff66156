package site.obvoro.common.core;

/** The names of the dialogs that fill an input (see openDialog in js/common.js). */
public final class DialogConfig {

    private DialogConfig() {
    }

    /** Picks a warehouse (仓别). */
    public static String showPartStockDialog() {
        return "showPartStockDialog";
    }

    /** Picks a storage region (储位). */
    public static String showStorageRegionDialog() {
        return "showStorageRegionDialog";
    }

    /** Picks a product class (商品类别). */
    public static String showProductClassDialog() {
        return "showProductClassDialog";
    }

    /** Picks a supplier. */
    public static String showSupDialog() {
        return "showSupDialog";
    }

    /** Picks a salesman (业务人员). */
    public static String showsalesmanDialog() {
        return "showsalesmanDialog";
    }

    /** Picks a brand. */
    public static String showBrandDialog() {
        return "showBrandDialog";
    }

    /** Picks a department. */
    public static String showDepartmentDialog() {
        return "showDepartmentDialog";
    }

    /** Picks a user. */
    public static String showUserDialog() {
        return "showUserDialog";
    }

    /** Picks a customer. */
    public static String showCusDialog() {
        return "showCusDialog";
    }

    /** Picks a day. */
    public static String showDateDialog() {
        return "showDateDialog";
    }

    /** Picks a year and month. */
    public static String showYMDialog() {
        return "showYMDialog";
    }

    /** Picks a product. */
    public static String showProductDialog() {
        return "showProductDialog";
    }

}

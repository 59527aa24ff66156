// 库别权限设置 (trCheck, the click on a row that ticks it, is in js/common.js).

// Posts the ticked rows to TFrmWHAccess.save; action is 'append' (授权) or 'delete' (取消授权).
function save(action) {
    var form = document.getElementById("form");
    form.elements["append"].value = action === "append" ? "true" : "";
    form.elements["delete"].value = action === "delete" ? "true" : "";
    form.action = "TFrmWHAccess.save";
    form.submit();
}

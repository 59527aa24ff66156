// 库别权限设置: a click on a row ticks or unticks its checkboxes.
function trCheck() {
    document.querySelectorAll("table.dbgrid tr").forEach(function (tr) {
        tr.addEventListener("click", function (event) {
            if (event.target.tagName === "INPUT" || event.target.tagName === "A")
                return;
            tr.querySelectorAll("input[name='chk']").forEach(function (box) {
                box.checked = !box.checked;
            });
        });
    });
}

// Posts the ticked rows to TFrmWHAccess.save; action is 'append' (授权) or 'delete' (取消授权).
function save(action) {
    var form = document.getElementById("form");
    form.elements["append"].value = action === "append" ? "true" : "";
    form.elements["delete"].value = action === "delete" ? "true" : "";
    form.action = "TFrmWHAccess.save";
    form.submit();
}

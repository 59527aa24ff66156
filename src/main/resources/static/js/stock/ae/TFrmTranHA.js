// 快速调整库存: the counted stock of the products of a warehouse, saved with the reason.

// 盈亏数量 = 实际库存 - 账面库存, whichever of the two is typed.
function onGridEdit() {
    var input = window.event.target;
    var tr = input.closest("tr");
    var get = function (name) {
        return parseFloat(tr.querySelector("input[name='" + name + "']").value) || 0;
    };
    var put = function (name, number) {
        tr.querySelector("input[name='" + name + "']").value = Math.round(number * 10000) / 10000;
    };
    if (input.name === "diff")
        put("CurWHStock_", get("OldStock_") + get("diff"));
    else
        put("diff", get("CurWHStock_") - get("OldStock_"));
}

// The same on phones, where each value stands in an element with its field as role.
function onGridEdit_phone(input) {
    var box = input.closest("td");
    var get = function (name) {
        var item = box.querySelector("[role='" + name + "']");
        return parseFloat(item.value !== undefined ? item.value : item.textContent) || 0;
    };
    if (input.name === "diff")
        box.querySelector("[role='CurWHStock_']").value = get("OldStock_") + get("diff");
    else
        box.querySelector("[role='diff']").value = get("CurWHStock_") - get("OldStock_");
}

// 保存: the changed lines go to saveInfo with the warehouse searched and the reason typed.
function isEmptyCheck() {
    var remark = document.getElementById("edtRemark").value;
    if (!remark) {
        document.getElementById("message").textContent = "请输入盘点原因！";
        return;
    }
    var body = [];
    document.querySelectorAll("table.dbgrid tr").forEach(function (tr) {
        var stock = tr.querySelector("input[name='CurWHStock_']");
        if (stock && stock.value !== stock.defaultValue)
            body.push({ Code_: tr.querySelector("input[name='Code_']").value, CurWHStock_: stock.value });
    });
    var params = new URLSearchParams({
        data: JSON.stringify({ body: body }), cwCode: document.getElementById("CWCode_").value, remark: remark
    });
    fetch("TFrmTranHA.saveInfo", { method: "POST", body: params }).then(function (response) {
        return response.json();
    }).then(function (answer) {
        document.getElementById("message").textContent = answer.message;
    });
}

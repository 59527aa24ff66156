// 商品拆装单: the page of a document (modify) and the lot scan page (searchLotNoDetail).

// A document that is not a draft (status 0) is shown only: its head cannot be typed in.
function page_main(status) {
    if (status != 0)
        document.querySelectorAll("#form1 input").forEach(function (input) {
            input.readOnly = true;
        });
}

// A line's 金额 is its 数量 times its 单价; the totals of the lines going out and coming in follow.
function onGridEdit() {
    var tr = window.event && window.event.target ? window.event.target.closest("tr") : null;
    var value = function (row, name) {
        var input = row.querySelector("input[name='" + name + "']");
        return input ? parseFloat(input.value) || 0 : 0;
    };
    if (tr) {
        var amount = tr.querySelector("input[name='OriAmount_']");
        if (amount) {
            amount.value = Math.round(value(tr, "Num_") * value(tr, "OriUP_") * 10000) / 10000;
            if (amount.previousSibling && amount.previousSibling.nodeType === Node.TEXT_NODE)
                amount.previousSibling.textContent = amount.value;
        }
    }
    var totals = { OutNum: 0, OutAmount: 0, InNum: 0, InAmount: 0 };
    document.querySelectorAll("table.dbgrid tr").forEach(function (row) {
        var type = row.querySelector("input[name='Type_']");
        if (!type)
            return;
        var side = type.value === "true" || type.value === "1" ? "In" : "Out";
        totals[side + "Num"] += value(row, "Num_");
        totals[side + "Amount"] += value(row, "Num_") * value(row, "OriUP_");
    });
    Object.keys(totals).forEach(function (id) {
        var item = document.getElementById(id);
        if (item)
            item.textContent = Math.round(totals[id] * 10000) / 10000;
    });
}

// 导入: asks for the product the ticked lots make (实际产品) before they are imported.
function selectRealityPartCode() {
    document.getElementById("selectRealityPartCode").style.display = "";
}

function realitySubmit() {
    var form = document.getElementById("form2");
    form.querySelector("input[name='realityPartCode']").value = document.getElementById("newRealityPartCode").value;
    form.submit();
}

// On phones the 拆装数量 of a lot is typed in: it goes into the value its checkbox posts
// (PartCode`ALNum`RemainNum`LotNo).
function appendALBody_phone(input) {
    var data = JSON.parse(input.dataset.num_);
    var box = input.closest("tr").querySelector("input[name='checkBoxName']");
    if (box)
        box.value = [data.partCode, input.value, data.num, data.lotNo].join("`");
}

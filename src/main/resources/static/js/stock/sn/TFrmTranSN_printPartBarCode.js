// 打印条码: the number of labels of each product, with a share (%) and a least number kept spare.

function rowValue(tr, name) {
    var input = tr.querySelector("input[name='" + name + "']");
    return input ? parseFloat(input.value) || 0 : 0;
}

function spare(num, ratio, min) {
    return Math.max(Math.ceil(num * ratio / 100), min);
}

function recount(field, base, ratioId, minId, totalId) {
    var ratio = parseFloat(document.getElementById(ratioId).value) || 0;
    var min = parseFloat(document.getElementById(minId).value) || 0;
    var total = 0;
    document.querySelectorAll("table.dbgrid tr").forEach(function (tr) {
        var input = tr.querySelector("input[name='" + field + "']");
        if (!input)
            return;
        var num = Math.ceil(base(tr));
        input.value = num + spare(num, ratio, min);
        total += parseFloat(input.value);
    });
    document.getElementById(totalId).textContent = total;
}

// Inner labels: one a piece.
function changeNum() {
    recount("IdCodeNum_", function (tr) {
        return rowValue(tr, "Num_");
    }, "boxRadio", "boxMin", "totalNum");
}

// Outer labels: one a box.
function changeBoxNum() {
    recount("BoxCodeNum_", function (tr) {
        var boxNum = rowValue(tr, "BoxNum_");
        return boxNum ? rowValue(tr, "Num_") / boxNum : 0;
    }, "outRadio", "outMin", "totalBoxCodeNum");
}

// Ticks or unticks every checkbox of that name.
function selectItems(name) {
    var boxes = document.getElementsByName(name);
    var all = Array.prototype.every.call(boxes, function (box) {
        return box.checked;
    });
    boxes.forEach(function (box) {
        box.checked = !all;
    });
}

// Sends the ticked products and their numbers of labels (code`num,...) to the print.
function printF(service, exportKey) {
    var type = document.querySelector("input[name='barcode']:checked").value;
    var field = type === "idCode" ? "IdCodeNum_" : "BoxCodeNum_";
    var codes = [], items = [];
    document.querySelectorAll("input[name='checkBoxName']:checked").forEach(function (box) {
        var tr = box.closest("tr");
        codes.push(box.value);
        items.push(box.value + "`" + rowValue(tr, field));
    });
    if (codes.length === 0) {
        alert("请选择要打印的商品！");
        return;
    }
    document.getElementById("type").value = type;
    document.getElementById("code").value = codes.join(",");
    document.getElementById("codeAndNum").value = items.join(",");
    document.getElementById("service").value = service;
    document.getElementById("exportKey").value = exportKey;
    document.getElementById("form2").submit();
}

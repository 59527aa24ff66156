// The grid of a document's lines where lot numbers (批号) are entered.

// A loss line (negative 数量) takes its lot by 选择批号, so its 录入批号 is not typed in.
function page_init_lotNo() {
    document.querySelectorAll("table.dbgrid tr").forEach(function (tr) {
        var num = tr.querySelector("input[name='Num_']");
        var lotNo = tr.querySelector("input[name='LotNo_']");
        if (num && lotNo && parseFloat(num.value) < 0)
            lotNo.readOnly = true;
    });
}

// Asks for the lot number of the loss line of that part and puts it in the line's 录入批号.
function selectLotNo(partCode, isIn, num, tbNo, tbDate, cwCode) {
    var rows = document.querySelectorAll("table.dbgrid tr");
    for (var i = 0; i < rows.length; i++) {
        var code = rows[i].querySelector("input[name='PartCode_']");
        var lotNo = rows[i].querySelector("input[name='LotNo_']");
        if (code && lotNo && code.value === partCode && lotNo.readOnly) {
            var value = window.prompt("批号（" + partCode + "，数量 " + num + "）", lotNo.value);
            if (value !== null)
                lotNo.value = value;
            return;
        }
    }
}

// 商品拆装单: a line going out takes its lot by 选择批号, so its 录入批号 is not typed in.
function page_init_lotNoAL() {
    document.querySelectorAll("table.dbgrid tr").forEach(function (tr) {
        var type = tr.querySelector("input[name='Type_']");
        var lotNo = tr.querySelector("input[name='LotNo_']");
        if (type && lotNo && type.value !== "true" && type.value !== "1")
            lotNo.readOnly = true;
    });
}

// The box lines (分箱数据) changed are saved to url a moment after each change.
function initAutoSave(url) {
    var timer;
    document.addEventListener("change", function (event) {
        if (!event.target.closest("table.dbgrid"))
            return;
        clearTimeout(timer);
        timer = setTimeout(function () {
            updateData(url);
        }, 1000);
    });
}

// The cause typed (#causeRemark) goes with the labels printed (form2's cause).
function causeRemark() {
    var form = document.getElementById("form2");
    form.querySelector("input[name='cause']").value = document.getElementById("causeRemark").value;
    document.getElementById("causeRemarkHtml").style.display = "none";
}

// 其它入库单: the page of a document (modify).

// A document that is not a draft (status 0) is shown only: its head cannot be typed in.
function page_main(status) {
    if (status != 0)
        document.querySelectorAll("#search input").forEach(function (input) {
            input.readOnly = true;
        });
}

// A line's 金额 is its 数量 times its 单价; the totals follow.
function onGridEdit() {
    var tr = window.event && window.event.target ? window.event.target.closest("tr") : null;
    if (tr) {
        var value = function (name) {
            var input = tr.querySelector("input[name='" + name + "']");
            return input ? parseFloat(input.value) || 0 : 0;
        };
        var amount = tr.querySelector("input[name='OriAmount_']");
        if (amount) {
            amount.value = Math.round(value("Num_") * value("OriUP_") * 10000) / 10000;
            if (amount.previousSibling)
                amount.previousSibling.textContent = amount.value;
        }
    }
    var totals = { totalNum: "Num_", totalAmount: "OriAmount_" };
    Object.keys(totals).forEach(function (id) {
        var item = document.querySelector("#" + id + " strong");
        if (!item)
            return;
        var sum = 0;
        document.querySelectorAll("table.dbgrid input[name='" + totals[id] + "']").forEach(function (input) {
            sum += parseFloat(input.value) || 0;
        });
        item.textContent = Math.round(sum * 10000) / 10000;
    });
}

// 杂项领料单: the page of a requisition (modify).

// A requisition that is not a draft (status 0) is shown only: its head cannot be typed in.
function page_main(status) {
    if (status != 0)
        document.querySelectorAll("#search input").forEach(function (input) {
            input.readOnly = true;
        });
}

// The total of the lines' 数量 (#totalNum) follows the quantities typed.
function onGridEdit() {
    var item = document.querySelector("#totalNum strong");
    if (!item)
        return;
    var sum = 0;
    document.querySelectorAll("table.dbgrid input[name='Num_']").forEach(function (input) {
        sum += parseFloat(input.value) || 0;
    });
    item.textContent = Math.round(sum * 10000) / 10000;
}

// 修改库存盘点单单身: one line of a stock count document.

// A line of a document that is not a draft (status 0) is shown only.
function page_main(status) {
    if (status != 0)
        document.querySelectorAll("#form1 input").forEach(function (input) {
            input.readOnly = true;
        });
}

function lineValue(name) {
    var input = document.querySelector("#form1 input[name='" + name + "']");
    return input ? parseFloat(input.value) || 0 : 0;
}

function setLineValue(name, number) {
    var input = document.querySelector("#form1 input[name='" + name + "']");
    if (input)
        input.value = Math.round(number * 10000) / 10000;
}

// 盈亏数量 = 实际库存 - 账面库存; 成本金额 = 盈亏数量 × 成本单价.
function NewStock_oninput() {
    setLineValue("Num_", lineValue("NewStock_") - lineValue("CurStock_"));
    OriUP_oninput();
}

function OriUP_oninput() {
    setLineValue("OriAmount_", lineValue("Num_") * lineValue("OriUP_"));
}

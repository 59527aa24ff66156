// 商品拆装单单身: one line of an assembly document.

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

// 金额 = 数量 × 单价.
function Num_oninput() {
    var input = document.querySelector("#form1 input[name='OriAmount_']");
    if (input)
        input.value = Math.round(lineValue("Num_") * lineValue("OriUP_") * 10000) / 10000;
}

function OriUP_oninput() {
    Num_oninput();
}

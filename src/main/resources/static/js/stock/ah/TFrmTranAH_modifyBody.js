// 修改库别调拨单单身: one line of a transfer; Application.Rate1_ is its package size.
var Application = {};

// A line of a document that is not a draft (status 0) is shown only.
function page_main(status) {
    if (status != 0)
        document.querySelectorAll("#form1 input").forEach(function (input) {
            input.readOnly = true;
        });
}

// 调入件数 = 调入数量 / 包装量.
function Num_oninput() {
    var num = parseFloat(document.querySelector("#form1 input[name='Num_']").value) || 0;
    var num1 = document.querySelector("#form1 input[name='Num1_']");
    if (num1)
        num1.value = Math.round(num / (parseFloat(Application.Rate1_) || 1) * 10000) / 10000;
}

// 库存盘点单: the page of a document (modify) and of the stock check report (stockCheckReport).

// A document that is not a draft (status 0) is shown only: its head cannot be typed in.
function page_main(status) {
    if (status != 0)
        document.querySelectorAll("#form1 input").forEach(function (input) {
            input.readOnly = true;
        });
}

// A line's 盈亏数量 is its 实际库存 less its 账面库存, and its 成本金额 that times its 成本单价; the
// totals follow.
function onGridEdit() {
    var tr = window.event && window.event.target ? window.event.target.closest("tr") : null;
    if (tr) {
        var value = function (name) {
            var input = tr.querySelector("input[name='" + name + "']");
            return input ? parseFloat(input.value) || 0 : 0;
        };
        var set = function (name, number) {
            var input = tr.querySelector("input[name='" + name + "']");
            if (input)
                input.value = Math.round(number * 10000) / 10000;
        };
        if (tr.querySelector("input[name='NewStock_']")) {
            set("Num_", value("NewStock_") - value("CurStock_"));
            set("OriAmount_", value("Num_") * value("OriUP_"));
        }
        if (tr.querySelector("input[name='rea_stock_']"))
            set("num_", value("rea_stock_") - value("cur_stock_"));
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

// Agrees to the sign-off of the document with the remark typed (#checkRemark), posted to url.
function submitCheck(url) {
    var form = document.getElementById("flowForm");
    form.action = url;
    form.querySelector("input[name='isAgree']").value = "1";
    form.querySelector("input[name='flowRemark']").value = document.getElementById("checkRemark").value;
    form.submit();
}

// Opens the sign-off record of the document.
function showFlowRecord(tbNo) {
    var form = location.pathname.split("/").pop().split(".")[0];
    window.open(form + ".showFlowRecord?TBNo=" + encodeURIComponent(tbNo));
}

function showMsg(text) {
    document.getElementById("message").textContent = text;
}

// 增加: the inputs of a new report line (#reportList), posted to appendReport by reportSubmit.
function reportList() {
    document.getElementById("reportList").style.display = "";
}

function reportSubmit() {
    location.href = "TFrmTranAE.appendReport?" + new URLSearchParams({
        TBDate_: document.getElementById("newTBDate").value,
        CWCode_: document.getElementById("newCWCode").value,
        PartCode_: document.getElementById("newPartCode").value
    });
}

// 生成盘点单: the department (#deptList) of the documents made of the ticked lines.
function deptList() {
    document.getElementById("deptList").style.display = "";
}

function deptSubmit() {
    var form = document.getElementById("form2");
    form.querySelector("input[name='DeptCode']").value = document.getElementById("newDeptCode").value;
    form.submit();
}

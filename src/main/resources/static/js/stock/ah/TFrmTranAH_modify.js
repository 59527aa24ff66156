// 库别调拨单: the page of a document (modify), of its logistics (selectLogistics) and of the arrivals.

// A document that is not a draft (status 0) is shown only: its head cannot be typed in.
function page_main(status) {
    if (status != 0)
        document.querySelectorAll("#form1 input").forEach(function (input) {
            input.readOnly = true;
        });
}

// Names the document's status beside its number.
function initStatusImg(status) {
    var names = { "-1": "作废", "0": "草稿", "1": "生效", "2": "签核中" };
    var input = document.getElementById("TBNo_");
    if (input && names[status] && !document.getElementById("statusName")) {
        var span = document.createElement("span");
        span.id = "statusName";
        span.textContent = " " + names[status];
        input.after(span);
    }
}

function rowValue(tr, name) {
    var input = tr.querySelector("input[name='" + name + "']");
    return input ? parseFloat(input.value) || 0 : 0;
}

// A line's 调入件数 is its 调入数量 over its 包装量 (and the other way round when the pieces were
// typed), and the 调入数量 total follows.
function onGridEdit() {
    var target = window.event && window.event.target;
    var tr = target ? target.closest("tr") : null;
    if (tr) {
        var rate = rowValue(tr, "Rate1_") || 1;
        var num = tr.querySelector("input[name='Num_']");
        var num1 = tr.querySelector("input[name='Num1_']");
        if (target.name === "Num1_" && num)
            num.value = Math.round(rowValue(tr, "Num1_") * rate * 10000) / 10000;
        else if (num1)
            num1.value = Math.round(rowValue(tr, "Num_") / rate * 10000) / 10000;
    }
    var total = document.querySelector("#totalNum");
    if (total) {
        var sum = 0;
        document.querySelectorAll("table.dbgrid input[name='Num_']").forEach(function (input) {
            sum += parseFloat(input.value) || 0;
        });
        total.textContent = Math.round(sum * 10000) / 10000;
    }
}

// On phones a line's inputs carry their field in role; the quantity and pieces follow each other.
function onGridEdit_phone(input) {
    var box = input.closest("tr") || input.parentNode;
    var other = box.querySelector("input[role='" + (input.getAttribute("role") === "Num_" ? "Num1_" : "Num_") + "']");
    var data = JSON.parse(box.querySelector("input[role='Num_']").dataset.num_ || "{}");
    var rate = parseFloat(data.Rate1_) || 1;
    var value = parseFloat(input.value) || 0;
    if (other)
        other.value = Math.round((input.getAttribute("role") === "Num_" ? value / rate : value * rate) * 10000) / 10000;
}

// Asks for the source warehouse of a line.
function selectCWCode(input) {
    var value = window.prompt("调出仓别", input.value);
    if (value !== null) {
        input.value = value;
        input.dispatchEvent(new Event("change", { bubbles: true }));
    }
}

// Saving the rows of a grid from a page that edits a record and its rows.

// Posts data = {"head": the values of the button's form, "body": a row for each grid row holding
// inputs} to url, and shows the answer ({"result","message"}) in the page's message. The lines
// trN_0, trN_1 ... of one record (its expanded lines) make one row.
function saveTran(url, button) {
    var head = {};
    Array.prototype.forEach.call(button.form.elements, function (input) {
        if (input.name && input.tagName !== "BUTTON")
            head[input.name] = input.type === "checkbox" ? (input.checked ? "1" : "") : input.value;
    });
    var body = [];
    var rows = {};
    document.querySelectorAll("table.dbgrid tr").forEach(function (tr, index) {
        var match = /^(tr\d+)_\d+$/.exec(tr.id);
        var key = match ? match[1] : "line" + index;
        var row = rows[key] || {};
        var filled = false;
        tr.querySelectorAll("input[name], select[name]").forEach(function (input) {
            row[input.name] = input.type === "checkbox" ? (input.checked ? "1" : "") : input.value;
            filled = true;
        });
        if (filled && !rows[key]) {
            rows[key] = row;
            body.push(row);
        }
    });
    var params = new URLSearchParams({ data: JSON.stringify({ head: head, body: body }) });
    fetch(url, { method: "POST", body: params }).then(function (response) {
        return response.json();
    }).then(function (answer) {
        document.getElementById("message").textContent = answer.message;
    });
}

// Saves by the page's save button (the one calling saveTran) every `second` seconds after a
// change; 0 or less: never.
function initTran(second) {
    var seconds = parseInt(second, 10);
    var button = document.querySelector("[onclick^='saveTran(']");
    if (!(seconds > 0) || !button)
        return;
    var changed = false;
    document.addEventListener("change", function () {
        changed = true;
    });
    setInterval(function () {
        if (changed) {
            changed = false;
            button.click();
        }
    }, seconds * 1000);
}

// The status buttons (生效, 撤销) post the document's form; the page says it is at work meanwhile.
function updateStatus() {
    document.getElementById("message").textContent = "正在处理，请稍候...";
}

// 作废: once the user agrees, the button's form is posted with the button's value.
function cancelAlter(button) {
    if (!window.confirm("确定要作废此单据吗？"))
        return;
    var input = document.createElement("input");
    input.type = "hidden";
    input.name = button.name;
    input.value = button.value;
    button.form.appendChild(input);
    updateStatus();
    button.form.submit();
}

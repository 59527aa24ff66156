// Saving the rows of a grid from a page that edits a record and its rows.

// Posts data = {"head": the values of the button's form, "body": a row for each grid record holding
// inputs (its further rows' inputs included)} to url, and shows the answer ({"result","message"}) in the page's message.
function saveTran(url, button) {
    var head = {};
    Array.prototype.forEach.call(button.form.elements, function (input) {
        if (input.name && input.tagName !== "BUTTON")
            head[input.name] = input.type === "checkbox" ? (input.checked ? "1" : "") : input.value;
    });
    var body = [];
    var records = {};
    document.querySelectorAll("table.dbgrid tr").forEach(function (tr) {
        // the further rows of a record (tr{record}_{line}) add their inputs to the record's row
        var record = /^tr(\d+)_\d+$/.exec(tr.id);
        var row = record && records[record[1]] ? records[record[1]] : {};
        var filled = false;
        tr.querySelectorAll("input[name], select[name]").forEach(function (input) {
            row[input.name] = input.type === "checkbox" ? (input.checked ? "1" : "") : input.value;
            filled = true;
        });
        if (filled && body.indexOf(row) < 0)
            body.push(row);
        if (record)
            records[record[1]] = row;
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

// 扫描及装箱 (TFrmPacking): the boxes of a picking list and the scanning of goods into a box.

// "{0}`{1}".format(a, b)
String.prototype.format = function () {
    var args = arguments;
    return this.replace(/\{(\d+)\}/g, function (text, i) {
        return args[i] === undefined ? text : args[i];
    });
};

// A row of a grid: its values by the names of its inputs, and its cells.
function GridRow(tr) {
    this.tr = tr.items ? tr.items[0] : tr;
}

GridRow.prototype.get = function (field) {
    var input = this.tr.querySelector("[name='" + field + "']");
    return input ? input.value : "";
};

GridRow.prototype.getCell = function (field) {
    var cell = this.tr.querySelector("td[data-field='" + field + "']");
    if (!cell) {
        var input = this.tr.querySelector("[name='" + field + "']");
        cell = input ? input.closest("td") : null;
    }
    return $(cell || document.createElement("td"));
};

// The boxes' page: the number of boxes to add takes the focus.
function initSite() {
    var input = document.querySelector("input[name='Num_']");
    if (input)
        input.select();
}

// The scanning page: the bar code input takes the focus.
function page_main() {
    var input = document.getElementById("barcode");
    if (input)
        input.focus();
}

// The scanning form (selector) keeps the focus on its bar code after each scan.
function asyncSacn(selector) {
    var form = document.querySelector(selector);
    if (!form)
        return;
    form.addEventListener("submit", function () {
        sessionStorage.setItem("scanNum", form.querySelector("input[name='num']").value);
    });
}

// Writes the scanning form under the box: a quantity (negative takes goods out) and a bar code,
// posted to TFrmPacking.scanGoods.
function loadBottom(num, scanSite, barcode) {
    var footer = document.querySelector("footer");
    var form = document.createElement("form");
    form.method = "post";
    form.action = "TFrmPacking.scanGoods";
    form.innerHTML = "备货区域：" + scanSite
        + " 数量：<input name='num' id='num' style='width:4em'/>"
        + " 条码：<input name='barcode' id='barcode' autocomplete='off'/>"
        + " <button type='submit'>扫描</button>";
    footer.insertBefore(form, footer.firstChild);
    document.getElementById("num").value = num || 1;
    document.getElementById("barcode").focus();
}

// Changes the quantity of a product in the box.
function updateNum(num, partCode) {
    var newNum = prompt("修改数量", num);
    if (newNum === null)
        return;
    location.href = "TFrmPacking.updateNum?partCode=" + encodeURIComponent(partCode) + "&oldNum=" + num
        + "&newNum=" + encodeURIComponent(newNum);
}

// Shows the products of the picking list not packed in full.
function getNotScanProduct() {
    fetch("TFrmPacking.getNotScanProduct").then(function (response) {
        return response.json();
    }).then(function (answer) {
        var message = document.getElementById("message");
        if (!answer.result) {
            message.textContent = answer.message;
            return;
        }
        var html = "<table class='dbgrid' border='1'><tr><th>品名规格</th><th>出货数量</th><th>已扫数量</th><th>未扫数量</th></tr>";
        JSON.parse(answer.data).body.forEach(function (row) {
            if (row.NotNum_ > 0)
                html += "<tr><td>" + row.descSpec + "</td><td>" + row.BCNum_ + "</td><td>" + (row.SNNum_ || 0)
                    + "</td><td>" + row.NotNum_ + "</td></tr>";
        });
        message.innerHTML = html + "</table>";
    });
}

function beep(frequency) {
    try {
        var context = new AudioContext();
        var oscillator = context.createOscillator();
        oscillator.frequency.value = frequency;
        oscillator.connect(context.destination);
        oscillator.start();
        oscillator.stop(context.currentTime + 0.2);
    } catch (e) {
        // no sound where the browser has none
    }
}

function playWarnVoice() {
    beep(220);
}

function playSuccessVoice() {
    beep(880);
}

function showMsg(msg) {
    alert(msg);
}

// Saves the box like saveTran (js/modifyDocument-7.js), a checkbox only when ticked.
function saveTranNet(url, button) {
    var head = {};
    Array.prototype.forEach.call(button.form.elements, function (input) {
        if (!input.name || input.tagName === "BUTTON" || (input.type === "checkbox" && !input.checked))
            return;
        head[input.name] = input.type === "checkbox" ? "1" : input.value;
    });
    var body = [];
    document.querySelectorAll("table.dbgrid tr").forEach(function (tr) {
        var row = {};
        var filled = false;
        tr.querySelectorAll("input[name]").forEach(function (input) {
            row[input.name] = input.value;
            filled = true;
        });
        if (filled)
            body.push(row);
    });
    var params = new URLSearchParams({ data: JSON.stringify({ head: head, body: body }) });
    fetch(url, { method: "POST", body: params }).then(function (response) {
        return response.json();
    }).then(function (answer) {
        document.getElementById("message").textContent = answer.message;
    });
}

// On phones: the quantity typed goes into the row's checkbox (IDCode`quantity).
function updateIDCode_phone(input) {
    var data = JSON.parse(input.dataset.wait_num_);
    var box = input.closest("tr").querySelector("input[name='idCode']");
    box.value = data.IDCode_ + "`" + input.value;
}

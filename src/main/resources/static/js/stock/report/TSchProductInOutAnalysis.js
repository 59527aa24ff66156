// 进出库汇总: the search asks the service TAppStockInOut.getStockInOut for the totals of each product
// (or product and warehouse) and draws them in the page's view (div#page); a figure links to the
// documents behind it (TSchProductInOutAnalysis.detail), and 导出到XLS exports this search.

// Read by the pages that refresh themselves.
var Application = {};

// The kind of document (tb) that the detail lists for each column of movements.
var inOutColumns = [["入库", "Num_", "AB"], ["进货退回", "BGNum_", "BG"], ["出货", "OutNum_", "BC"], ["领料", "BANum_", "BA"],
    ["退货", "BackNum_", "AG"], ["报损", "BRNum_", "BR"], ["盈亏", "AENum_", "AE"], ["调拨", "AHNum_", "AH"], ["拆装", "ALNum_", "AL"]];

function page_main() {
    var form = document.getElementById("search");
    form.addEventListener("submit", function (event) {
        event.preventDefault();
        searchTotal(form);
    });
    document.getElementById("download").addEventListener("click", function (event) {
        if (this.getAttribute("href").indexOf("exportKey=") < 0) {
            event.preventDefault();
            document.getElementById("message").textContent = "请先查询，再导出！";
        }
    });
}

function formValue(form, name) {
    var input = form.elements[name];
    if (!input)
        return "";
    return input.type === "checkbox" ? (input.checked ? "true" : "") : input.value.trim();
}

function searchTotal(form) {
    var head = { TBDate_From: formValue(form, "dateFrom"), TBDate_To: formValue(form, "dateTo") };
    [["Brand_", "brand"], ["Desc_", "Desc_"], ["Spec_", "Spec_"], ["CWCode_", "CWCode"], ["Sort", "Sort"],
        ["OnlyTran", "OnlyTran"], ["isCWCode", "isCWCode"], ["SearchText_", "searchText"]].forEach(function (item) {
        if (formValue(form, item[1]))
            head[item[0]] = formValue(form, item[1]);
    });
    formValue(form, "partClass").split("->").slice(0, 3).forEach(function (item, index) {
        if (item)
            head["Class" + (index + 1) + "_"] = item;
    });
    document.getElementById("message").textContent = "正在查询，请稍候...";
    fetch("/services/TAppStockInOut.getStockInOut", {
        method: "POST",
        headers: { "Content-Type": "application/json" },
        body: JSON.stringify({ head: head })
    }).then(function (response) {
        return response.json();
    }).then(function (answer) {
        document.getElementById("message").textContent = answer.result ? "" : answer.message;
        if (answer.result)
            showTotal(head, answer);
    });
}

// The value as HTML text; numbers to four decimals at most.
function text(value) {
    if (typeof value === "number")
        value = Math.round(value * 10000) / 10000;
    var div = document.createElement("div");
    div.textContent = value === null || value === undefined ? "" : String(value);
    return div.innerHTML;
}

function showTotal(head, answer) {
    var html = "<table class=\"dbgrid\" border=\"1\"><tr><th>品名规格</th>" + (head.isCWCode ? "<th>仓别</th>" : "")
        + "<th>单位</th><th>期初库存</th>";
    inOutColumns.forEach(function (column) {
        html += "<th>" + column[0] + "</th>";
    });
    html += "<th>期末库存</th><th>期初金额</th><th>期末金额</th></tr>";
    answer.body.forEach(function (row) {
        var total = row.PartCode_ === "总计：";
        html += "<tr><td>" + (total ? text(row.PartCode_) : text(row.Desc_ + " " + row.Spec_)) + "</td>"
            + (head.isCWCode ? "<td>" + text(row.CWCode_) + "</td>" : "") + "<td>" + text(row.Unit_) + "</td>"
            + "<td>" + text(row.InitStock_) + "</td>";
        inOutColumns.forEach(function (column) {
            var value = row[column[1]];
            if (total || !value)
                html += "<td>" + text(value) + "</td>";
            else
                html += "<td><a href=\"TSchProductInOutAnalysis.detail?" + new URLSearchParams({ partCode: row.PartCode_,
                    dateFrom: head.TBDate_From, dateTo: head.TBDate_To, CWCode: head.isCWCode ? row.CWCode_ : (head.CWCode_ || ""),
                    tb: column[2] }) + "\">" + text(value) + "</a></td>";
        });
        html += "<td>" + text(row.Stock_) + "</td><td>" + text(row.InitAmount_) + "</td><td>" + text(row.EndAmount_) + "</td></tr>";
    });
    document.getElementById("page").innerHTML = html + "</table>";
    document.getElementById("download").href = "TSchProductInOutAnalysis.export?service=TAppStockInOut.getStockInOut&exportKey="
        + encodeURIComponent(answer.exportKey);
}

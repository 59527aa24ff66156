// 进出库查询: on a computer the search asks the service TAppStockInOut.Search for the lines and draws
// them in the page's view (div#page), with their totals and the export link; the document kinds are
// picked in the table of kinds (div#divTbType).

// The table of kinds: "all" ticks every kind, a group's box (its id is its name) ticks the kinds of
// its group; 确定 writes the ticked kinds into tbType.
function getTbTypeHTML() {
    var div = document.getElementById("divTbType");
    if (!div)
        return;
    var boxes = div.querySelectorAll("input[type='checkbox']");
    boxes.forEach(function (box) {
        box.addEventListener("change", function () {
            var selector = box.id === "all" ? "input" : box.id === box.name ? "input[name='" + box.name + "']" : null;
            if (selector)
                div.querySelectorAll(selector).forEach(function (item) {
                    item.checked = box.checked;
                });
        });
    });
    var ok = document.createElement("button");
    ok.type = "button";
    ok.textContent = "确定";
    ok.addEventListener("click", function () {
        var codes = [];
        boxes.forEach(function (box) {
            if (box.checked && box.id !== "all" && box.id !== box.name)
                codes.push(box.id);
        });
        document.getElementById("tbType").value = codes.join(",");
        div.style.display = "none";
    });
    div.appendChild(ok);
    var form = document.getElementById("search");
    if (form && document.getElementById("page"))
        form.addEventListener("submit", function (event) {
            event.preventDefault();
            searchInOut(form);
        });
}

// The dialog of the field tbType: shows the table of kinds with those of the field ticked.
window["selectTbTypeDialog.show"] = function (inputId) {
    var div = document.getElementById("divTbType");
    var codes = document.getElementById(inputId).value.split(",");
    div.querySelectorAll("input[type='checkbox']").forEach(function (box) {
        if (box.id !== "all" && box.id !== box.name)
            box.checked = codes.indexOf(box.id) >= 0;
    });
    div.style.display = "";
};

function fieldValue(form, name) {
    var input = form.elements[name];
    return input ? input.value.trim() : "";
}

function searchInOut(form) {
    var head = {
        Final_: fieldValue(form, "Final_"),
        TBDate_From: fieldValue(form, "TBDate_From"),
        TBDate_To: fieldValue(form, "TBDate_To"),
        MaxRecord_: fieldValue(form, "MaxRecord_") || 500
    };
    fieldValue(form, "tbType").split(",").forEach(function (tb) {
        if (tb)
            head["chk" + tb] = true;
    });
    ["SalesCode_", "CWCode_", "Brand_", "SearchText_", "Desc_", "Spec_", "SearchText2_", "Currency_"].forEach(function (name) {
        if (fieldValue(form, name))
            head[name] = fieldValue(form, name);
    });
    fieldValue(form, "partClass").split("->").slice(0, 3).forEach(function (item, index) {
        if (item)
            head["Class" + (index + 1) + "_"] = item;
    });
    document.getElementById("message").textContent = "正在查询，请稍候...";
    fetch("/services/TAppStockInOut.Search", {
        method: "POST",
        headers: { "Content-Type": "application/json" },
        body: JSON.stringify({ head: head })
    }).then(function (response) {
        return response.json();
    }).then(function (answer) {
        document.getElementById("message").textContent = answer.result ? "" : answer.message;
        if (answer.result)
            showInOut(answer);
    });
}

function escapeHtml(value) {
    var div = document.createElement("div");
    div.textContent = value === null || value === undefined ? "" : String(value);
    return div.innerHTML;
}

// Draws the lines, sums them into the totals, and points the export link at this search.
function showInOut(answer) {
    var columns = [["品名规格", function (row) { return escapeHtml(row.Desc_ + " " + row.Spec_); }],
        ["异动单号", function (row) {
            // 其它入库单, 其它出库单 and 杂项领料单 open at FrmTran<type>, the others at TFrmTran<type>
            var tb = row.TBNo_.substring(0, 2);
            return "<a href=\"" + (["AO", "BO", "BI"].indexOf(tb) >= 0 ? "" : "T") + "FrmTran" + escapeHtml(tb)
                + ".modify?tbNo=" + encodeURIComponent(row.TBNo_)
                + "\">" + escapeHtml(row.TBNo_) + "</a>";
        }],
        ["异动日期", "TBDate_"], ["对象简称", "ShortName_"], ["仓别", "CWCode_"], ["入库数量", "Num_"], ["入库金额", "OriAmount_"],
        ["出库数量", "OutNum_"], ["出库金额", "OutAmount_"], ["单价", "OriUP_"], ["赠品金额", "SpareAmount_"],
        ["业务人员", "SalesName_"], ["单身备注", "RemarkB"]];
    var totals = { inNumTotal: 0, inAmountTotal: 0, outNumTotal: 0, outAmountTotal: 0 };
    var html = "<table class=\"dbgrid\" border=\"1\"><tr>";
    columns.forEach(function (column) {
        html += "<th>" + column[0] + "</th>";
    });
    html += "</tr>";
    answer.body.forEach(function (row) {
        html += "<tr>";
        columns.forEach(function (column) {
            html += "<td>" + (typeof column[1] === "function" ? column[1](row) : escapeHtml(row[column[1]])) + "</td>";
        });
        html += "</tr>";
        totals.inNumTotal += Number(row.Num_) || 0;
        totals.inAmountTotal += Number(row.OriAmount_) || 0;
        totals.outNumTotal += Number(row.OutNum_) || 0;
        totals.outAmountTotal += Number(row.OutAmount_) || 0;
    });
    document.getElementById("page").innerHTML = html + "</table>";
    Object.keys(totals).forEach(function (id) {
        document.getElementById(id).textContent = Math.round(totals[id] * 10000) / 10000;
    });
    document.getElementById("dataSize").textContent = answer.body.length;
    document.getElementById("exportFile").href = "TSchScmStockInOut.export?service=TAppStockInOut.Search&exportKey="
        + encodeURIComponent(answer.exportKey);
}

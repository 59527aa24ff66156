// The functions any page may call; UICustomPage loads this file on every page.

// A tiny stand-in for jQuery: $(selector or element) wraps the elements found, for the few calls
// the pages make (on, click, css, hide, html, closest, find, val, attr).
function $(selector) {
    return new Query(typeof selector === "string"
        ? Array.prototype.slice.call(document.querySelectorAll(selector)) : [selector]);
}

function Query(items) {
    this.items = items;
}

Query.prototype.on = function (event, handler) {
    this.items.forEach(function (item) {
        item.addEventListener(event, handler);
    });
    return this;
};

Query.prototype.click = function (handler) {
    return this.on("click", handler);
};

// css({name: value, ...}) or css(name, value); css(name) reads the first element's style.
Query.prototype.css = function (name, value) {
    if (typeof name === "string" && value === undefined)
        return this.items.length ? getComputedStyle(this.items[0]).getPropertyValue(name) : undefined;
    var styles = typeof name === "object" ? name : {};
    if (typeof name !== "object")
        styles[name] = value;
    this.items.forEach(function (item) {
        Object.keys(styles).forEach(function (key) {
            item.style.setProperty(key, styles[key]);
        });
    });
    return this;
};

Query.prototype.attr = function (name, value) {
    this.items.forEach(function (item) {
        item.setAttribute(name, value);
    });
    return this;
};

Query.prototype.hide = function () {
    return this.css("display", "none");
};

Query.prototype.html = function (html) {
    this.items.forEach(function (item) {
        item.innerHTML = html;
    });
    return this;
};

Query.prototype.closest = function (selector) {
    return new Query(this.items.map(function (item) {
        return item.closest(selector);
    }).filter(Boolean));
};

Query.prototype.find = function (selector) {
    var found = [];
    this.items.forEach(function (item) {
        found = found.concat(Array.prototype.slice.call(item.querySelectorAll(selector)));
    });
    return new Query(found);
};

// val() reads the first element's value; val(value) sets every element's.
Query.prototype.val = function (value) {
    if (value === undefined)
        return this.items.length ? this.items[0].value : undefined;
    this.items.forEach(function (item) {
        item.value = value;
    });
    return this;
};

// The number of elements, the one at index i, and a few more jQuery-like calls.
Object.defineProperty(Query.prototype, "length", {
    get: function () {
        return this.items.length;
    }
});

Query.prototype.eq = function (i) {
    return new Query(this.items[i] ? [this.items[i]] : []);
};

Query.prototype.text = function () {
    return this.items.map(function (item) {
        return item.textContent;
    }).join("");
};

Query.prototype.outerWidth = function () {
    return this.items.length ? this.items[0].offsetWidth : 0;
};

Query.prototype.addClass = function (name) {
    this.items.forEach(function (item) {
        item.classList.add(name);
    });
    return this;
};

// attr(name) reads the first element's attribute; attr(name, value) sets every element's.
Query.prototype.attr = function (name, value) {
    if (value === undefined)
        return this.items.length ? this.items[0].getAttribute(name) : undefined;
    this.items.forEach(function (item) {
        item.setAttribute(name, value);
    });
    return this;
};

Query.prototype.show = function () {
    return this.css("display", "");
};

Query.prototype.select = function () {
    this.items.forEach(function (item) {
        item.select();
    });
    return this;
};

Query.prototype.keypress = function (handler) {
    return this.on("keypress", handler);
};

// Posts the form of that id, to action when given, with a hidden opera value ("save" when none is
// given), which tells the handler that the form was submitted rather than opened.
function submitForm(formId, opera, action) {
    var form = document.getElementById(formId);
    if (action)
        form.action = action;
    var input = form.querySelector("input[name='opera']");
    if (!input) {
        input = document.createElement("input");
        input.type = "hidden";
        input.name = "opera";
        form.appendChild(input);
    }
    input.value = opera || "save";
    if (form.requestSubmit)
        form.requestSubmit();
    else
        form.submit();
}

// A click on a row of a grid, beside its inputs and links, ticks or unticks the row's checkboxes.
function trCheck() {
    document.querySelectorAll("table.dbgrid tr").forEach(function (tr) {
        tr.addEventListener("click", function (event) {
            if (event.target.tagName === "INPUT" || event.target.tagName === "A")
                return;
            tr.querySelectorAll("input[type='checkbox']").forEach(function (box) {
                box.checked = !box.checked;
            });
        });
    });
}

// Emptying an input also empties the hidden input beside it (the name kept with a code).
function clearNearHidden() {
    document.querySelectorAll("input[type='hidden']").forEach(function (hidden) {
        var input = hidden.previousElementSibling;
        if (input && input.tagName === "INPUT" && input.type !== "hidden") {
            input.addEventListener("change", function () {
                if (input.value === "")
                    hidden.value = "";
            });
        }
    });
}

// The button beside an input opens its dialog (data-dialog) for the input (data-target).
function openDialog(button) {
    openDialogFor(button.dataset.dialog, button.dataset.target);
}

// Opens the dialog of that name for the input of that id. A page that defines a function of the
// dialog's name gets it called with the input's id; otherwise the value is asked for and put in
// the input.
function openDialogFor(dialog, target) {
    var input = document.getElementById(target);
    if (typeof window[dialog] === "function") {
        window[dialog](input.id);
        return;
    }
    var label = document.querySelector("label[for='" + input.id + "']");
    var value = window.prompt(label ? label.textContent : input.name, input.value);
    if (value === null)
        return;
    input.value = value;
    input.dispatchEvent(new Event("change", { bubbles: true }));
}

// The grid row last clicked on a page is marked, and scrolled back into view when the page is
// loaded again.
function trPosition() {
    var key = "trPosition:" + location.pathname;
    var rows = document.querySelectorAll("table.dbgrid tr");
    rows.forEach(function (tr, index) {
        tr.addEventListener("click", function () {
            sessionStorage.setItem(key, index);
        });
    });
    var last = rows[sessionStorage.getItem(key)];
    if (last) {
        last.style.backgroundColor = "#ffffcc";
        last.scrollIntoView({ block: "center" });
    }
}

// Keeps the page's buttons (its footer) in view at the bottom of the window.
function fixOperation() {
    var footer = document.querySelector("footer");
    if (footer) {
        footer.style.position = "sticky";
        footer.style.bottom = "0";
        footer.style.background = "#fff";
    }
}

// Shows the element of that id (a grid's further row), or those of that class (a record's further
// lines on phones), when hidden, and hides them when shown.
function displaySwitchID(id) {
    var items = Array.prototype.slice.call(document.getElementsByClassName(id));
    if (document.getElementById(id))
        items.push(document.getElementById(id));
    items.forEach(function (item) {
        item.style.display = item.style.display === "none" ? "" : "none";
    });
}

// Posts data = {"head": the values of the form formId (when given), "body": the grid rows whose
// inputs were changed} to url, and shows the answer ({"result","message"}) in the page's message.
function updateData(url, formId) {
    var head = {};
    var form = formId ? document.getElementById(formId) : null;
    if (form)
        Array.prototype.forEach.call(form.elements, function (input) {
            if (input.name && input.tagName !== "BUTTON")
                head[input.name] = input.value;
        });
    var body = [];
    document.querySelectorAll("table.dbgrid tr").forEach(function (tr) {
        var inputs = tr.querySelectorAll("input[name]");
        var changed = Array.prototype.some.call(inputs, function (input) {
            return input.type !== "hidden" && input.value !== input.defaultValue;
        });
        if (!changed)
            return;
        var row = {};
        inputs.forEach(function (input) {
            row[input.name] = input.value;
        });
        body.push(row);
    });
    var params = new URLSearchParams({ data: JSON.stringify({ head: head, body: body }) });
    fetch(url, { method: "POST", body: params }).then(function (response) {
        return response.json();
    }).then(function (answer) {
        document.getElementById("message").innerHTML = answer.message;
    });
}

// The dialogs that pages call by name: each asks for the value of its input (the first of the ids
// given, the code where a code and a name are filled) and puts it in every input named.
function promptInputs(targets, caption) {
    var ids = targets.split(",");
    var first = document.getElementById(ids[0]);
    var value = window.prompt(caption, first.value);
    if (value === null)
        return;
    ids.forEach(function (id) {
        var input = document.getElementById(id);
        input.value = value;
        input.dispatchEvent(new Event("change", { bubbles: true }));
    });
}

function showDateDialog(targets) {
    promptInputs(targets, "日期（yyyy-MM-dd）");
}

function showPartStockDialog(targets) {
    promptInputs(targets, "仓别");
}

function showProductDialog(targets) {
    promptInputs(targets, "商品编号");
}

function showDepartmentDialog(targets) {
    promptInputs(targets, "部门代码");
}

// The handlers that add lines of a document of one kind into the document of another being filled,
// where they are not FrmTran<toTB>.<fromTB>AppendTo<toTB> (see getParams).
var shopTargets = {
    "ML-BI": "FrmTranBI.copyMLToBI", "OD-AH": "TFrmTranAH.appendODToAH", "BC-AH": "TFrmTranAH.appendBCToAH",
    "BE-AH": "TFrmTranAH.appendBEToAH"
};

// Adds the lines of the history document params.tbNo into the document of kind params.toTB being
// filled (TFrmTran<toTB>.copyHistory), or the lines ticked (params.products, see getParams) to
// params.url, and shows the answer ({"msg"}).
function shop_addTBNo(params) {
    var body = new URLSearchParams();
    if (params.url)
        params.products.forEach(function (item) {
            body.append("products", item);
        });
    else
        body.append("tbNo", params.tbNo);
    fetch(params.url || "TFrmTran" + params.toTB + ".copyHistory", {
        method: "POST", body: body
    }).then(function (response) {
        return response.json();
    }).then(function (answer) {
        document.getElementById("message").innerHTML = answer.msg;
    });
}

// Agrees to (1) or refuses (0) a step of a document's sign-off: the form of that id takes the
// document, the step, the answer and a remark asked for, and is posted to action.
function workflowSubmit(formId, action, tbNo, it, agree) {
    var remark = window.prompt(agree ? "签核备注" : "拒签备注", "");
    if (remark === null)
        return;
    var form = document.getElementById(formId);
    var values = { flowTBNo: tbNo, flowIt: it, isAgree: agree, flowRemark: remark };
    Object.keys(values).forEach(function (name) {
        form.querySelector("input[name='" + name + "']").value = values[name];
    });
    form.action = action;
    form.submit();
}

// Shows the text in the page's message.
function showMsg(text) {
    document.getElementById("message").textContent = text;
}

// Downloads the file of the export link url.
function exportExcel(url) {
    location.href = url;
}

// Deletes line it by url (an answer {"result","message"}) once the user agrees, and shows the page again.
function deleteAlter(url, it) {
    if (!window.confirm("确定要删除这笔记录吗？"))
        return;
    fetch(url + "?it=" + encodeURIComponent(it)).then(function (response) {
        return response.json();
    }).then(function (answer) {
        document.getElementById("message").textContent = answer.message;
        location.reload();
    });
}

// Asks for the warehouse of a line.
function selectCWCode(input) {
    var value = window.prompt("仓别", input.value);
    if (value !== null) {
        input.value = value;
        input.dispatchEvent(new Event("change", { bubbles: true }));
    }
}

// Agrees to the sign-off of the document with the remark typed (#checkRemark), posted to url.
function submitCheck(url) {
    var form = document.getElementById("flowForm") || document.querySelector("input[name='flowTBNo']").form;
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

// The lines of documents of kind fromTB ticked (checkboxes named name) to add to the document of
// kind toTB being filled: FrmTran<toTB>.<fromTB>AppendTo<toTB> takes them (see shop_addTBNo).
function getParams(fromTB, toTB, name) {
    var products = [];
    document.querySelectorAll("input[name='" + name + "']:checked").forEach(function (box) {
        products.push(box.value);
    });
    return { toTB: toTB, products: products,
        url: shopTargets[fromTB + "-" + toTB] || "FrmTran" + toTB + "." + fromTB.toLowerCase() + "AppendTo" + toTB };
}

// 选择批号 of a line on a lot page (the lot dialog is not rebuilt): asks for the lot number of the
// first line of that product and puts it in the line's 录入批号, which the page's buttons then
// record; on a page without one, the page chooses the lots itself (its form's opera 1).
function selectLotNo(partCode, isIn, num, tbNo, tbDate, cwCode) {
    var rows = document.querySelectorAll("table.dbgrid tr");
    for (var i = 0; i < rows.length; i++) {
        var code = rows[i].querySelector("input[name='PartCode_']");
        var lotNo = rows[i].querySelector("input[name='LotNo_']:not([type='hidden'])");
        if (code && lotNo && code.value === partCode) {
            var value = window.prompt("批号（" + partCode + "，数量 " + num + "）", lotNo.value);
            if (value !== null)
                lotNo.value = value;
            return;
        }
    }
    submitForm("form2", "1");
}

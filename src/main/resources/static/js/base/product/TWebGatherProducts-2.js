// Choosing products to add to the document being filled (selectProduct of a document screen).

var gatherTB = "";

// shopStatus: the user has a document of kind tb open to add to; else the page says so.
function select_main(shopStatus, tb) {
    gatherTB = tb;
    if (!shopStatus)
        showMsg("当前单据购物车模式为空，请重新进入单据");
}

// Adds the ticked products, each with the quantity of the footer, as lines going out (false) or
// coming in (true) to the document (<form>.addDetail), and shows the answer ({"msg"}).
function postDismountingPart(type) {
    var params = new URLSearchParams();
    document.querySelectorAll("input[name='chkPartCode']:checked").forEach(function (box) {
        params.append("products", box.value);
    });
    if (!params.has("products")) {
        showMsg("请先选择商品");
        return;
    }
    var num = document.querySelector("footer input[type='text']");
    params.append("num", num && num.value !== "" ? num.value : "1");
    params.append("type", type);
    var form = location.pathname.split("/").pop().split(".")[0];
    fetch(form + ".addDetail", { method: "POST", body: params }).then(function (response) {
        return response.text();
    }).then(function (text) {
        showMsg(text ? JSON.parse(text).msg : "");
    });
}

// Posts the products ticked (checkboxes chkPartCode, each "code,quantity") to the product choice of
// the document of kind tb being filled (TFrmTran<tb>.selectProduct), which adds them to it and goes
// back to it.
function postPartCode(isPhone, isAll, tb) {
    var boxes = document.querySelectorAll("input[name='chkPartCode']:checked");
    if (boxes.length === 0) {
        document.getElementById("message").textContent = "请先勾选要添加的商品！";
        return;
    }
    var form = document.createElement("form");
    form.method = "post";
    form.action = "TFrmTran" + tb + ".selectProduct";
    var add = function (name, value) {
        var input = document.createElement("input");
        input.type = "hidden";
        input.name = name;
        input.value = value;
        form.appendChild(input);
    };
    boxes.forEach(function (box) {
        add("products", box.value);
    });
    add("num", "1");
    document.body.appendChild(form);
    form.submit();
}

// The values of a grid row by field: the input (or hidden input) of that name in the row, else the
// text of its cell.
function GridRow(tr) {
    this.tr = tr && tr.items ? tr.items[0] : tr;
}

GridRow.prototype.get = function (field) {
    var input = this.tr.querySelector("input[name='" + field + "']");
    return input ? input.value : "";
};

// "/" puts the cursor in the search box; Enter in a quantity of the grid ticks its row instead of
// posting the page.
function addShortcuts() {
    document.addEventListener("keydown", function (event) {
        var search = document.querySelector("input[name='SearchText_']");
        if (event.key === "/" && search && document.activeElement.tagName !== "INPUT") {
            event.preventDefault();
            search.focus();
        }
    });
    document.querySelectorAll("table.dbgrid input[name='num']").forEach(function (input) {
        input.addEventListener("keydown", function (event) {
            if (event.key !== "Enter")
                return;
            event.preventDefault();
            var box = input.closest("tr").querySelector("input[name='chkPartCode']");
            if (box)
                box.checked = true;
        });
    });
}

// Choosing products for the document being filled (the shopping cart).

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

// Enter in a quantity of the grid ticks its row instead of posting the page.
function addShortcuts() {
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

// 商品备货表 (FrmPartPackingStock): details of a product, and the transfers and purchases made of
// the ticked rows.

// Opens the further batches on the way of a product.
function showDetailed(recNo, url) {
    window.open(url, "_blank");
}

function appendToAH() {
    document.getElementById("appendToAH").style.display = "";
}

// The warehouses chosen go with the ticked rows to FrmPartPackingStock.create.
function submitAppendToAH() {
    var form = document.getElementById("form2");
    form.querySelector("input[name='srcWHCode']").value = document.getElementById("SrcWHCode").value;
    form.querySelector("input[name='tarWHCode']").value = document.getElementById("TarWHCode").value;
    form.querySelector("input[name='endWHCode']").value = document.getElementById("EndWHCode").value;
    submitForm("form2");
}

function appendToDA() {
    document.getElementById("appendToDA").style.display = "";
}

// Asks for the supplier's code: it goes in the form's supCode and is shown in supName.
function showSupDialog(targets) {
    var code = prompt("供应商代码", "");
    if (code === null)
        return;
    document.querySelector("#form2 input[name='supCode']").value = code;
    document.getElementById(targets.split(",")[1]).value = code;
}

// An edited quantity goes into its row's checkbox (code`quantity).
function onGridEdit() {
    var input = window.event.target;
    var box = input.closest("tr").querySelector("input[name='checkBoxName']");
    box.value = box.value.split("`")[0] + "`" + input.value;
}

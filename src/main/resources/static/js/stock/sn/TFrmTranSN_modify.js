// 备货单 (TFrmTranSN): the list, the choice of sales invoices and the picking list's page.

// Posts the ticked picking lists (form2) to url (the invoice prints of corp 194008).
function submitSN(url) {
    var form = document.getElementById("form2");
    form.action = url;
    form.method = "post";
    form.submit();
}

// The quick entry of a sales invoice number: Enter looks the invoice up.
function scanTBNo(event) {
    if (event.key !== "Enter")
        return;
    location.href = "TFrmTranSN.appendTranSN?tbNo=" + encodeURIComponent(event.target.value);
}

// Shows the form that merges a sales invoice into the picking list (add) or takes one off it (del).
function merge(type) {
    var form = document.getElementById("mergeForm");
    form.action = type === "add" ? "TFrmTranSN.mergeAdd" : "TFrmTranSN.mergeDel";
    document.getElementById("append").style.display = "";
    document.getElementById("mergeBCNo").focus();
}

// 商品库别维护, the form that adds a warehouse: its cloud-warehouse (云仓) fields.

// The cloud fields can be filled only when 是否云仓 is ticked; the warehouses of the chosen cloud
// company are then offered as 对照仓别.
function changeCsmStatus() {
    var isCsm = document.getElementById("IsCsm_").checked;
    var corpNo = document.getElementById("csm_corp_no_");
    corpNo.disabled = !isCsm;
    document.getElementById("net_cw_code_").disabled = !isCsm;
    corpNo.onchange = loadNetCwCode;
    if (isCsm)
        loadNetCwCode();
}

// Another 仓别属性 empties the cloud company and its warehouses.
function clearContent() {
    document.getElementById("csm_corp_no_").value = "";
    document.getElementById("csm_corp_no__name").value = "";
    document.getElementById("net_cw_code_").innerHTML = "";
}

// Fills 对照仓别 with the cloud company's warehouses not yet mapped (TFrmStockCW.searchBetCwCode).
function loadNetCwCode() {
    var corpNo = document.getElementById("csm_corp_no_").value;
    var select = document.getElementById("net_cw_code_");
    select.innerHTML = "";
    if (corpNo === "")
        return;
    var params = new URLSearchParams({ csmCorpNo: corpNo, repairedCW: document.getElementById("RepairedCW_").value });
    fetch("TFrmStockCW.searchBetCwCode?" + params).then(function (response) {
        return response.json();
    }).then(function (answer) {
        if (!answer.result) {
            document.getElementById("message").textContent = answer.message;
            return;
        }
        var codes = typeof answer.data === "string" ? JSON.parse(answer.data) : answer.data;
        codes.forEach(function (code) {
            select.add(new Option(code, code));
        });
    });
}

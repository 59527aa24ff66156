// Choosing products to add to the document being filled (selectProduct of a document screen).

var gatherTB = "";

// shopStatus: the user has a document of kind tb open to add to; else the page says so.
function select_main(shopStatus, tb) {
    gatherTB = tb;
    if (!shopStatus)
        showMsg("当前单据购物车模式为空，请重新进入单据");
}

// "/" puts the cursor in the search box.
function addShortcuts() {
    document.addEventListener("keydown", function (event) {
        var search = document.querySelector("input[name='SearchText_']");
        if (event.key === "/" && search && document.activeElement.tagName !== "INPUT") {
            event.preventDefault();
            search.focus();
        }
    });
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

// 库存供需分析: the products ticked in the grid (chkPartCode, "code`suggested quantity") are posted
// to createDA, which makes purchase orders of them.
function createDA() {
    var form = document.getElementById("form2");
    if (!form) {
        document.getElementById("message").textContent = "请先查询，再选择要生成采购单的商品！";
        return;
    }
    form.method = "post";
    form.action = "TSchStockBalance.createDA";
    form.submit();
}

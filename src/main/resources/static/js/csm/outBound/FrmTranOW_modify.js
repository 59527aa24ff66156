// 查看出库申请单: the application is shown only, so its inputs cannot be typed in.
window.addEventListener("load", function () {
    document.querySelectorAll("#search input").forEach(function (input) {
        input.readOnly = true;
    });
});

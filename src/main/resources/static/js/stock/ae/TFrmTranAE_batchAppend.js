// 批次生成盘点单: typing a brand or a date chooses the way that takes it.
document.addEventListener("DOMContentLoaded", function () {
    [["brand", "PartBrand"], ["date", "NotAEPart"]].forEach(function (pair) {
        var input = document.getElementById(pair[0]);
        if (input)
            input.addEventListener("change", function () {
                document.getElementById(pair[1]).checked = true;
            });
    });
});

// 安全库存维护: the limits (or cycles) are edited in the grid and saved by updateData (js/common.js).

// Typing in a number of the grid replaces it, since a click selects it.
function page_main() {
    document.querySelectorAll("table.dbgrid input[type='number']").forEach(function (input) {
        input.addEventListener("focus", function () {
            input.select();
        });
    });
}

// Puts back the values the grid was shown with.
function reset() {
    document.querySelectorAll("table.dbgrid input").forEach(function (input) {
        input.value = input.defaultValue;
    });
}

// The same, on the pages of the automatic count.
function reset1() {
    reset();
}

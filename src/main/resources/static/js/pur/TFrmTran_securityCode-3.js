// Scanning the security codes (防伪码) of a document's line.

// Opens the scanning page (page, a form's handler) of the line: the page keeps tbNo, it, status,
// partCode and cwCode of the line.
function scanSecurityCode(page, tbNo, it, status, num, partCode, cwCode) {
    location.href = page + "?" + new URLSearchParams({ tbNo: tbNo, it: it, status: status, num: num || "1",
        partCode: partCode, cwCode: cwCode });
}

// The scanning page: the radio chosen (扫描 1 / 退回 -1) is posted as num with the code.
function page_init(num) {
    var form = document.querySelector("#form1");
    if (!form)
        return;
    var hidden = form.querySelector("input[name='num']");
    if (!hidden) {
        hidden = document.createElement("input");
        hidden.type = "hidden";
        hidden.name = "num";
        form.appendChild(hidden);
    }
    hidden.value = num || "1";
    form.querySelectorAll("input[type='radio']").forEach(function (radio) {
        radio.checked = radio.value === hidden.value;
        radio.addEventListener("change", function () {
            form.querySelectorAll("input[type='radio']").forEach(function (other) {
                other.checked = other === radio;
            });
            hidden.value = radio.value;
        });
    });
}

// The form of the selector posts when a code is scanned (Enter in the code's input).
function asyncSacn(selector) {
    var form = document.querySelector(selector.replace(/^content\s+/, ""));
    var input = form ? form.querySelector("input[name='SecurityCode_']") : null;
    if (input) {
        input.focus();
        input.addEventListener("keydown", function (event) {
            if (event.key === "Enter") {
                event.preventDefault();
                // the form's own submit button is named submit, which hides form.submit()
                HTMLFormElement.prototype.submit.call(form);
            }
        });
    }
}

// Downloads the export of url.
function exportExcel(url) {
    location.href = url;
}

function playWarnVoice() {
    document.getElementById("message").style.color = "red";
}

function playSuccessVoice() {
    document.getElementById("message").style.color = "green";
}

// Scanning the security codes (防伪码) of the lines of a document.

// Opens the scan page (url) of line it of document tbNo, of product partCode in warehouse cwCode.
function scanSecurityCode(url, tbNo, it, status, num, partCode, cwCode) {
    location.href = url + "?" + new URLSearchParams({
        tbNo: tbNo, it: it, status: status, num: num || "1", partCode: partCode, cwCode: cwCode
    });
}

// The code input of the scan form (selector ending in #id) keeps the focus, so that each scan
// (a code followed by Enter) posts the form.
function asyncSacn(selector) {
    var form = document.getElementById(selector.split("#").pop());
    if (!form)
        return;
    var input = form.querySelector("input[name='SecurityCode_']");
    if (input) {
        input.focus();
        input.select();
    }
}

// The two choices 扫描 (1) and 退回 (-1) post as num; num is the one chosen before.
function page_init(num) {
    var chosen = num === "-1" ? "-1" : "1";
    document.querySelectorAll("input[name='num1'], input[name='num2']").forEach(function (radio) {
        radio.name = "num";
        radio.checked = radio.value === chosen;
    });
}

function beep(frequency) {
    var Context = window.AudioContext || window.webkitAudioContext;
    if (!Context)
        return;
    var context = new Context();
    var oscillator = context.createOscillator();
    oscillator.frequency.value = frequency;
    oscillator.connect(context.destination);
    oscillator.start();
    oscillator.stop(context.currentTime + 0.2);
}

// A low tone tells the scan failed, a high one that it went well.
function playWarnVoice() {
    beep(300);
}

function playSuccessVoice() {
    beep(1200);
}

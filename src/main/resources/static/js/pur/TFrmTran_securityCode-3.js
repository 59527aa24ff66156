// Scanning security codes (防伪码) on a document's line: the link of a line (scanSecurityCode)
// and the scan page (securityCode).

// Opens the scan page url of line it of document tbNo (in/out type, its product and warehouse).
function scanSecurityCode(url, tbNo, it, status, type, partCode, cwCode) {
    location.href = url + "?" + new URLSearchParams({
        tbNo: tbNo, it: it, status: status, type: type, partCode: partCode, cwCode: cwCode
    });
}

// The scan form (selector): the code input takes the focus, and a scanned code (the scanner ends
// it with Enter, or the input changes) is posted at once.
function asyncSacn(selector) {
    var form = document.querySelector(selector.replace(/^content\s+/, ""));
    if (!form)
        return;
    var input = form.querySelector("input[name='SecurityCode_']");
    if (!input)
        return;
    input.focus();
    input.addEventListener("change", function () {
        // the form's button named submit hides form.submit
        if (input.value !== "")
            HTMLFormElement.prototype.submit.call(form);
    });
}

// The two radios (扫描 1, 退回 -1) post as num; the one of the last scan stays chosen.
function page_init(num) {
    var radios = document.querySelectorAll("input[type='radio'][name^='num']");
    radios.forEach(function (radio) {
        radio.name = "num";
        radio.checked = radio.value === (num || "1");
    });
}

function playVoice(frequency) {
    var AudioContext = window.AudioContext || window.webkitAudioContext;
    if (!AudioContext)
        return;
    var context = new AudioContext();
    var oscillator = context.createOscillator();
    oscillator.frequency.value = frequency;
    oscillator.connect(context.destination);
    oscillator.start();
    oscillator.stop(context.currentTime + 0.2);
}

function playWarnVoice() {
    playVoice(220);
}

function playSuccessVoice() {
    playVoice(880);
}

// Scanning goods into a page: the barcode input keeps the focus, and a warning sounds on a miss.

// The scanner types a code and Enter into the barcode input of the form, which posts it.
function asyncSacn(formId) {
    var input = document.querySelector("input[name='barcode']");
    if (!input)
        return;
    input.value = "";
    input.focus();
    input.addEventListener("keydown", function (event) {
        if (event.key !== "Enter" || input.value === "")
            return;
        event.preventDefault();
        var form = input.form || document.getElementById(formId);
        var submit = document.createElement("input");
        submit.type = "hidden";
        submit.name = "submit";
        submit.value = "search";
        form.appendChild(submit);
        HTMLFormElement.prototype.submit.call(form); // the form's button named submit hides form.submit
    });
}

// A short beep: the code scanned is not on the document.
function playWarnVoice() {
    var Context = window.AudioContext || window.webkitAudioContext;
    if (!Context)
        return;
    var context = new Context();
    var tone = context.createOscillator();
    tone.frequency.value = 880;
    tone.connect(context.destination);
    tone.start();
    tone.stop(context.currentTime + 0.3);
}

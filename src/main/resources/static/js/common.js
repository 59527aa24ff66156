// The functions any page may call; UICustomPage loads this file on every page.

// A tiny stand-in for jQuery: $(selector).on(event, handler) on every element the selector finds.
function $(selector) {
    var items = document.querySelectorAll(selector);
    return {
        on: function (event, handler) {
            items.forEach(function (item) {
                item.addEventListener(event, handler);
            });
            return this;
        }
    };
}

// Posts the form of that id with a hidden opera value ("save" when none is given), which tells the
// handler that the form was submitted rather than opened.
function submitForm(formId, opera) {
    var form = document.getElementById(formId);
    var input = form.querySelector("input[name='opera']");
    if (!input) {
        input = document.createElement("input");
        input.type = "hidden";
        input.name = "opera";
        form.appendChild(input);
    }
    input.value = opera || "save";
    if (form.requestSubmit)
        form.requestSubmit();
    else
        form.submit();
}

// A click on a row of a grid, beside its inputs and links, ticks or unticks the row's checkboxes.
function trCheck() {
    document.querySelectorAll("table.dbgrid tr").forEach(function (tr) {
        tr.addEventListener("click", function (event) {
            if (event.target.tagName === "INPUT" || event.target.tagName === "A")
                return;
            tr.querySelectorAll("input[type='checkbox']").forEach(function (box) {
                box.checked = !box.checked;
            });
        });
    });
}

// Emptying an input also empties the hidden input beside it (the name kept with a code).
function clearNearHidden() {
    document.querySelectorAll("input[type='hidden']").forEach(function (hidden) {
        var input = hidden.previousElementSibling;
        if (input && input.tagName === "INPUT" && input.type !== "hidden") {
            input.addEventListener("change", function () {
                if (input.value === "")
                    hidden.value = "";
            });
        }
    });
}

// The button beside an input opens its dialog (data-dialog) for the input (data-target). A page
// that defines a function of the dialog's name gets it called with the input's id; otherwise the
// value is asked for and put in the input.
function openDialog(button) {
    var dialog = window[button.dataset.dialog];
    var input = document.getElementById(button.dataset.target);
    if (typeof dialog === "function") {
        dialog(input.id);
        return;
    }
    var label = document.querySelector("label[for='" + input.id + "']");
    var value = window.prompt(label ? label.textContent : input.name, input.value);
    if (value === null)
        return;
    input.value = value;
    input.dispatchEvent(new Event("change", { bubbles: true }));
}

// The result of closing picking lists: a list's link shows what of it is not packed.
function showDetail(recNo, url) {
    window.open(url, "_blank");
}

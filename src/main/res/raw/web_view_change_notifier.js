function notifyContentChanged() {
    Android.contentChanged(document.body.innerHTML);
}
document.addEventListener('input', notifyContentChanged);

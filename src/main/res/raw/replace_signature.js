function replaceSig(html) {
    var sig = document.getElementById('CanarySig');
    if (sig == null) {
        var editor = document.getElementById('editor') || document.body;
        sig = document.createElement('div');
        sig.id = 'CanarySig';
        var body = document.getElementById('CanaryBody');
        editor.insertBefore(sig, body != null ? body.nextSibling : editor.firstChild);
    }
    sig.innerHTML = html;
    (document.getElementById('editor') || document.body).dispatchEvent(new Event('input'));
}

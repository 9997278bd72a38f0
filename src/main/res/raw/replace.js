function replaceTemplate(html) {
    var body = document.getElementById('CanaryBody');
    if (body == null) {
        var editor = document.getElementById('editor') || document.body;
        body = document.createElement('div');
        body.id = 'CanaryBody';
        editor.insertBefore(body, editor.firstChild);
    }
    body.innerHTML = html;
    (document.getElementById('editor') || document.body).dispatchEvent(new Event('input'));
}

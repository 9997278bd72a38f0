function insertImage(url) {
    var img = document.createElement('img');
    img.src = url;
    img.style.maxWidth = '100%';
    var editor = document.getElementById('editor') || document.body;
    var selection = window.getSelection();
    if (selection.rangeCount && editor.contains(selection.getRangeAt(0).commonAncestorContainer)) {
        var range = selection.getRangeAt(0);
        range.deleteContents();
        range.insertNode(img);
        range.setStartAfter(img);
        range.collapse(true);
        selection.removeAllRanges();
        selection.addRange(range);
    } else {
        var body = document.getElementById('CanaryBody') || editor;
        body.appendChild(img);
    }
    editor.dispatchEvent(new Event('input'));
}

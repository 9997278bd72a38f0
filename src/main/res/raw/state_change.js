function getStates() {
    var commands = [['bold', 'bold'], ['italic', 'italic'], ['underline', 'underline'],
        ['insertOrderedList', 'orderedlist'], ['insertUnorderedList', 'unorderedlist'],
        ['justifyLeft', 'justifyleft'], ['justifyCenter', 'justifycenter'], ['justifyRight', 'justifyright']];
    var states = [];
    for (var i = 0; i < commands.length; i++) {
        if (document.queryCommandState(commands[i][0])) {
            states.push(commands[i][1]);
        }
    }
    return states.join(',');
}

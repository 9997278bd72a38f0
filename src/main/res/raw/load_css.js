function load_css(css) {
    var style = document.createElement('style');
    style.innerHTML = css;
    document.head.appendChild(style);
}

// Hands the video's DASH manifest, as the page embeds it, to FacebookParser's bridge.
(function () {
    var mpd = document.documentElement.outerHTML.match(/<MPD[\s\S]*?<\/MPD>/);
    if (mpd) FacebookNative.onExtract(mpd[0]);
})();

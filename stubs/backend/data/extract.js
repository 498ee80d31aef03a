(function () {
    function urls(selector) {
        var list = [];
        document.querySelectorAll(selector).forEach(function (e) {
            var url = e.currentSrc || e.src;
            if (url && url.indexOf("blob:") !== 0) list.push({url: url, title: document.title});
        });
        return list;
    }
    return {video: urls("video, video source"), fuzzyVideo: [], audio: urls("audio, audio source"), img: urls("img")};
})()

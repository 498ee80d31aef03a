// Page script (ScriptStore.getTincatScript): hides common ad boxes when the tab's ad blocker is on.
(function () {
    if (!${EnableAdBlocker}) return;
    var style = document.createElement("style");
    style.innerHTML = "ins.adsbygoogle,[id^=google_ads],[class*=ad-banner],[class*=ad-slot]{display:none !important}";
    (document.head || document.documentElement).appendChild(style);
})();

// Injected once into an article page before its ads load (BaseAdArticleWebView.preLoadAd).
// The value of the script is handed back to the loader, which logs it and goes on to load the ads.
(function () {
    window.adTagInjected = true;
    return "ad tag injected";
})();

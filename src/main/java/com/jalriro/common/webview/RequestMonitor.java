package com.jalriro.common.webview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Records the requests a page makes, filed by kind. The kind comes from the URL's extension or,
 * for sites that match an added matcher, from the matcher's rule.
 */
public class RequestMonitor {

    private static final Pattern VIDEO = Pattern.compile("\\.(mp4|m3u8|mpd|flv|webm|ts|m4s|mov)(\\?|$)");
    private static final Pattern AUDIO = Pattern.compile("\\.(mp3|m4a|aac|ogg|wav|flac)(\\?|$)");
    private static final Pattern IMAGE = Pattern.compile("\\.(png|jpe?g|gif|webp|svg|ico|bmp)(\\?|$)");
    private static final Pattern FONT = Pattern.compile("\\.(woff2?|ttf|otf|eot)(\\?|$)");
    private static final Pattern CSS = Pattern.compile("\\.css(\\?|$)");
    private static final Pattern JS = Pattern.compile("\\.js(\\?|$)");

    private static class Matcher {
        final MatcherType type;
        final Pattern site;
        final Pattern rule;

        Matcher(MatcherType type, String site, String rule) {
            this.type = type;
            // "*" stands for any text, as in the config's other matchers
            this.site = Pattern.compile(site.replace("*", ".*?"));
            this.rule = Pattern.compile(rule.replace("*", ".*?"));
        }
    }

    private final List<Matcher> matchers = new ArrayList<>();

    private final Map<String, List<RequestInfo>> requests = new LinkedHashMap<>();

    /**
     * On pages whose URL matches siteMatcher, requests whose URL matches ruleMatcher are of type; a
     * matcher matches the whole URL, with "*" for any text.
     */
    public synchronized void addMatcher(MatcherType type, String siteMatcher, String ruleMatcher) {
        matchers.add(new Matcher(type, siteMatcher, ruleMatcher));
    }

    /**
     * Files the request: under Block when it was blocked, else by its kind.
     */
    public synchronized void record(String pageUrl, RequestInfo info, boolean blocked, boolean mainFrame) {
        MatcherType type = blocked ? MatcherType.Block : typeOf(pageUrl, info.url, mainFrame);
        requests.computeIfAbsent(type.name(), k -> new ArrayList<>()).add(info);
    }

    private MatcherType typeOf(String pageUrl, String url, boolean mainFrame) {
        for (Matcher matcher : matchers) {
            if (pageUrl != null && matcher.site.matcher(pageUrl).matches() && matcher.rule.matcher(url).matches()) {
                return matcher.type;
            }
        }
        String path = url.toLowerCase();
        if (mainFrame) return MatcherType.Doc;
        if (VIDEO.matcher(path).find()) return MatcherType.Video;
        if (AUDIO.matcher(path).find()) return MatcherType.Audio;
        if (IMAGE.matcher(path).find()) return MatcherType.Image;
        if (FONT.matcher(path).find()) return MatcherType.Font;
        if (CSS.matcher(path).find()) return MatcherType.CSS;
        if (JS.matcher(path).find()) return MatcherType.JS;
        return MatcherType.XHR;
    }

    /**
     * The recorded requests whose URL contains the text.
     */
    public synchronized List<RequestInfo> findByUrl(String text) {
        List<RequestInfo> found = new ArrayList<>();
        requests.values().forEach(list -> list.stream().filter(info -> info.url.contains(text)).forEach(found::add));
        return found;
    }

    /**
     * A copy of the recorded requests by kind name.
     */
    public synchronized Map<String, List<RequestInfo>> getRequestMap() {
        Map<String, List<RequestInfo>> copy = new LinkedHashMap<>();
        requests.forEach((type, list) -> copy.put(type, new ArrayList<>(list)));
        return copy;
    }

    public synchronized void clear() {
        requests.clear();
    }
}

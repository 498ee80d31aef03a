package app.config;

/**
 * The app as the vendor presents it: name, key (the app's id on the vendor's server) and its pages.
 */
public class AppInfo {
    public String name;
    public String key;
    public String url;
    public String shareUrl;
    public String privacyUrl;
}

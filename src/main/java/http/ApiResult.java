package http;

/**
 * Options of one API request, read by ApiSender.
 */
public class ApiResult {

    // shows a progress dialog while the request runs
    public boolean showLoading;

    // a reply kept from an earlier request to the same URL may answer this one
    public boolean useCache;

    // the user asked for the reload: a toast says when it is done
    public boolean refresh;
}

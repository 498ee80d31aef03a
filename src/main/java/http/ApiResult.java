package http;

/**
 * Options of one API request, read by ApiSender.
 */
public class ApiResult {

    // shows a progress dialog while the request runs
    public boolean showLoading;
}

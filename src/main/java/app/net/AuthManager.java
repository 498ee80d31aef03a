package app.net;

/**
 * The signed-in account's state.
 */
public class AuthManager {

    /**
     * The sign-in hook that ApiClient runs when a request needs an account, or null.
     */
    public static Object getSignInCallback() {
        return ApiClient.getSignInCallback();
    }
}

package app.base;

/**
 * Outcome handed from BaseActivity's result contract to its result callback.
 */
public class ActivityResult {

    public boolean success;

    public Object data;
}

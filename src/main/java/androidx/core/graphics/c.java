package androidx.core.graphics;

import java.util.Arrays;
import java.util.List;

/**
 * List builder used by app.util's list helpers.
 */
public final class c {

    /**
     * A fixed-size list of the elements, in order.
     */
    public static List a(Object[] elements) {
        return Arrays.asList(elements);
    }
}

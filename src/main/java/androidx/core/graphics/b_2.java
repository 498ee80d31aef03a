package androidx.core.graphics;

import java.util.ArrayList;
import java.util.List;

/**
 * List builder used for the player's one-item lists.
 */
public final class b_2 {

    /**
     * A modifiable list holding only the element.
     */
    public static List a(Object element) {
        List list = new ArrayList();
        list.add(element);
        return list;
    }
}

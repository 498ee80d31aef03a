package app.util.quad;

import java.util.Arrays;
import java.util.List;

/**
 * A fixed-size list of the four arguments, in order.
 */
public final class QuadList {
  public static List listOf(Object o0, Object o1, Object o2, Object o3) {
    return Arrays.asList(o0, o1, o2, o3);
  }
}

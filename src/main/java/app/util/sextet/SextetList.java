package app.util.sextet;

import java.util.Arrays;
import java.util.List;

/**
 * A fixed-size list of the six arguments, in order.
 */
public final class SextetList {
  public static List listOf(Object o0, Object o1, Object o2, Object o3, Object o4, Object o5) {
    return Arrays.asList(o0, o1, o2, o3, o4, o5);
  }
}

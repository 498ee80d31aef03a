package app.util.sextet;

import androidx.core.graphics.c;

import java.util.List;

/**
 * Packs the six arguments, in order, into an Object array and returns c.a's result for it.
 */
public final class SextetList {
  public static List listOf(Object o0, Object o1, Object o2, Object o3, Object o4, Object o5) {
    return c.a(new Object[]{o0, o1, o2, o3, o4, o5});
  }
}

/*
 * Calls consumer with e only when it holds a value: a String must be non-null and non-empty, and
 * anything else only non-null.
 */
package com.jalriro.common.util;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class ObjectUtil {
    public static <E> void ifNotEmpty(E e, Consumer<E> consumer) {
        if(e instanceof String) {
            if(StringUtils.isNotEmpty((String)e)) {
                consumer.accept(e);
            }
        }
        else {
            if(e != null) {
                consumer.accept(e);
            }
        }
    }
}

/*
 * Builds a new LinkedList holding fn applied to each element of sList, in the same order and with
 * the same size; results of fn are added as they are, nulls included.
 */
package com.jalriro.common.util;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

public class ListMapper {
    static public <S,T> List<T> map(Class<T> tClass, List<S> sList,
                                                       Function<S,T> fn){
        List<T> tList= new LinkedList<>();
        sList.forEach(s -> tList.add(fn.apply(s)));
        return tList;
    }
}

/*
 * Returns a fixed-size List view backed by the given array, via Arrays.asList.
 */
package com.pelbevia.kotlin.collections;

import java.util.Arrays;
import java.util.List;

class ArraysUtilJVM {
    static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}

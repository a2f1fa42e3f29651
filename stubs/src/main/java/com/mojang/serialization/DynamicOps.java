// Stand-in for DataFixerUpper's DynamicOps: builds values of one serialized form.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T createString(String value);

    T createNumeric(Number value);

    T createList(Stream<T> values);

    /** Entries in the given order. */
    T createMap(Map<T, T> entries);
}

/*
 * Interface returning the Function delegate behind an adapter, marked as available since Kotlin
 * 1.4.
 */
package com.pelbevia.kotlin.jvm.internal;

import kotlin.Function;
import kotlin.SinceKotlin;

@SinceKotlin(version = "1.4")
public interface FunctionAdapter {
    Function<?> getFunctionDelegate();
}

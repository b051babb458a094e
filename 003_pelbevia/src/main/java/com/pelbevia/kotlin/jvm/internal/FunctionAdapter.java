package com.pelbevia.kotlin.jvm.internal;

import com.pelbevia.kotlin.Function;
import com.pelbevia.kotlin.SinceKotlin;

@SinceKotlin(version = "1.4")
public interface FunctionAdapter {
    /**
     * Implementers return the Function they delegate calls to.
     */
    Function<?> getFunctionDelegate();
}

/*
 * Final class whose only constructor is private, so no other class can create an instance.
 */
package com.pelbevia.kotlin.jvm.internal;

public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}

/*
 * Writes text asynchronously, with a coroutine continuation receiving completion or failure.
 */
package com.brarolia.pos.sync2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface TextWriter {
    Object writeText(String text, Continuation<? super Unit> continuation);
}

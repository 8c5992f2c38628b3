/*
 * Passes every exception delivered to this coroutine handler on to the Logger.
 */
package com.brarolia.pos.di

import com.brarolia.pos.core.logging.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Keyed by CoroutineExceptionHandler, so adding it to a coroutine context replaces any handler
 * already under that key.
 */
class ExceptionLoggingHandler(
    private val logger: Logger,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        logger.logException(exception)
    }
}

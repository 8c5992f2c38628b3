/*
 * Declares an exception that carries only a message, passed to Exception.
 */
package com.brarolia.pos.core.logging

class LoggerStartupException(message: String) : Exception(message)

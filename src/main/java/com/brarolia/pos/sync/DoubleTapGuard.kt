package com.brarolia.pos.sync

import kotlinx.datetime.Clock

/**
 * Detecta una ráfaga de toques: [THRESHOLD] toques o más dentro de
 * [WINDOW_MILLIS] contados desde el primero.
 */
class DoubleTapGuard(private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() }) {

    // Left at 0 if no first tap was recorded, so clock() - 0 exceeds the window and isDoubleTap
    // returns false.
    private var lastTapMillis: Long = 0L

    private var tapCount: Int = 0

    /**
     * Registra un toque. [taps] es el total ya incluido, no un incremento;
     * el primer toque fija el inicio de la ventana.
     */
    fun onTap(taps: Int) {
        // Any count of 1 or less, including 0, restarts the window.
        if (taps <= 1) lastTapMillis = clock()
        tapCount = taps
    }

    /**
     * ¿Llegamos al umbral dentro de la ventana? Al alcanzar el umbral el
     * estado se resetea, haya caído o no dentro de la ventana.
     */
    fun isDoubleTap(taps: Int): Boolean {
        if (taps < THRESHOLD) return false
        // Strict <, so exactly 150 ms counts as outside. Example: first tap at 1000 and the 8th
        // checked at 1120 gives true; checked at 1150, false.
        val inWindow = clock() - lastTapMillis < WINDOW_MILLIS
        reset()
        return inWindow
    }

    fun reset() {
        lastTapMillis = 0L
        tapCount = 0
    }

    private companion object {
        const val THRESHOLD = 8
        const val WINDOW_MILLIS = 150L
    }
}

/*
 * Exposes a single root composable lambda whose body only calls renderRoot.
 */
package com.brarolia.pos

import androidx.compose.runtime.Composable

public object ComposableSingletons {
    @JvmStatic
    public val rootContent: @Composable () -> Unit = {
        renderRoot()
    }
}

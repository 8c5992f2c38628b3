package com.brarolia.pos.sync

/** Dos indicadores booleanos de lectura y escritura. */
interface ToggleState {
    /**
     * Both flags are read-write, and this interface sets no default for either.
     */
    fun isEnabled(): Boolean
    fun setEnabled(value: Boolean)

    fun isVisible(): Boolean
    fun setVisible(value: Boolean)
}

/*
 * Holds a logo's pixel size and whether sampling found color.
 */
package com.brarolia.pos.core.files

data class LogoImageInfo(val widthPx: Int, val heightPx: Int, val isColor: Boolean)

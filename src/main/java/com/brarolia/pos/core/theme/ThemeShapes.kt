package com.brarolia.pos.core.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

object ThemeShapes {

    val small = RoundedCornerShape(8.dp)
    val medium = RoundedCornerShape(12.dp)
    val large = RoundedCornerShape(12.dp)

    /**
     * Only small, medium and large are set, to 8, 12 and 12; extraSmall and extraLarge keep
     * Material's defaults. Same instance on every read.
     */
    val materialShapes = Shapes(small = small, medium = medium, large = large)
    val avatarShape = RoundedCornerShape(50.dp)

    // Other names the screens read for the same shapes.
    val md get() = medium
    val control get() = medium
    val card get() = medium
    val cell get() = medium
    val panel get() = medium
    val rowShape get() = medium
    val defaultShapes get() = medium
    val dialog get() = large
    val dialogShape get() = large
    val badge get() = small
    val iconShape get() = small
    val circle get() = avatarShape
    val full get() = avatarShape
    val avatarSize get() = avatarShape
    val shapes get() = this
    @get:JvmName("getShapesObject")
    val Shapes get() = this
}

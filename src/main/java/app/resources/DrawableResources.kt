/*
 * Declares drawable resources for the Compose resources library. A private lazy property wraps
 * each build function, and an extension on ResourceKeys.drawable exposes it, which is how the
 * window icon is loaded.
 */
@file:OptIn(InternalResourceApi::class)

package app.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The resource object is created on first read and reused afterwards; Kotlin's default lazy is
 * synchronized, so concurrent first reads build it only once.
 */
private val enaroIconResource: DrawableResource by lazy { buildEnaroIcon() }

// Never read, but still set up like the other drawables.
private val composeMultiplatformResource: DrawableResource by lazy { buildComposeMultiplatform() }

public val ResourceKeys.drawable.enaroIcon: DrawableResource
  get() = enaroIconResource

private fun buildEnaroIcon(): DrawableResource = DrawableResource(
  "drawable:enaro_icon",
  setOf(
    ResourceItem(emptySet(), "composeResources/pos.composeapp.generated.resources/drawable/enaro_icon.png", -1, -1),
  )
)

private fun buildComposeMultiplatform(): DrawableResource = DrawableResource(
  "drawable:compose_multiplatform",
  setOf(
    ResourceItem(emptySet(), "composeResources/pos.composeapp.generated.resources/drawable/compose-multiplatform.xml", -1, -1),
  )
)

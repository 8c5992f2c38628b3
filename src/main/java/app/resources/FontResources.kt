/*
 * Declares six font resources using the same pattern as the drawables. A build function names the
 * resource id and its .ttf path, a synchronized lazy property builds it on first use, and a
 * read-only extension on ResourceKeys.font returns that one instance. Callers reach a font only
 * through ResourceKeys.font, since the properties and builders are private to this file.
 */
@file:OptIn(InternalResourceApi::class)

package app.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Nothing is built when the file loads; each font object appears only when its extension property
 * is first read.
 */
private val jetbrains_mono_regular_resource: FontResource by lazy { buildJetbrains_mono_regular() }

private val jetbrains_mono_medium_resource: FontResource by lazy { buildJetbrains_mono_medium() }

private val inter_regular_resource: FontResource by lazy { buildInter_regular() }

private val inter_medium_resource: FontResource by lazy { buildInter_medium() }

private val inter_semibold_resource: FontResource by lazy { buildInter_semibold() }

private val inter_bold_resource: FontResource by lazy { buildInter_bold() }

/**
 * Call sites must import this extension by name, because it is declared outside the ResourceKeys
 * object.
 */
public val ResourceKeys.font.jetbrains_mono_regular: FontResource
  get() = jetbrains_mono_regular_resource

public val ResourceKeys.font.jetbrains_mono_medium: FontResource
  get() = jetbrains_mono_medium_resource

public val ResourceKeys.font.inter_regular: FontResource
  get() = inter_regular_resource

public val ResourceKeys.font.inter_medium: FontResource
  get() = inter_medium_resource

public val ResourceKeys.font.inter_semibold: FontResource
  get() = inter_semibold_resource

public val ResourceKeys.font.inter_bold: FontResource
  get() = inter_bold_resource

/**
 * The id string is the key the resource is known by; the empty qualifier set makes this single
 * file serve every locale, theme and density.
 */
private fun buildJetbrains_mono_regular(): FontResource = FontResource(
  "font:jetbrains_mono_regular",
  setOf(
    ResourceItem(emptySet(), "composeResources/pos.composeapp.generated.resources/font/jetbrains_mono_regular.ttf", -1, -1),
  )
)

private fun buildJetbrains_mono_medium(): FontResource = FontResource(
  "font:jetbrains_mono_medium",
  setOf(
    ResourceItem(emptySet(), "composeResources/pos.composeapp.generated.resources/font/jetbrains_mono_medium.ttf", -1, -1),
  )
)

private fun buildInter_regular(): FontResource = FontResource(
  "font:inter_regular",
  setOf(
    ResourceItem(emptySet(), "composeResources/pos.composeapp.generated.resources/font/inter_regular.ttf", -1, -1),
  )
)

private fun buildInter_medium(): FontResource = FontResource(
  "font:inter_medium",
  setOf(
    ResourceItem(emptySet(), "composeResources/pos.composeapp.generated.resources/font/inter_medium.ttf", -1, -1),
  )
)

private fun buildInter_semibold(): FontResource = FontResource(
  "font:inter_semibold",
  setOf(
    ResourceItem(emptySet(), "composeResources/pos.composeapp.generated.resources/font/inter_semibold.ttf", -1, -1),
  )
)

/**
 * Each builder returns a fresh object, so sharing comes only from the lazy property that calls it.
 */
private fun buildInter_bold(): FontResource = FontResource(
  "font:inter_bold",
  setOf(
    ResourceItem(emptySet(), "composeResources/pos.composeapp.generated.resources/font/inter_bold.ttf", -1, -1),
  )
)

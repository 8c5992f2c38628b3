/*
 * Resolves stable text keys to Material outlined vector icons for category choices. The options
 * list is the single source of entries, and a private map built from it at object initialization
 * serves lookups. findIcon trims and lowercases the key before the map lookup, so " Bebidas "
 * resolves to the drink icon, while null, blank or unknown keys give null.
 */
package com.brarolia.pos.product.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BakeryDining
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Cookie
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.Egg
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Icecream
import androidx.compose.material.icons.outlined.LocalBar
import androidx.compose.material.icons.outlined.LocalDrink
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.ShoppingBasket
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Catálogo curado de íconos para categorías.
 * Cada ícono se identifica por su [CategoryIconOption.key] (p. ej. "bebidas").
 */
object CategoryIcons {

    /**
     * Entries keep their list order. Each key must already be lowercase and trimmed: findIcon
     * normalizes the caller's key but not these, so a key written "Bebidas" here could never be
     * found.
     */
    val options: List<CategoryIconOption> = listOf(
        CategoryIconOption("bebidas", "Bebidas", Icons.Outlined.LocalDrink),
        CategoryIconOption("licores", "Licores", Icons.Outlined.LocalBar),
        CategoryIconOption("abarrotes", "Abarrotes", Icons.Outlined.ShoppingBasket),
        CategoryIconOption("lacteos", "Lácteos", Icons.Outlined.Icecream),
        CategoryIconOption("huevos", "Huevos", Icons.Outlined.Egg),
        CategoryIconOption("panaderia", "Panadería", Icons.Outlined.BakeryDining),
        CategoryIconOption("carnes", "Carnes", Icons.Outlined.Restaurant),
        CategoryIconOption("frutas", "Frutas y verduras", Icons.Outlined.Eco),
        CategoryIconOption("snacks", "Snacks", Icons.Outlined.Cookie),
        CategoryIconOption("limpieza", "Limpieza", Icons.Outlined.CleaningServices),
        CategoryIconOption("hogar", "Hogar", Icons.Outlined.Home),
        CategoryIconOption("mascotas", "Mascotas", Icons.Outlined.Pets),
        CategoryIconOption("bebes", "Bebés", Icons.Outlined.ChildCare),
        CategoryIconOption("salud", "Salud", Icons.Outlined.LocalHospital),
        CategoryIconOption("general", "General", Icons.Outlined.Category),
    )

    /**
     * If a key repeats, associate keeps the last entry and the earlier icon becomes unreachable.
     * This must stay below options, because object properties initialize in declaration order and
     * options would still be null here otherwise.
     */
    private val iconsByKey = options.associate { it.key to it.icon }

    /** Resuelve el ícono de una clave; null si no existe o viene vacía. */
    fun findIcon(key: String?): ImageVector? =
        key?.trim()?.lowercase()?.let { iconsByKey[it] }
}

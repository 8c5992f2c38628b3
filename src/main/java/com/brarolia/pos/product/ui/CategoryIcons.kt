package com.brarolia.pos.product.ui

import androidx.compose.c.a.c.B
import androidx.compose.c.a.c.D
import androidx.compose.c.a.c.H
import androidx.compose.c.a.c.m
import androidx.compose.c.a.c.n
import androidx.compose.c.a.c.p
import androidx.compose.c.a.c.t
import androidx.compose.c.a.c.u
import androidx.compose.c.a.c.x
import androidx.compose.c.a.c.y
import androidx.compose.c.a.c.z

/**
 * Catálogo curado de íconos para categorías.
 * Cada ícono se identifica por su [CategoryIconOption.key] (p. ej. "bebidas").
 */
object CategoryIcons {

    /**
     * Keys must be lowercase with no surrounding spaces, because findIcon trims and lowercases its
     * input before lookup. Keys must also be unique: associate keeps the last option for a
     * repeated key, so findIcon can never return an earlier one.
     */
    val options: List<CategoryIconOption> = listOf(
        CategoryIconOption("bebidas", "Bebidas", y.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("licores", "Licores", x.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("abarrotes", "Abarrotes", H.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("lacteos", "Lácteos", u.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("huevos", "Huevos", p.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("panaderia", "Panadería", androidx.compose.c.a.c.b_2.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("carnes", "Carnes", D.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("frutas", "Frutas y verduras", n.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("snacks", "Snacks", m.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("limpieza", "Limpieza", androidx.compose.c.a.c.g.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("hogar", "Hogar", t.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("mascotas", "Mascotas", B.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("bebes", "Bebés", androidx.compose.c.a.c.f.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("salud", "Salud", z.a(androidx.compose.c.a.a_2.c.INSTANCE)),
        CategoryIconOption("general", "General", androidx.compose.c.a.c.d.a(androidx.compose.c.a.a_2.c.INSTANCE)),
    )

    /**
     * This must stay below options, because object properties initialize in declaration order.
     * Declared above it, options would not be set yet when this map is built.
     */
    private val iconsByKey = options.associate { it.key to it.icon }

    /** Resuelve el ícono de una clave; null si no existe o viene vacía. */
    fun findIcon(key: String?): androidx.compose.e.h.e.d? =
        key?.trim()?.lowercase()?.let { iconsByKey[it] }
}

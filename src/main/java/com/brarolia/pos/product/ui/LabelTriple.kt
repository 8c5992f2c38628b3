/*
 * Holds a code, name and description together as one private value.
 */
package com.brarolia.pos.product.ui

private class LabelTriple(val code: String, val name: String, val description: String)

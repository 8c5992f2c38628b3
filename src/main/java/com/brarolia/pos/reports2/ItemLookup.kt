package com.brarolia.pos.reports2

import com.brarolia.pos.reports.ReorderRow as ProductItem

/** Tipo de contenido de cada fila de la lista: lee el item del índice y no asigna tipo. */
internal class ItemLookup(private val items: List<ProductItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing throws when the index is out of range; returning null gives every row the same
        // content type.
        items[index]
        return null
    }
}

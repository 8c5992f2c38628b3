package com.brarolia.pos.reports2

class ItemIndexGetter(private val list: List<Any>) : (Int) -> Any? {
    // Tipo de contenido de la fila: se lee el elemento, pero no se asigna ningún tipo.
    override fun invoke(i: Int): Any? {
        // The read throws for an out-of-range index; the result is always null.
        list[i]
        return null
    }
}

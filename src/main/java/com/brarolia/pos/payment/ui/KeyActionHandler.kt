package com.brarolia.pos.payment.ui

import com.brarolia.pos.cart.PosSearchViewModel
import com.brarolia.pos.cart.SearchIntent

/**
 * Maps four keys to search intents and returns true only when one of them was dispatched.
 */
internal class KeyActionHandler(
    private val sink: PosSearchViewModel,
) : Function1<androidx.compose.e.j.b.c, Boolean> {
    override operator fun invoke(event: androidx.compose.e.j.b.c): Boolean {
        val nativeEvent = event.a()
        val eventType = androidx.compose.e.j.b.e.d(nativeEvent)
        // Events of any other type are left unhandled by returning false before the key is read.
        if (!androidx.compose.e.j.b.d.a(eventType, androidx.compose.e.j.b.d.a.c())) return false
        val key = androidx.compose.e.j.b.e.b(nativeEvent)
        return when {
            androidx.compose.e.j.b.b.a(key, androidx.compose.e.j.b.b.a.b()) -> {
                sink.dispatch(SearchIntent.NavigateDown)
                true
            }
            androidx.compose.e.j.b.b.a(key, androidx.compose.e.j.b.b.a.a()) -> {
                sink.dispatch(SearchIntent.NavigateUp)
                true
            }
            androidx.compose.e.j.b.b.a(key, androidx.compose.e.j.b.b.a.D()) -> {
                sink.dispatch(SearchIntent.SubmitResult)
                true
            }
            androidx.compose.e.j.b.b.a(key, androidx.compose.e.j.b.b.a.G()) -> {
                sink.dispatch(SearchIntent.ClearSearch)
                true
            }
            else -> false
        }
    }
}

/*
 * Turns search intents into a single observable search state plus one-shot effects for a product
 * search box. Every change enters through dispatch. A text change cancels any pending job and,
 * from two characters on, launches a job that waits 200 ms and then runs a text search. Submits,
 * index picks and scanner codes either emit a selection effect and reset to a fresh SearchState,
 * or mark a barcode as not found. searchJob is shared by typed searches and barcode lookups, so
 * starting either one cancels whichever is pending.
 */
package com.brarolia.pos.cart

import com.brarolia.pos.sync.DoubleTapGuard
import com.brarolia.pos.sync.ProductSearchRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * ViewModel del buscador de productos del POS.
 *
 * La UI sólo renderiza `searchState` y envía `Intent`.
 */
class PosSearchViewModel(
    private val repository: ProductSearchRepository,
    private val scope: CoroutineScope
) {
    /**
     * Updates either copy this state or replace it with a fresh SearchState, and the fresh
     * SearchState is how every successful selection clears the box.
     */
    private val _searchState = MutableStateFlow(SearchState())
    val searchState: StateFlow<SearchState> = _searchState.asStateFlow()

    /**
     * The buffered channel lets dispatch use trySend without suspending. Through receiveAsFlow,
     * each effect reaches only one collector.
     */
    private val _effects = Channel<SearchEffect>(Channel.BUFFERED)
    val effects: Flow<SearchEffect> = _effects.receiveAsFlow()

    private val queryDebounceGuard = DoubleTapGuard()
    private var searchJob: Job? = null

    fun dispatch(intent: SearchIntent) {
        when (intent) {
            is SearchIntent.UpdateQuery -> {
                val query = intent.query
                // Any edit clears notFoundBarcode, so the not-found prompt disappears as soon as
                // the text changes.
                _searchState.value = _searchState.value.copy(query = query, notFoundBarcode = null)
                queryDebounceGuard.onTap(query.length)
                
                searchJob?.cancel()
                // For example, "a" hides the dropdown, while "ab" waits 200 ms before searching.
                // Typing "abc" inside that window cancels the "ab" search before it runs.
                if (query.length >= 2) {
                    searchJob = scope.launch {
                        delay(200)
                        searchProducts(query)
                    }
                } else {
                    _searchState.value = _searchState.value.copy(
                        results = emptyList(),
                        selectedIndex = -1,
                        isDropdownVisible = false
                    )
                }
            }
            SearchIntent.SubmitResult -> {
                val state = _searchState.value
                // Un envío rápido tras teclear se trata como lectura del escáner.
                if (queryDebounceGuard.isDoubleTap(state.query.length)) {
                    triggerImmediateSearchOrSelect(state.query)
                } else {
                    val index = state.selectedIndex
                    // A selectedIndex of -1 fails this check, so a submit with nothing highlighted
                    // changes nothing.
                    if (index >= 0 && index < state.results.size) {
                        val product = state.results[index]
                        _effects.trySend(SearchEffect.ProductSelected(product))
                        _searchState.value = SearchState()
                    }
                }
            }
            is SearchIntent.SelectResultByIndex -> {
                val index = intent.index
                val state = _searchState.value
                if (index >= 0 && index < state.results.size) {
                    val product = state.results[index]
                    _effects.trySend(SearchEffect.ProductSelected(product))
                    _searchState.value = SearchState()
                }
            }
            SearchIntent.NavigateUp -> {
                val state = _searchState.value
                if (state.results.isNotEmpty()) {
                    val nextIndex = when {
                        // Moving up wraps around: with 3 results, moving up from 0 or from -1
                        // lands on 2.
                        state.selectedIndex <= 0 -> state.results.size - 1
                        else -> state.selectedIndex - 1
                    }
                    _searchState.value = state.copy(selectedIndex = nextIndex)
                }
            }
            SearchIntent.NavigateDown -> {
                val state = _searchState.value
                if (state.results.isNotEmpty()) {
                    val nextIndex = when {
                        // Moving down from the last row wraps to 0. From -1 the else branch gives
                        // 0 as well.
                        state.selectedIndex >= state.results.size - 1 -> 0
                        else -> state.selectedIndex + 1
                    }
                    _searchState.value = state.copy(selectedIndex = nextIndex)
                }
            }
            SearchIntent.ClearSearch -> {
                searchJob?.cancel()
                queryDebounceGuard.reset()
                _searchState.value = SearchState()
                // The focus effect lets the view put the cursor back in the emptied box.
                _effects.trySend(SearchEffect.RequestFocus)
            }
            SearchIntent.RequestFocus -> {
                _effects.trySend(SearchEffect.RequestFocus)
            }
            is SearchIntent.ScannerSubmit -> {
                triggerImmediateSearchOrSelect(intent.barcode)
            }
            is SearchIntent.CreateProduct -> {
                _effects.trySend(SearchEffect.NavigateToCreateProduct(intent.barcode))
                _searchState.value = SearchState()
            }
        }
    }

    /**
     * Looks up one exact code instead of a text search. A match emits ScannerProductSelected and
     * resets the state. A miss leaves an empty dropdown visible with notFoundBarcode set and emits
     * BarcodeNotFound.
     */
    private fun triggerImmediateSearchOrSelect(query: String) {
        queryDebounceGuard.reset()
        searchJob?.cancel()
        // The code is trimmed before both the lookup and the not-found state, so " 7501 " is
        // looked up and reported as "7501".
        val trimmedCode = query.trim()
        searchJob = scope.launch {
            val matchedProduct = repository.findByBarcode(trimmedCode)
            if (matchedProduct != null) {
                _effects.trySend(SearchEffect.ScannerProductSelected(matchedProduct))
                _searchState.value = SearchState()
            } else {
                _searchState.value = _searchState.value.copy(
                    results = emptyList(),
                    selectedIndex = -1,
                    isDropdownVisible = true,
                    notFoundBarcode = trimmedCode
                )
                _effects.trySend(SearchEffect.BarcodeNotFound(trimmedCode))
            }
        }
    }

    /**
     * Runs inside searchJob after the 200 ms delay.
     */
    private suspend fun searchProducts(query: String) {
        val results = repository.search(query)
        // Consultas largas se tratan como código de barras: el desplegable queda visible aunque no haya resultados.
        val isBarcodeSearch = query.length >= 8
        _searchState.value = _searchState.value.copy(
            results = results,
            selectedIndex = if (results.size == 1) 0 else -1,
            isDropdownVisible = results.isNotEmpty() || isBarcodeSearch,
            notFoundBarcode = if (results.isEmpty() && isBarcodeSearch) query else null
        )
    }

    companion object
}

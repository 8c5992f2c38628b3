/*
 * Translates category intents into repository calls and publishes the results as a state flow,
 * plus a buffered channel of one-off dialog events. Every load goes through search, which stores
 * the query, registers a watcher callback that re-runs it, and cancels the previous load so only
 * the newest result reaches state. Update and delete change the active flag in the loaded list
 * first, then undo it through a rollback closure if the call fails. Each successful write re-runs
 * the stored search.
 */
package com.brarolia.pos.category

import com.brarolia.pos.catalog.cache.CatalogApi
import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.data.sync.ChangeWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class CategoryViewModel(
    private val repository: CatalogApi,
    private val scope: CoroutineScope,
    source: Flow<ReportType> = emptyFlow(),
) {
    private val mutableState = MutableStateFlow<CategoryState>(CategoryState.Loading)
    val state: StateFlow<CategoryState> = mutableState.asStateFlow()

    /**
     * trySend never suspends; once the buffer is full, further events are dropped. receiveAsFlow
     * hands each event to only one collector.
     */
    private val eventChannel = Channel<DialogEvent>(Channel.BUFFERED)
    val events: Flow<DialogEvent> = eventChannel.receiveAsFlow()

    /**
     * Kept so that reloads after writes and watcher callbacks reuse the last search.
     */
    private var searchQuery: String? = null
    private var searchJob: Job? = null

    // Reloads the current search whenever the catalog changes.
    private val loader = ChangeWatcher(source, scope)

    fun dispatch(intent: CategoryIntent) {
        when (intent) {
            is CategoryIntent.LoadCategories -> search(intent.search)
            is CategoryIntent.CreateCategory -> scope.launch {
                repository.createCategory(intent.request)
                    .onSuccess {
                        eventChannel.trySend(DialogEvent.ShowSuccess("Categoría creada"))
                        eventChannel.trySend(DialogEvent.DismissDialog)
                        search(searchQuery)
                    }
                    .onFailure { eventChannel.trySend(DialogEvent.ShowError(it.message ?: "Error")) }
            }
            is CategoryIntent.UpdateCategory -> {
                // The flag changes before the call starts, so the list updates immediately. A null
                // isActive gives a rollback that does nothing.
                val rollback = optimisticToggle(intent.id, intent.request.isActive)
                scope.launch {
                    repository.updateCategory(intent.id, intent.request)
                        .onSuccess {
                            eventChannel.trySend(DialogEvent.ShowSuccess("Categoría actualizada"))
                            eventChannel.trySend(DialogEvent.DismissDialog)
                            search(searchQuery)
                        }
                        .onFailure {
                            rollback()
                            eventChannel.trySend(DialogEvent.ShowError(it.message ?: "Error"))
                        }
                }
            }
            is CategoryIntent.DeleteCategory -> {
                // Delete is shown locally as deactivation, setting isActive to false rather than
                // removing the row.
                val rollback = optimisticToggle(intent.id, false)
                scope.launch {
                    repository.deleteCategory(intent.id)
                        .onSuccess {
                            eventChannel.trySend(DialogEvent.ShowSuccess("Categoría desactivada"))
                            search(searchQuery)
                        }
                        .onFailure {
                            rollback()
                            eventChannel.trySend(DialogEvent.ShowError(it.message ?: "Error"))
                        }
                }
            }
        }
    }

    private fun search(query: String?) {
        searchQuery = query
        loader.watch(arrayOf(ReportType.CATALOG)) { search(searchQuery) }
        // A loaded list stays visible during a refresh; Loading is shown only when coming from
        // Loading or Error.
        if (mutableState.value !is CategoryState.CategoryList) {
            mutableState.value = CategoryState.Loading
        }
        // Cancelling the earlier load, together with ensureActive in both handlers, stops a stale
        // response from overwriting a newer one.
        searchJob?.cancel()
        searchJob = scope.launch {
            // Only the first page of 100 is fetched, so totalElements can exceed the number of
            // categories held.
            repository.listCategories(page = 0, size = 100, search = query)
                .onSuccess { ensureActive(); mutableState.value = CategoryState.CategoryList(it.content, it.totalElements) }
                .onFailure { ensureActive(); mutableState.value = CategoryState.Error(it.message ?: "Error al cargar categorías") }
        }
    }

    /**
     * Example: with category "a" active, a request for false shows it inactive at once, and the
     * returned closure sets it back to true. It returns a no-op if active is null, no list is
     * loaded, or the id is absent.
     */
    private fun optimisticToggle(id: String, active: Boolean?): () -> Unit {
        if (active == null) return ::noOpRollback
        val current = mutableState.value as? CategoryState.CategoryList ?: return ::noOpWhenNotLoaded
        val previous = current.categories.firstOrNull { it.id == id }?.isActive ?: return ::noOpWhenMissing
        applyActiveLocally(id, active)
        return { applyActiveLocally(id, previous) }
    }

    /**
     * If state is no longer a list when this runs, such as after a failed reload, the change or
     * rollback is skipped.
     */
    private fun applyActiveLocally(id: String, active: Boolean) {
        val current = mutableState.value as? CategoryState.CategoryList ?: return
        mutableState.value = current.copy(
            categories = current.categories.map { c ->
                if (c.id == id) c.copy(isActive = active) else c
            },
        )
    }

    private fun noOpRollback() {}
    private fun noOpWhenNotLoaded() {}
    private fun noOpWhenMissing() {}
}

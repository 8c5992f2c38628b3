/*
 * Turns a user list into the per-index functions a lazy list asks for, plus a collector for
 * one-shot screen effects. The mapper and selector factories each wrap their arguments in a small
 * private class whose invoke reads users[index] and applies the given per-user function.
 * userListItem does the same for drawing: each call builds a UserListItem and composes one card.
 * onEffect returns a collector that only writes into five MutableState holders the caller creates
 * and reads.
 */
package com.brarolia.pos.audit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.audit.presentation.UiEffect
import com.brarolia.pos.core.ui.components.OptionsMenu
import com.brarolia.pos.core.ui.components.OverflowMenuItem
import com.brarolia.pos.shared.api.dto.UserDto
import kotlinx.coroutines.flow.FlowCollector

// Helpers for the user list: lazy-list key/content-type mappers, the item content and the effect collector
internal object ScaffoldComposables {

    /**
     * Ignores its argument and returns null for every user.
     */
    val NULL_USER_MAPPER: (UserDto) -> Any? = { null }

    /**
     * The returned function looks the user up when it is called, so an index outside 0 until
     * users.size throws IndexOutOfBoundsException.
     */
    fun indexedUserMapper(users: List<UserDto>, mapper: (UserDto) -> Any?): (Int) -> Any? =
        IndexedUserMapper(mapper, users)

    /**
     * Same lookup as indexedUserMapper, applying selector instead of mapper.
     */
    fun indexedUserSelector(users: List<UserDto>, selector: (UserDto) -> Any?): (Int) -> Any? =
        IndexedUserSelector(selector, users)

    /**
     * Each item invocation builds a fresh UserListItem from the captured arguments before
     * composing it.
     */
    fun userListItem(
        users: List<UserDto>,
        selectedId: String,
        selectable: Boolean,
        onSelect: (UserDto) -> Unit,
        onDetail: (UserDto) -> Unit
    ): @Composable (LazyItemScope, Int) -> Unit =
        { scope, i -> UserListItem(users, onSelect, selectedId, selectable, onDetail).invoke(scope, i) }

    /**
     * The collector never reads these states; it only overwrites them as effects arrive.
     */
    fun onEffect(
        isDialogOpen: MutableState<Boolean>,
        selectedUser: MutableState<UserDto?>,
        errorMessage: MutableState<String?>,
        isSaving: MutableState<Boolean>,
        successMessage: MutableState<String?>
    ): FlowCollector<UiEffect> =
        UiEffectCollector(isDialogOpen, selectedUser, errorMessage, isSaving, successMessage)

    private class IndexedUserMapper(
        private val mapper: (UserDto) -> Any?,
        private val users: List<UserDto>
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = mapper(users[index])
    }

    private class IndexedUserSelector(
        private val selector: (UserDto) -> Any?,
        private val users: List<UserDto>
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = selector(users[index])
    }

    private class UserListItem(
        private val users: List<UserDto>,
        private val onSelect: (UserDto) -> Unit,
        private val selectedId: String,
        private val selectable: Boolean,
        private val onDetail: (UserDto) -> Unit
    ) {
        @Composable
fun invoke(scope: LazyItemScope, i: Int) {
    // Throws when i is out of range, the same as the mapper lookups.
    val user = users[i]
    // Keyed on onSelect and user, so the click lambda survives recomposition and is rebuilt only
    // when either changes.
    val onClick = remember(onSelect, user) { { onSelect(user) } }
    // Only a user whose id equals selectedId is drawn selected; when none matches, every card is
    // unselected.
    val isSelected = user.id == selectedId
    // A null result gives the card no trailing slot, which happens whenever selectable is false.
    val content = cardContent(user, onSelect, onDetail, selectable)
    userCard(
        dto = user,
        onClick = onClick,
        selected = isSelected,
        trailing = content
    )
}

        /**
         * When selectable, the trailing slot is an options menu whose items call onSelect or
         * onDetail with this user.
         */
        private fun cardContent(
            user: UserDto,
            onSelect: (UserDto) -> Unit,
            onDetail: (UserDto) -> Unit,
            selectable: Boolean
        ): (@Composable () -> Unit)? =
    if (selectable) {
        { OptionsMenu(userMenuItems(user, onSelect, onDetail)) }
    } else {
        null
    }

    }

    private class UiEffectCollector(
        private val isDialogOpen: MutableState<Boolean>,
        private val selectedUser: MutableState<UserDto?>,
        private val errorMessage: MutableState<String?>,
        private val isSaving: MutableState<Boolean>,
        private val successMessage: MutableState<String?>
    ) : FlowCollector<UiEffect> {
        override suspend fun emit(value: UiEffect) {
            // Covers DismissDialog, ShowSuccess and ShowError; a success only sets its message and
            // leaves the dialog fields untouched.
            when (value) {
                is UiEffect.DismissDialog -> resetDialogState()
                is UiEffect.ShowSuccess -> successMessage.value = value.message
                is UiEffect.ShowError -> showError(value.message)
            }
        }

        /**
         * Clears all four dialog fields together, so the next open starts with no selection, no
         * error and no save in progress; successMessage is kept.
         */
        private fun resetDialogState() {
            isDialogOpen.value = false
            selectedUser.value = null
            errorMessage.value = null
            isSaving.value = false
        }

        /**
         * Leaves isDialogOpen and selectedUser unchanged, so the dialog stays open with the
         * message while saving is marked finished.
         */
        private fun showError(message: String) {
            errorMessage.value = message
            isSaving.value = false
        }
    }
}

/** The options of a user's card: edit the user, or open the user's detail. */
private fun userMenuItems(user: UserDto, onSelect: (UserDto) -> Unit, onDetail: (UserDto) -> Unit) = listOf(
    OverflowMenuItem("Editar", { onSelect(user) }),
    OverflowMenuItem("Ver detalle", { onDetail(user) }),
)

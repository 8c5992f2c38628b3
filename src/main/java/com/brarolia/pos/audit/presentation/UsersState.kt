/*
 * Models the user-admin screen as loading, an error message, or a loaded page of users with a
 * client-side search and role filter applied.
 */
package com.brarolia.pos.audit.presentation

import com.brarolia.pos.shared.api.dto.UserDto

sealed class UsersState {
    data object Loading : UsersState()
    data class UserList(
        val users: List<UserDto>,
        val filteredUsers: List<UserDto>,
        val searchQuery: String = "",
        val selectedRoleFilter: String? = null,
        val totalCount: Long,
        val planLimit: Int,
        val page: Int,
        val totalPages: Int,
    ) : UsersState()
    data class Error(val message: String) : UsersState()
}

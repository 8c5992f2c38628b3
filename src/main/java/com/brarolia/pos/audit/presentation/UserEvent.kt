/*
 * Requests for a user management screen: paging with optional search and role filters, and
 * creating or updating a user from the given request objects.
 */
package com.brarolia.pos.audit.presentation

import com.brarolia.pos.shared.api.dto.CreateUserRequest
import com.brarolia.pos.shared.api.dto.UpdateUserRequest

sealed class UserEvent {
    data class LoadUsers(
        val page: Int = 0,
        val search: String? = null,
        val roleId: String? = null
    ) : UserEvent()

    data class CreateUser(val request: CreateUserRequest) : UserEvent()
    data class UpdateUser(val id: String, val request: UpdateUserRequest) : UserEvent()
    data class Search(val query: String) : UserEvent()
    data class FilterByRole(val role: String?) : UserEvent()
}

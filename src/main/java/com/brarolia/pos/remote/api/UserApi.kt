/*
 * Declares paged user listing with optional search and role filters, plus creating a user and
 * updating one by id, each returning a Result.
 */
package com.brarolia.pos.remote.api

import com.brarolia.pos.shared.api.dto.CreateUserRequest
import com.brarolia.pos.shared.api.dto.PagedResponse
import com.brarolia.pos.shared.api.dto.UpdateUserRequest
import com.brarolia.pos.shared.api.dto.UserDto

interface UserApi {
    suspend fun getUsers(
        page: Int,
        size: Int,
        search: String? = null,
        role: String? = null,
    ): Result<PagedResponse<UserDto>>

    suspend fun createUser(request: CreateUserRequest): Result<UserDto>

    suspend fun updateUser(id: String, request: UpdateUserRequest): Result<UserDto>
}

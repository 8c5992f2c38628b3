/*
 * Suspending role operations, each returning its outcome wrapped in a Result.
 */
package com.brarolia.pos.role.repository

import com.brarolia.pos.shared.api.dto.CreateRoleRequest
import com.brarolia.pos.shared.api.dto.RoleDto
import com.brarolia.pos.shared.api.dto.UpdateRoleRequest

interface RoleRepository {
    suspend fun getRoles(): Result<List<RoleDto>>
    suspend fun createRole(request: CreateRoleRequest): Result<RoleDto>
    suspend fun updateRole(id: String, request: UpdateRoleRequest): Result<RoleDto>
    /**
     * Unlike the other calls, deletion carries no role data on success, only Unit.
     */
    suspend fun deleteRole(id: String): Result<Unit>
}

package com.brarolia.pos.role.state

import com.brarolia.pos.shared.api.dto.CreateRoleRequest
import com.brarolia.pos.shared.api.dto.UpdateRoleRequest

/**
 * Create carries no id, while Update and Delete name an existing role by its id.
 */
sealed class RoleAction {
    data object Load : RoleAction()
    data class Create(val request: CreateRoleRequest) : RoleAction()
    data class Update(val id: String, val request: UpdateRoleRequest) : RoleAction()
    data class Delete(val id: String) : RoleAction()
}

/*
 * Role requests matching the repository's four calls; update and delete target a role by id.
 */
package com.brarolia.pos.role.state

import com.brarolia.pos.shared.api.dto.CreateRoleRequest
import com.brarolia.pos.shared.api.dto.UpdateRoleRequest

sealed class RoleAction {
    /**
     * Needs no parameters, so a single object serves every load request.
     */
    data object LoadRoles : RoleAction()
    data class CreateRole(val request: CreateRoleRequest) : RoleAction()
    data class UpdateRole(val id: String, val request: UpdateRoleRequest) : RoleAction()
    data class DeleteRole(val id: String) : RoleAction()
}

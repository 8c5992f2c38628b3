/*
 * Checks a permission key against a list in which the wildcard "*" grants every key.
 */
package com.brarolia.pos.core.access2

import com.brarolia.pos.shared.api.rbac.Permission

fun hasPermission(permissions: List<String>, key: String): Boolean =
    if (permissions.contains("*")) true else permissions.contains(key)

fun hasPermission(permissions: List<String>, permission: Permission): Boolean =
    hasPermission(permissions, permission.key)

/*
 * Holds a fixed list of four id and role-name pairs. The static getter returns that same list on
 * every call, so all callers share one instance.
 */
package com.brarolia.pos.audit.ui;

import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;

public final class RoleDefaults {
    private static final List<Pair<String, String>> defaultRoles = CollectionsKt.listOf(TuplesKt.to("00000000-0000-0000-0000-000000000001", "Administrador"), TuplesKt.to("00000000-0000-0000-0000-000000000002", "Cajero"), TuplesKt.to("00000000-0000-0000-0000-000000000003", "Encargado de almacen"), TuplesKt.to("00000000-0000-0000-0000-000000000004", "Encargado de compras"));

    public static final List<Pair<String, String>> getDefaultRoles() {
        return defaultRoles;
    }
}

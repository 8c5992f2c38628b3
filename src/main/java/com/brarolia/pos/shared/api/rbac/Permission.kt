/*
 * Catalogue of permissions, each holding a key string, a Spanish label and description, a group,
 * and an assignable flag. Companion lookups map a stored key back to its entry and list the
 * entries a role may be given, grouped by module. Read-only status is derived from the key itself,
 * not stored.
 */
package com.brarolia.pos.shared.api.rbac

/**
 * Permission catalogue. [key] is the "module:action" string a role carries; "*" (all keys) is
 * not an entry. Read keys end in ":read" and are the ones kept in consulta mode.
 */
enum class Permission(
    val key: String,
    val label: String,
    val description: String,
    val group: Group,
    val assignable: Boolean = true,
) {
    SALES_READ("sales:read", "Ver ventas", "Consulta el historial de ventas y sus tickets.", Group.SALES),
    SALES_CREATE("sales:create", "Cobrar", "Registra ventas en el punto de venta.", Group.SALES),
    SALES_VOID("sales:void", "Anular ventas", "Cancela ventas ya cobradas.", Group.SALES),
    CASH_READ("cash:read", "Ver cortes", "Consulta los cortes de caja.", Group.CASH),
    CASH_CLOSE("cash:close", "Hacer corte", "Cierra la caja y registra el efectivo contado.", Group.CASH),
    CATALOG_READ("catalog:read", "Ver catálogo", "Consulta productos, precios y categorías.", Group.CATALOG),
    CATALOG_WRITE("catalog:write", "Editar catálogo", "Crea y modifica productos, precios, categorías y promociones.", Group.CATALOG),
    INVENTORY_READ("inventory:read", "Ver inventario", "Consulta existencias y movimientos.", Group.INVENTORY),
    INVENTORY_WRITE("inventory:write", "Ajustar inventario", "Registra ajustes, mermas y devoluciones.", Group.INVENTORY),
    PURCHASES_READ("purchases:read", "Ver compras", "Consulta compras y proveedores.", Group.PURCHASES),
    PURCHASES_WRITE("purchases:write", "Registrar compras", "Crea compras, recepciones y proveedores.", Group.PURCHASES),
    CUSTOMERS_READ("customers:read", "Ver clientes", "Consulta clientes y su historial.", Group.CUSTOMERS),
    CUSTOMERS_WRITE("customers:write", "Editar clientes", "Crea y modifica clientes.", Group.CUSTOMERS),
    REPORTS_READ("reports:read", "Ver reportes", "Consulta los reportes del negocio.", Group.REPORTS),
    USERS_READ("users:read", "Ver usuarios", "Consulta usuarios, roles y bitácora.", Group.USERS),
    USERS_WRITE("users:write", "Administrar usuarios", "Crea usuarios y edita sus roles.", Group.USERS),
    /**
     * PLAN_MANAGE is the only entry with assignable set to false, so assignableByGroup never
     * returns it.
     */
    PLAN_MANAGE("plan:manage", "Plan y licencia", "Cambia el plan y desvincula equipos; solo el dueño.", Group.USERS, assignable = false),
    ;

    /**
     * Derived from the key's suffix: SALES_READ is read-only and SALES_CREATE is not. Any new key
     * ending in ":read" becomes read-only with no other change.
     */
    val readOnly: Boolean get() = key.endsWith(":read")

    /**
     * Module headings with Spanish labels; a Group with no assignable permission would be absent
     * from assignableByGroup's map.
     */
    enum class Group(val label: String) {
        SALES("Ventas"),
        CASH("Caja"),
        CATALOG("Catálogo"),
        INVENTORY("Inventario"),
        PURCHASES("Compras"),
        CUSTOMERS("Clientes"),
        REPORTS("Reportes"),
        USERS("Usuarios"),
    }

    companion object {
        /**
         * Exact, case-sensitive match on key, so an unknown key, a differently cased key or "*"
         * gives null.
         */
        fun fromKey(key: String): Permission? = entries.firstOrNull { it.key == key }

        /** Assignable permissions by module, both in declaration order. */
        fun assignableByGroup(): Map<Group, List<Permission>> = entries.filter { it.assignable }.groupBy { it.group }
    }
}

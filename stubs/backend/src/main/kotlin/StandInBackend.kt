// Stand-in for the program's own backend ($baseUrl/api/v1/..., see core/session/ApiConfig.java) and for the
// update host (core/update/UpdateManager's latest.json). It serves every call the program makes on loopback:
// sign-in, licence (always refused: free plan), users, roles, audit log, register tenure, outbox pushes and
// pulls, day seals, ticket/cash-close e-mail (written to files) and ticket share links.
// State lives in <data>/state.json, e-mails in <data>/mail/. Settings: stub.port / STUB_PORT (8787),
// stub.data / STUB_DATA (./data), stub.manifest / STUB_MANIFEST (./update-manifest.json).
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.*
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID

fun setting(key: String, env: String, def: String) = System.getProperty(key) ?: System.getenv(env) ?: def
val port = setting("stub.port", "STUB_PORT", "8787").toInt()
val dataDir = File(setting("stub.data", "STUB_DATA", "data")).apply { mkdirs() }
val manifest = File(setting("stub.manifest", "STUB_MANIFEST", "update-manifest.json"))
val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }
val random = SecureRandom()
const val ACCESS_SECONDS = 3600L
const val CAJA_LAPSE_SECONDS = 600L

@Serializable data class Tenant(val id: String, val slug: String, val businessName: String, var permsVersion: Int = 1, val signup: JsonObject)
@Serializable data class Pending(val request: JsonObject, var code: String)
@Serializable data class User(val id: String, val tenantId: String, var name: String, val email: String, val passwordHash: String,
    var roleId: String, var active: Boolean = true, val createdAt: String, var lastLogin: String? = null)
@Serializable data class Role(val id: String, val tenantId: String, var name: String, var description: String,
    var permissions: List<String>, val isSystem: Boolean = false)
@Serializable data class Token(val userId: String, val deviceId: String, val deviceName: String, val refresh: Boolean,
    val expiresAt: Long, var revoked: Boolean = false)
@Serializable data class Caja(val deviceId: String, val label: String, var seenAt: Long)
@Serializable data class Entity(val updatedAt: String, val data: JsonObject)
@Serializable data class Share(val storeName: String, val ticket: JsonElement, val expiresAt: Long)
@Serializable class State(
    val tenants: MutableList<Tenant> = mutableListOf(),
    val pending: MutableMap<String, Pending> = mutableMapOf(),
    val users: MutableList<User> = mutableListOf(),
    val roles: MutableList<Role> = mutableListOf(),
    val audit: MutableList<JsonObject> = mutableListOf(),
    val tokens: MutableMap<String, Token> = mutableMapOf(),
    /** eventId -> tenantId|family|type of every event pushed. */
    val events: MutableMap<String, String> = mutableMapOf(),
    /** tenantId|kind -> entity id -> latest pushed state. */
    val entities: MutableMap<String, MutableMap<String, Entity>> = mutableMapOf(),
    val caja: MutableMap<String, Caja> = mutableMapOf(),
    val shares: MutableMap<String, Share> = mutableMapOf(),
)

val stateFile = File(dataDir, "state.json")
val state: State = if (stateFile.exists()) json.decodeFromString(stateFile.readText()) else State()

class Fail(val status: Int, val code: String, message: String, val details: Map<String, String>? = null) : Exception(message)

class Call(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.path
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    val text = ex.requestBody.readBytes().decodeToString()
    val body: JsonObject get() = runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse { throw Fail(400, "VALIDATION_ERROR", "Cuerpo JSON inválido") }
    val deviceId: String = ex.requestHeaders.getFirst("X-Ventia-Device-Id").orEmpty()
    var tenant: Tenant? = null
    val headers = mutableMapOf<String, String>()
    fun int(k: String, def: Int) = query[k]?.toIntOrNull() ?: def
}

fun now() = Instant.now().toString()
fun newToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
fun uuid() = UUID.randomUUID().toString()
fun hash(salt: String, password: String) =
    MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }
fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun JsonObject.req(k: String): String = s(k)?.takeIf { it.isNotBlank() } ?: throw Fail(400, "VALIDATION_ERROR", "Falta el campo $k")
fun JsonObject.d(k: String): Double = s(k)?.toDoubleOrNull() ?: 0.0
fun JsonObject.arr(k: String): List<JsonObject> = (this[k] as? JsonArray).orEmpty().map { it.jsonObject }
/** A movement's base quantity, negative when it goes out. */
fun JsonObject.signedBase(): Double = d("quantityBase") * (if (s("direction") == "IN") 1 else -1)
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to el(it.second) })
fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull; is JsonElement -> v; is String -> JsonPrimitive(v); is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::el)); else -> JsonPrimitive(v.toString())
}
fun email(v: String) = v.trim().lowercase()
fun slugOf(name: String) = name.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
fun paged(all: List<JsonElement>, c: Call): JsonObject {
    val page = c.int("page", 0).coerceAtLeast(0); val size = c.int("size", 20).coerceAtLeast(1)
    return obj("content" to all.drop(page * size).take(size), "totalElements" to all.size,
        "totalPages" to (all.size + size - 1) / size, "page" to page, "size" to size)
}

// ── Users, roles, audit ──────────────────────────────────────────────────────────────────────────
fun roleOf(id: String) = state.roles.first { it.id == id }
fun roleJson(r: Role) = obj("id" to r.id, "name" to r.name, "permissions" to r.permissions, "description" to r.description,
    "isSystem" to r.isSystem, "isLocked" to r.isSystem)
fun userJson(u: User) = obj("id" to u.id, "name" to u.name, "email" to u.email, "role" to roleJson(roleOf(u.roleId)),
    "isActive" to u.active, "createdAt" to u.createdAt, "lastLogin" to u.lastLogin)
fun userAudit(u: User) = obj("name" to u.name, "email" to u.email, "role" to roleOf(u.roleId).name, "isActive" to u.active).toString()
fun roleAudit(r: Role) = obj("name" to r.name, "description" to r.description, "permissions" to r.permissions).toString()

fun audit(c: Call, t: Tenant, by: User?, action: String, entityType: String, entityId: String?, before: String? = null, after: String? = null) {
    state.audit += obj("id" to uuid(), "tenantId" to t.id, "userId" to by?.id, "userName" to (by?.name ?: "—"), "action" to action,
        "entityType" to entityType, "entityId" to entityId, "beforeData" to before, "afterData" to after,
        "ipAddress" to c.ex.remoteAddress.address.hostAddress, "createdAt" to now())
}

fun loginResponse(t: Tenant, u: User, deviceId: String, deviceName: String): JsonObject {
    val access = newToken(); val refresh = newToken(); val at = Instant.now().epochSecond
    state.tokens.values.removeIf { it.expiresAt < at }
    state.tokens[access] = Token(u.id, deviceId, deviceName, false, at + ACCESS_SECONDS)
    state.tokens[refresh] = Token(u.id, deviceId, deviceName, true, at + 30 * 86400)
    // No licence is ever issued: license stays null and the plan is the free one.
    return obj("accessToken" to access, "refreshToken" to refresh, "expiresIn" to ACCESS_SECONDS,
        "tenantId" to t.id, "tenantSlug" to t.slug, "businessName" to t.businessName, "user" to userJson(u),
        "plan" to "GRATUITO", "license" to null, "permsVersion" to t.permsVersion.toString())
}

fun auth(c: Call): JsonElement? {
    val b = c.body
    return when (c.path.removePrefix("/api/v1/auth/")) {
        "register/start" -> {
            val mail = email(b.req("adminEmail")); val business = b.req("businessName"); b.req("password")
            if (state.users.any { it.email == mail }) throw Fail(409, "EMAIL_ALREADY_EXISTS", "Ese correo ya tiene una cuenta")
            if (state.tenants.any { it.slug == slugOf(business) }) throw Fail(409, "BUSINESS_NAME_EXISTS", "Ya existe un negocio con ese nombre")
            // The verification code is only printed to this stub's console and nothing is sent to
            // the address, whereas the program's backend delivers the code to the person
            // registering. Read the code from the log to complete the verify step.
            state.pending[mail] = Pending(b, code()).also { log("register", "code for $mail: ${it.code} (business slug: ${slugOf(business)})") }
            null
        }
        "register/resend" -> {
            val p = state.pending[email(b.req("email"))] ?: throw Fail(404, "PENDING_REGISTRATION_NOT_FOUND", "No hay registro pendiente")
            p.code = code(); log("register", "new code for ${email(b.req("email"))}: ${p.code}"); null
        }
        "register/verify" -> {
            val mail = email(b.req("email"))
            val p = state.pending[mail] ?: throw Fail(404, "PENDING_REGISTRATION_NOT_FOUND", "No hay registro pendiente")
            if (b.s("code")?.trim() != p.code) throw Fail(400, "CODE_INVALID", "El código no es correcto")
            state.pending.remove(mail)
            val r = p.request; val name = r.req("businessName")
            val t = Tenant(uuid(), slugOf(name), name, signup = JsonObject(r - "password")).also { state.tenants += it }
            val role = Role(uuid(), t.id, "Administrador", "Acceso total", listOf("*"), isSystem = true).also { state.roles += it }
            val id = uuid()
            val u = User(id, t.id, r.s("adminName") ?: mail, mail, hash(id, r.req("password")), role.id, createdAt = now(), lastLogin = now())
            state.users += u
            audit(c, t, u, "TENANT_REGISTERED", "TENANT", t.id, after = obj("name" to name, "email" to mail).toString())
            log("register", "business '$name' created, slug '${t.slug}' (use it to sign in)")
            loginResponse(t, u, c.deviceId, "")
        }
        "login" -> {
            val t = state.tenants.firstOrNull { it.slug == b.s("tenantSlug")?.trim()?.lowercase() }
            val u = state.users.firstOrNull { it.tenantId == t?.id && it.email == email(b.s("email").orEmpty()) }
            if (t == null || u == null) throw Fail(401, "INVALID_CREDENTIALS", "Correo o contraseña incorrectos")
            if (u.passwordHash != hash(u.id, b.s("password").orEmpty())) {
                audit(c, t, u, "LOGIN_FAILED", "USER", u.id, after = obj("email" to u.email, "reason" to "wrong_password").toString())
                throw Fail(401, "INVALID_CREDENTIALS", "Correo o contraseña incorrectos")
            }
            if (!u.active) {
                audit(c, t, u, "LOGIN_FAILED", "USER", u.id, after = obj("email" to u.email, "reason" to "account_disabled").toString())
                throw Fail(403, "ACCOUNT_DISABLED", "Tu cuenta está desactivada")
            }
            u.lastLogin = now()
            audit(c, t, u, "LOGIN", "USER", u.id)
            loginResponse(t, u, c.deviceId, b.s("deviceName").orEmpty())
        }
        "refresh" -> {
            val old = b.s("refreshToken")
            val tok = state.tokens[old]?.takeIf { it.refresh && !it.revoked && it.expiresAt > Instant.now().epochSecond }
                ?: throw Fail(401, "INVALID_REFRESH_TOKEN", "Token de refresco inválido o expirado")
            val u = state.users.first { it.id == tok.userId }
            if (!u.active) throw Fail(401, "ACCOUNT_DISABLED", "Tu cuenta está desactivada")
            state.tokens.remove(old)
            loginResponse(state.tenants.first { it.id == u.tenantId }, u, tok.deviceId, tok.deviceName)
        }
        else -> throw Fail(404, "NOT_FOUND", "No existe ${c.path}")
    }
}

fun code() = "%06d".format(random.nextInt(1_000_000))
fun log(tag: String, msg: String) = println("[$tag] $msg")

fun users(c: Call, t: Tenant, me: User, id: String?): JsonElement? {
    val mine = state.users.filter { it.tenantId == t.id }
    return when {
        c.method == "GET" && id == "sync" -> paged(mine.map { u -> val r = roleOf(u.roleId)
            obj("id" to u.id, "name" to u.name, "roleId" to r.id, "roleName" to r.name, "isActive" to u.active) }, c)
        c.method == "GET" -> {
            val q = c.query["search"]?.lowercase()
            paged(mine.filter { u -> (q == null || q in u.name.lowercase() || q in u.email) && (c.query["roleId"] ?: u.roleId) == u.roleId }
                .sortedBy { it.name.lowercase() }.map(::userJson), c)
        }
        c.method == "POST" && id == null -> {
            val b = c.body; val mail = email(b.req("email"))
            if (mine.any { it.email == mail }) throw Fail(409, "EMAIL_ALREADY_EXISTS", "Ese correo ya tiene una cuenta")
            val role = state.roles.firstOrNull { it.tenantId == t.id && it.id == b.s("roleId") } ?: throw Fail(400, "VALIDATION_ERROR", "El rol no existe")
            val uid = uuid()
            val u = User(uid, t.id, b.req("name"), mail, hash(uid, b.req("password")), role.id, createdAt = now()).also { state.users += it }
            audit(c, t, me, "USER_CREATED", "USER", u.id, after = userAudit(u))
            userJson(u)
        }
        c.method == "PUT" && id != null -> {
            val u = mine.firstOrNull { it.id == id } ?: throw Fail(404, "NOT_FOUND", "El usuario no existe")
            val b = c.body; val before = userAudit(u); val roleBefore = u.roleId; val activeBefore = u.active
            b.s("name")?.takeIf { it.isNotBlank() }?.let { u.name = it }
            b.s("roleId")?.let { r -> u.roleId = state.roles.firstOrNull { it.tenantId == t.id && it.id == r }?.id ?: throw Fail(400, "VALIDATION_ERROR", "El rol no existe") }
            b.s("isActive")?.let { u.active = it.toBoolean() }
            if (!u.active) state.tokens.values.filter { it.userId == u.id }.forEach { it.revoked = true }
            if (u.roleId != roleBefore || u.active != activeBefore) t.permsVersion++
            audit(c, t, me, "USER_UPDATED", "USER", u.id, before, userAudit(u))
            userJson(u)
        }
        else -> throw Fail(405, "METHOD_NOT_ALLOWED", "${c.method} no se admite aquí")
    }
}

fun roles(c: Call, t: Tenant, me: User, id: String?): JsonElement? {
    val mine = state.roles.filter { it.tenantId == t.id }
    val r = id?.let { mine.firstOrNull { it.id == id } ?: throw Fail(404, "NOT_FOUND", "El rol no existe") }
    // The owner's system role ("*") is locked: neither edited nor deleted.
    if (r != null && r.isSystem) throw Fail(409, "ROLE_IS_LOCKED", "El rol ${r.name} está protegido")
    fun fill(role: Role, b: JsonObject) {
        val name = b.req("name")
        if (mine.any { it.id != role.id && it.name.equals(name, true) }) throw Fail(409, "ROLE_NAME_EXISTS", "Ya existe un rol con ese nombre")
        role.name = name; role.description = b.s("description").orEmpty()
        role.permissions = (b["permissions"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: role.permissions
    }
    return when (c.method) {
        "GET" -> JsonArray(mine.map(::roleJson))
        "POST" -> Role(uuid(), t.id, "", "", emptyList()).also { fill(it, c.body); state.roles += it
            audit(c, t, me, "ROLE_CREATED", "ROLE", it.id, after = roleAudit(it)) }.let(::roleJson)
        "PUT" -> (r ?: throw Fail(405, "METHOD_NOT_ALLOWED", "Falta el id del rol")).also { val before = roleAudit(it); fill(it, c.body); t.permsVersion++
            audit(c, t, me, "ROLE_UPDATED", "ROLE", it.id, before, roleAudit(it)) }.let(::roleJson)
        "DELETE" -> {
            if (r == null) throw Fail(405, "METHOD_NOT_ALLOWED", "Falta el id del rol")
            if (state.users.any { it.roleId == r.id }) throw Fail(409, "ROLE_IN_USE", "El rol tiene usuarios asignados")
            state.roles.remove(r); audit(c, t, me, "ROLE_DELETED", "ROLE", r.id, before = roleAudit(r)); null
        }
        else -> throw Fail(405, "METHOD_NOT_ALLOWED", "${c.method} no se admite aquí")
    }
}

// ── Outbox pushes and pulls ──────────────────────────────────────────────────────────────────────
val pulls = mapOf("products/sync" to "product", "categories" to "category", "custom-units" to "custom-unit",
    "custom-base-units" to "custom-base-unit", "sales/sync" to "sale", "sale-returns/sync" to "sale-return",
    "customers/sync" to "customer", "purchasing/suppliers/sync" to "supplier", "purchasing/purchases/sync" to "purchase",
    "inventory/movements/sync" to "movement", "cash-closes/sync" to "cash-close", "inventory/lot-consumptions/sync" to "lot-consumption",
    "inventory/active-lots/sync" to "active-lot", "inventory/lots/sync" to "lot", "promotions/sync" to "promotion",
    "caja-shifts/sync" to "caja-shift", "day-seals/sync" to "day-seal")
val kinds = mapOf("PRODUCT_UPSERTED" to "product", "CATEGORY_UPSERTED" to "category", "CUSTOM_UNIT_UPSERTED" to "custom-unit",
    "CUSTOM_BASE_UNIT_UPSERTED" to "custom-base-unit", "SALE_CREATED" to "sale", "SALE_RETURN_REGISTERED" to "sale-return",
    "CUSTOMER_UPSERTED" to "customer", "SUPPLIER_SAVED" to "supplier", "INVENTORY_MOVEMENT_CREATED" to "movement",
    "STOCK_ADJUSTED" to "movement", "WASTE_REGISTERED" to "movement", "INTERNAL_USE_CREATED" to "movement", "RETURN_PROCESSED" to "movement",
    "CASH_REGISTER_CLOSED" to "cash-close", "LOT_CONSUMED" to "lot-consumption", "ACTIVE_LOT_SET" to "active-lot", "LOT_UPSERTED" to "lot",
    "PROMOTION_UPSERTED" to "promotion", "CAJA_SHIFT_OPENED" to "caja-shift", "STOCK_POLICY_SET" to "stock-policy")
val familyTypes = mapOf("customers" to "CUSTOMER_UPSERTED", "cash-closes" to "CASH_REGISTER_CLOSED", "caja-shifts" to "CAJA_SHIFT_OPENED",
    "sales" to "SALE_CREATED", "sale-returns" to "SALE_RETURN_REGISTERED")
val metaKeys = setOf("eventId", "id", "deviceId", "tenantId", "storeId", "occurredAt", "createdAt", "eventType", "type")

fun entities(t: Tenant, kind: String) = state.entities.getOrPut("${t.id}|$kind") { mutableMapOf() }

/** Event type from the envelope, or from its shape where the envelope carries none (catalog, promotions). */
fun typeOf(family: String, env: JsonObject, e: JsonObject): String? = env.s("eventType") ?: env.s("type") ?: when {
    "customUnit" in env -> "CUSTOM_UNIT_UPSERTED"
    "customBaseUnit" in env -> "CUSTOM_BASE_UNIT_UPSERTED"
    family == "catalog" && e.keys == setOf("productId") -> "PRODUCT_DELETED"
    family == "catalog" -> if ("sku" in e || "baseUnit" in e) "PRODUCT_UPSERTED" else "CATEGORY_UPSERTED"
    family == "promotions" -> if ("promotionId" in e) "PROMOTION_USAGE_INCREMENTED" else "PROMOTION_UPSERTED"
    else -> familyTypes[family]
}

fun store(t: Tenant, family: String, env: JsonObject): String? {
    val eventId = env.s("eventId") ?: env.s("id") ?: return null
    if (eventId in state.events) return eventId
    // Lot events come wrapped ({lot:{…}}, {consumption:{…}}, {activeLot:{…}}): the inner object is the entity.
    val e = (env.values.firstOrNull { it is JsonObject }?.jsonObject ?: JsonObject(env - metaKeys))
        .let { p -> listOf("lot", "consumption", "activeLot").firstNotNullOfOrNull { p[it] as? JsonObject } ?: p }
    val type = typeOf(family, env, e)
    state.events[eventId] = "${t.id}|$family|$type"
    val at = now(); val occurred = env.s("occurredAt") ?: env.s("createdAt") ?: at
    fun patch(kind: String, id: String?, vararg p: Pair<String, Any?>) {
        val m = entities(t, kind); val old = id?.let(m::get) ?: return
        m[id] = Entity(at, JsonObject(old.data + obj(*p)))
    }
    when (type) {
        "PRODUCT_DELETED" -> patch("product", e.s("productId"), "isActive" to false)
        "SALE_VOIDED" -> patch("sale", e.s("saleId"), "status" to "VOIDED", "voidReason" to e.s("reason"), "voidedAt" to occurred, "voidedByUserId" to e.s("userId"))
        "STOCK_POLICY_SET" -> entities(t, "stock-policy").let { m -> val key = e.s("productId").orEmpty()
            if (e.s("stockPolicy") != null) m[key] = Entity(at, e) else m.remove(key) }
        "STOCK_ALERT_CONFIGURED" -> entities(t, "stock-alert")[e.s("productId").orEmpty()] = Entity(at, e)
        // A purchase is kept as the pull serves it: a draft whose lines wait to be received.
        "PURCHASE_CREATED", "PURCHASE_UPDATED" -> entities(t, "purchase")[e.s("id") ?: eventId] = Entity(at, JsonObject(e + obj("status" to "DRAFT",
            "supplierName" to entities(t, "supplier")[e.s("supplierId")]?.data?.s("name"), "updatedAt" to occurred,
            "items" to e.arr("items").map { JsonObject(it + obj("purchaseId" to e.s("id"), "status" to "PENDING")) })))
        "PURCHASE_CANCELLED" -> patch("purchase", e.s("id"), "status" to "CANCELLED", "updatedAt" to occurred)
        "RECEPTION_REGISTERED" -> entities(t, "purchase")[e.s("purchaseId")]?.data?.let { p ->
            val got = e.arr("items").associateBy { it.s("purchaseItemId") }; val lines = p.arr("items")
            patch("purchase", p.s("id"), "status" to e.s("status"), "updatedAt" to occurred, "items" to lines.map { i ->
                val r = got[i.s("id")] ?: return@map i; val q = i.d("receivedQuantity") + r.d("quantity")
                JsonObject(i + obj("receivedQuantity" to q, "quantityReceivedBase" to i.d("quantityReceivedBase") + r.d("quantityBase"),
                    "status" to if (q >= i.d("expectedQuantity") - 0.0001) "COMPLETE" else "PARTIAL"))
            }, "receptions" to p.arr("receptions") + JsonObject(e + obj("items" to e.arr("items").map { r -> JsonObject(r + obj("receivedQuantity" to r["quantity"],
                "productName" to lines.firstOrNull { it.s("id") == r.s("purchaseItemId") }?.s("productName"))) })))
        }
        // A close is served with what the server works out from it: the average ticket, its time and the cashier's name.
        "CASH_REGISTER_CLOSED" -> entities(t, "cash-close")[e.s("id") ?: eventId] = Entity(at, JsonObject(e + obj(
            "averageTicketCents" to e.d("salesCount").toLong().let { n -> if (n > 0) e.d("grandTotalCents").toLong() / n else 0L },
            "createdAt" to (e.s("closedAt") ?: occurred), "userName" to state.users.firstOrNull { it.id == e.s("userId") }?.name)))
        else -> kinds[type]?.let { kind ->
            val id = e.s("id") ?: (if (kind == "active-lot") e.s("productId") else null) ?: eventId
            entities(t, kind)[id] = Entity(at, JsonObject(obj("id" to id) + e))
        }
    }
    // A return raises the returned quantity of the sale's lines, as the pulled sale carries it.
    if (type == "SALE_RETURN_REGISTERED") entities(t, "sale")[e.s("saleId")]?.let { s -> val back = e.arr("items").groupBy { it.s("saleItemId") }
        patch("sale", e.s("saleId"), "lines" to s.data.arr("lines").map { l ->
            JsonObject(l + obj("quantityReturned" to l.d("quantityReturned") + back[l.s("id")].orEmpty().sumOf { it.d("quantity") })) })
    }
    return eventId
}

fun batch(c: Call, t: Tenant, family: String): JsonElement {
    val list = runCatching { json.parseToJsonElement(c.text).jsonArray.map { it.jsonObject } }
        .getOrElse { throw Fail(400, "VALIDATION_ERROR", "Se esperaba un arreglo de eventos") }
    val results = list.mapNotNull { env -> store(t, family, env)?.let { obj("eventId" to it, "accepted" to true, "retryable" to false, "message" to null) } }
    log("events", "$family: ${results.size} of ${list.size} events stored")
    return obj("results" to results, "accepted" to results.size, "rejected" to list.size - results.size)
}

fun pull(c: Call, t: Tenant, kind: String, all: Collection<Entity> = if (kind == "movement") movements(t) else entities(t, kind).values): JsonElement {
    val since = c.query["updatedSince"]?.let { runCatching { Instant.parse(it) }.getOrNull() }
    val inactive = c.query["includeInactive"] == "true"; val voided = c.query["includeVoided"] == "true"
    return paged(all.filter { since == null || Instant.parse(it.updatedAt) > since }.sortedBy { it.updatedAt }
        .map { it.data }.filter { (inactive || it["isActive"] != JsonPrimitive(false)) && (voided || kind != "sale" || it.s("status") != "VOIDED") &&
            (c.query["branchId"] ?: it.s("branchId")) == it.s("branchId") }, c)
}

/**
 * The movements held, in time order, named from the products and users held. Besides the pushed ones there are those the
 * program sends no event for: a reception's lines (their ids come as each line's transferId) and a sale's lines (their ids
 * come as the movementId of the sale's lot consumptions; a voided sale's are left out, as its void puts the stock back).
 */
fun movements(t: Tenant): List<Entity> {
    val pushed = entities(t, "movement"); val sales = entities(t, "sale"); val products = entities(t, "product")
    val received = entities(t, "purchase").values.flatMap { p -> p.data.arr("receptions").flatMap { r -> r.arr("items").map { i ->
        val line = p.data.arr("items").firstOrNull { it.s("id") == i.s("purchaseItemId") }
        val factor = line?.let { it.d("quantityExpectedBase") / it.d("expectedQuantity") }?.takeIf { it > 0.0 && it.isFinite() } ?: 1.0
        Entity(p.updatedAt, obj("id" to i.s("transferId"), "folio" to i.s("invoiceFolio"), "branchId" to r.s("branchId"), "productId" to i.s("productId"),
            "movementType" to "PURCHASE", "direction" to "IN", "quantity" to i["quantity"], "unit" to i.s("unit"), "quantityBase" to i["quantityBase"],
            "baseUnit" to line?.s("baseUnit"), "costPerUnitCents" to Math.round(i.d("unitCostCents") / factor), "reference" to p.data.s("folio"),
            "notes" to "Recepción ${r.s("folio")} — factura ${p.data.s("invoiceFolio")}", "userId" to r.s("userId"), "createdAt" to r.s("createdAt")))
    } } }
    val sold = saleUse(t).groupBy { it.data.s("movementId") }.mapNotNull { (id, cs) -> val c = cs.first().data
        val sale = sales[c.s("saleId")]?.takeIf { it.data.s("status") != "VOIDED" } ?: return@mapNotNull null
        val lines = sale.data.arr("lines"); val n = lines.indexOfFirst { it.s("id") == c.s("saleItemId") }; val l = lines.getOrNull(n) ?: return@mapNotNull null
        Entity(maxOf(sale.updatedAt, cs.maxOf { it.updatedAt }), obj("id" to id, "folio" to "INV-V${sale.data.s("folio")}-${n + 1}",
            "branchId" to sale.data.s("branchId"), "productId" to l.s("productId"), "movementType" to "SALE", "direction" to "OUT",
            "quantity" to l["quantity"], "unit" to l.s("selectedUnit"), "quantityBase" to l["quantityInBaseUnit"], "baseUnit" to l.s("baseUnit"),
            "costPerUnitCents" to null, "reference" to sale.data.s("folio"), "notes" to null, "userId" to sale.data.s("userId"), "createdAt" to c.s("consumedAt")))
    }
    val stock = mutableMapOf<String?, Double>()
    return (pushed.values + (received + sold).filter { it.data.s("id") !in pushed }).sortedBy { it.data.s("createdAt") }.map { m ->
        val d = m.data; val p = products[d.s("productId")]?.data; val before = stock[d.s("productId")] ?: 0.0
        stock[d.s("productId")] = before + d.signedBase()
        Entity(m.updatedAt, JsonObject(obj("productName" to (p?.s("name") ?: ""), "productSku" to p?.s("sku"), "stockBefore" to before,
            "stockAfter" to stock[d.s("productId")], "userName" to state.users.firstOrNull { it.id == d.s("userId") }?.name) + d))
    }
}

/** Lot consumptions of sale lines: their movementId is the sale line's movement (returns and voids consume negative quantities). */
fun saleUse(t: Tenant) = entities(t, "lot-consumption").values.filter { it.data.s("saleId") != null && it.data.d("quantity") > 0.0 }

/** Stock on hand per branch and product: the sum of the movements held, named from the product held. */
fun stockLevels(t: Tenant): List<Entity> = movements(t).groupBy { it.data.s("branchId") to it.data.s("productId") }.map { (k, ms) ->
    val last = ms.last().data; val p = entities(t, "product")[k.second]?.data; val cat = p?.arr("categories")?.firstOrNull()
    // The minimum set on a device (its latest STOCK_ALERT_CONFIGURED; 0 clears it) stands over the product's minStock.
    val alert = entities(t, "stock-alert")[k.second]; val updated = maxOf(ms.maxOf { it.updatedAt }, alert?.updatedAt.orEmpty())
    val minimum = if (alert == null) p?.get("minStock") else alert.data.d("minimumStock").takeIf { it > 0.0 }
    Entity(updated, obj("productId" to k.second, "productName" to last.s("productName"), "sku" to (p?.s("sku") ?: ""), "barcode" to p?.s("barcode"),
        "categoryId" to cat?.s("id"), "categoryName" to cat?.s("name"), "branchId" to k.first, "baseUnit" to (p?.s("baseUnit") ?: last.s("baseUnit")),
        "currentStock" to ms.sumOf { it.data.signedBase() }, "minimumStock" to minimum,
        "lastMovementAt" to last.s("createdAt"), "lastMovementType" to last.s("movementType"), "updatedAt" to updated))
}

fun daySeal(c: Call, t: Tenant): JsonElement {
    val m = c.body; val at = now()
    // Sale and reception movements arrive inside other events (see movements): a consumption's movementId, a reception line's transferId.
    val known = state.events.filterValues { it.startsWith(t.id) }.keys + state.entities.filterKeys { it.startsWith(t.id) }.values.flatMap { it.keys } +
        movements(t).mapNotNull { it.data.s("id") } + saleUse(t).mapNotNull { it.data.s("movementId") }
    val families = (m["families"] as? JsonArray).orEmpty().map { it.jsonObject }.map { f ->
        val ids = (f["eventIds"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
        obj("family" to f.s("familyName"), "expected" to ids.size, "present" to ids.count { it in known })
    }
    val expected = families.sumOf { it.s("expected")!!.toInt() }; val missing = expected - families.sumOf { it.s("present")!!.toInt() }
    val sealed = missing == 0; val day = m.req("businessDate"); val register = m.s("registerId").orEmpty()
    val closeId = (m["families"] as? JsonArray).orEmpty().map { it.jsonObject }.firstOrNull { it.s("familyName") == "CASH_CLOSES" }
        ?.get("eventIds")?.jsonArray?.firstOrNull()?.jsonPrimitive?.content.orEmpty()
    entities(t, "day-seal")["$day|$register"] = Entity(at, obj("businessDate" to day, "registerId" to register, "branchId" to m.s("branchId"),
        "closeId" to closeId, "sealed" to sealed, "sealedAt" to at.takeIf { sealed }, "verifiedAt" to at,
        "documentsExpected" to expected, "documentsPresent" to expected - missing, "updatedAt" to at))
    log("day-seal", "$day register $register: expected $expected, missing $missing")
    return obj("businessDate" to day, "sealed" to sealed, "expectedCount" to expected, "missingCount" to missing,
        "sealedAt" to at.takeIf { sealed }, "verifiedAt" to at, "families" to families)
}

fun stockPolicy(t: Tenant): JsonElement {
    val m = entities(t, "stock-policy")
    return obj("policy" to (m[""]?.data?.s("stockPolicy") ?: "WARN"),
        "overrides" to m.filterKeys { it.isNotEmpty() }.map { (k, v) -> obj("productId" to k, "policy" to v.data.s("stockPolicy")) })
}

fun freshness(t: Tenant): JsonElement {
    val last = state.entities.filterKeys { it.startsWith(t.id) }.values.flatMap { it.values }.maxOfOrNull { it.updatedAt }
    return obj("lastEventAt" to last, "eventCount" to state.events.values.count { it.startsWith(t.id) })
}

// ── Register tenure ──────────────────────────────────────────────────────────────────────────────
fun claim(c: Call, t: Tenant, tok: Token): JsonElement? {
    val held = state.caja[t.id]; val nowS = Instant.now().epochSecond
    if (held != null && held.deviceId != c.deviceId && c.query["evict"] != "true" && nowS - held.seenAt < CAJA_LAPSE_SECONDS)
        throw Fail(409, "CAJA_SESSION_ACTIVE", "La caja está abierta en otro equipo", mapOf("activeDeviceLabel" to held.label))
    state.caja[t.id] = Caja(c.deviceId, tok.deviceName.ifBlank { c.deviceId }, nowS)
    log("caja", "held by ${state.caja[t.id]!!.label}" + if (held != null && held.deviceId != c.deviceId) " (taken from ${held.label})" else "")
    return null
}

// ── E-mail (to files) and share links ────────────────────────────────────────────────────────────
fun render(e: JsonElement?, prefix: String = ""): String = when (e) {
    is JsonObject -> e.entries.joinToString("") { (k, v) -> render(v, if (prefix.isEmpty()) k else "$prefix.$k") }
    is JsonArray -> e.withIndex().joinToString("") { (i, v) -> render(v, "$prefix[$i]") }
    null, JsonNull -> ""
    else -> "$prefix: ${e.jsonPrimitive.content}\n"
}

fun mail(to: String, subject: String, body: String) {
    val f = File(dataDir, "mail/${now().replace(':', '-')}-${newToken().take(6)}.txt")
    f.parentFile.mkdirs()
    f.writeText("To: $to\nSubject: $subject\nDate: ${now()}\n\n$body")
    log("mail", "to $to written to $f")
}

fun share(c: Call): JsonElement? {
    val id = c.path.removePrefix("/t/")
    val s = state.shares[id]?.takeIf { it.expiresAt > Instant.now().epochSecond } ?: throw Fail(404, "NOT_FOUND", "El enlace no existe o ya venció")
    c.headers["Content-Type"] = "text/plain; charset=utf-8"
    return JsonPrimitive("${s.storeName}\n\n${render(s.ticket)}")
}

// ── Routing ──────────────────────────────────────────────────────────────────────────────────────
fun route(c: Call): JsonElement? {
    if (c.path.startsWith("/t/")) return share(c)
    if (c.path == "/descargas/desktop/latest.json") return json.parseToJsonElement(manifest.readText())
    if (c.path.startsWith("/descargas/")) {
        val f = File(dataDir, "descargas/" + File(c.path).name).takeIf { it.isFile } ?: throw Fail(404, "NOT_FOUND", "No existe ${c.path}")
        c.headers["Content-Type"] = "application/octet-stream"; c.headers["file"] = f.path; return null
    }
    if (c.path.startsWith("/api/v1/auth/") && c.method == "POST") return auth(c)
    val tok = c.ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { state.tokens[it] }
        ?.takeIf { !it.refresh && it.expiresAt > Instant.now().epochSecond }
    if (tok?.revoked == true) c.headers["X-Ventia-Session"] = "revoked"
    if (tok == null || tok.revoked) throw Fail(401, "UNAUTHORIZED", "Sesión inválida o expirada")
    val me = state.users.first { it.id == tok.userId }
    val t = state.tenants.first { it.id == me.tenantId }.also { c.tenant = it }
    val p = c.path.removePrefix("/api/v1/"); val parts = p.split('/')
    val post = c.method == "POST"
    return when {
        p == "session/logout" && post -> {
            state.tokens.entries.removeIf { it.value.userId == me.id && it.value.deviceId == tok.deviceId }
            if (state.caja[t.id]?.deviceId == c.deviceId) state.caja.remove(t.id)
            audit(c, t, me, "LOGOUT", "USER", me.id); null
        }
        p == "session/heartbeat" && post -> {
            state.caja[t.id]?.takeIf { it.deviceId == c.deviceId }?.seenAt = Instant.now().epochSecond
            log("heartbeat", "${tok.deviceName.ifBlank { c.deviceId }}: ${c.body.s("pendingCount")} pending, ${c.body.s("deadCount")} dead"); null
        }
        p == "session/claim-caja" && post -> claim(c, t, tok)
        // Refused: no signed licence (it fails verification, so the program reads it as rejected) and the free plan.
        p == "tenant/license" -> obj("license" to "", "plan" to "GRATUITO", "revoked" to true)
        p == "tenant/sync-status" -> obj("version" to (listOf("product", "category", "custom-unit", "custom-base-unit")
            .flatMap { entities(t, it).values }.maxOfOrNull { it.updatedAt } ?: Instant.EPOCH.toString()))
        p == "tenant/data-freshness" -> freshness(t)
        parts[0] == "events" && parts.size == 3 && parts[2] == "batch" && post -> batch(c, t, parts[1])
        p == "day-seals" && post -> daySeal(c, t)
        p == "inventory/stock-policy" -> stockPolicy(t)
        p == "inventory/stock-levels/sync" && c.method == "GET" -> pull(c, t, "stock-level", stockLevels(t))
        c.method == "GET" && p in pulls -> pull(c, t, pulls.getValue(p))
        parts[0] == "users" && parts.size <= 2 -> users(c, t, me, parts.getOrNull(1))
        parts[0] == "roles" && parts.size <= 2 -> roles(c, t, me, parts.getOrNull(1))
        p == "audit-log" -> paged(state.audit.filter { a -> a.s("tenantId") == t.id &&
            listOf("userId", "action", "entityType").all { k -> c.query[k].let { it == null || it == a.s(k) } } }.reversed(), c)
        p == "tickets/email" && post -> c.body.let { b ->
            mail(b.req("email"), "Tu ticket de ${b.s("storeName")}", "Hola ${b.s("customerName").orEmpty()},\n\n" +
                "Gracias por tu compra en ${b.s("storeName")}.\n\n${render(b["ticketData"])}"); null }
        p == "tickets/share-link" && post -> c.body.let { b ->
            val id = newToken().take(16); val exp = Instant.now().plusSeconds(7 * 86400)
            state.shares[id] = Share(b.s("storeName").orEmpty(), b["ticketData"] ?: JsonNull, exp.epochSecond)
            // The link points at this stub's loopback address and port, so it opens only on the
            // machine running the stub. A share link from the program's backend is meant to be
            // opened by a customer on another device.
            obj("url" to "http://127.0.0.1:$port/t/$id", "expiresAt" to exp.toString()) }
        p == "reports/cash-close/email" && post -> c.body.let { b ->
            mail(b.req("email"), "Corte de caja de ${t.businessName}", (b.s("comment")?.let { "$it\n\n" } ?: "") + render(b["dto"])); null }
        else -> throw Fail(404, "NOT_FOUND", "No existe ${c.method} ${c.path}")
    }
}

fun main() {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { ex ->
        val c = Call(ex)
        val (status, out) = try {
            val r = route(c)
            (if (r == null && c.headers["file"] == null) 204 else 200) to r
        } catch (f: Fail) {
            f.status to obj("message" to f.message, "code" to f.code, "details" to f.details?.let { d -> obj(*d.toList().toTypedArray()) })
        } catch (e: Exception) {
            e.printStackTrace(); 500 to obj("message" to (e.message ?: "Error interno"), "code" to "INTERNAL_ERROR", "details" to null)
        }
        if (c.method != "GET") stateFile.writeText(json.encodeToString(state))
        c.tenant?.let { ex.responseHeaders.set("X-Ventia-Perms-Version", it.permsVersion.toString()) }
        c.headers.filterKeys { it != "file" }.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        val bytes = c.headers["file"]?.let { File(it).readBytes() }
            ?: (out as? JsonPrimitive)?.takeIf { it.isString }?.content?.toByteArray() ?: out?.toString()?.toByteArray()
        if (bytes != null && "Content-Type" !in c.headers) ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes == null) -1 else bytes.size.toLong())
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
        println("${c.method} ${c.path} -> $status")
    }
    server.start()
    println("Stand-in backend on http://127.0.0.1:$port (data in ${dataDir.absolutePath}); sign-in codes are printed here.")
}

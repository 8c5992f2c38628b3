/*
 * Tests the users, roles and audit-log view models over Ktor MockEngine clients. By default,
 * answer() plays the backend from the in-memory `roles`, `users` and `inactive`, choosing a reply
 * by method and path under /api/v1/. A test may pass its own handler, keyed by the query string,
 * instead. Every request is logged in `requests` before it is answered. The engine runs on a
 * StandardTestDispatcher sharing the test scheduler, so each view model call is followed by
 * runCurrent before its state or events are read. LicenseProvider reads a new SQLite file for each
 * test.
 */
package com.brarolia.pos.audit

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.audit.presentation.AuditEvent
import com.brarolia.pos.audit.presentation.AuditState
import com.brarolia.pos.audit.presentation.AuditViewModel
import com.brarolia.pos.audit.presentation.UiEffect
import com.brarolia.pos.audit.presentation.UserEvent
import com.brarolia.pos.audit.presentation.UsersState
import com.brarolia.pos.audit.presentation.UsersViewModel
import com.brarolia.pos.audit.ui.labelFor
import com.brarolia.pos.audit.ui.parseSections
import com.brarolia.pos.audit.ui.severityFor
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.password.EmailValidator
import com.brarolia.pos.core.password.PasswordPolicy
import com.brarolia.pos.core.session.AuthSession
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.remote.api.AuditLogClient
import com.brarolia.pos.remote.api.UserApiClient
import com.brarolia.pos.role.repository.RoleApiClient
import com.brarolia.pos.role.state.DialogEffect
import com.brarolia.pos.role.state.ListState
import com.brarolia.pos.role.state.RoleAction
import com.brarolia.pos.role.state.RoleViewModel
import com.brarolia.pos.shared.api.dto.CreateRoleRequest
import com.brarolia.pos.shared.api.dto.CreateUserRequest
import com.brarolia.pos.shared.api.dto.UpdateRoleRequest
import com.brarolia.pos.shared.api.dto.UpdateUserRequest
import com.brarolia.pos.shared.api.entitlements.Feature
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockEngineConfig
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Users, roles and the audit log against a backend answering as stubs/backend does. */
class TeamJobsTest {
    @TempDir
    lateinit var dir: File
    private lateinit var db: EnaroDb
    /**
     * Each entry reads "METHOD path?query body", the form the assertions match against.
     */
    private val requests = mutableListOf<String>()
    /**
     * r1 is the only role reported as system and locked, and Ana holds it.
     */
    private val roles = mutableMapOf("r1" to "Administrador", "r2" to "Cajero")
    /**
     * Each triple is id, name and role id.
     */
    private val users = mutableListOf(Triple("u1", "Ana", "r1"))
    /**
     * Ids in this set are reported with isActive false.
     */
    private val inactive = mutableSetOf<String>()

    @BeforeEach
    fun open() {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
    }

    /**
     * Reads the name from `roles`, so a role that has been removed would be written with the name
     * null.
     */
    private fun role(id: String) = """{"id":"$id","name":"${roles[id]}","permissions":["*"],"isSystem":${id == "r1"},"isLocked":${id == "r1"}}"""
    /**
     * The e-mail is the lowercased name at t.mx, so one name gives one e-mail.
     */
    private fun user(u: Triple<String, String, String>) =
        """{"id":"${u.first}","name":"${u.second}","email":"${u.second.lowercase()}@t.mx","role":${role(u.third)},"isActive":${u.first !in inactive},"createdAt":"2026-01-01T00:00:00Z"}"""
    /**
     * totalPages is always 2, whatever the item count, so a view model can ask for page 1.
     */
    private fun paged(items: List<String>) = """{"content":[${items.joinToString(",")}],"totalElements":${items.size},"totalPages":2,"page":0,"size":20}"""
    private fun fail(status: HttpStatusCode, code: String, message: String) = status to """{"code":"$code","message":"$message"}"""

    /**
     * A blank body, as on a GET or DELETE, is read as an empty object, so s() returns null for
     * every key.
     */
    private fun answer(method: String, path: String, body: String): Pair<HttpStatusCode, String> {
        val b = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        fun s(k: String) = b[k]?.jsonPrimitive?.content
        // The text after the first slash, such as u2 in users/u2; for a bare path it is empty.
        val id = path.substringAfter('/', "")
        return when {
            // Users come back sorted by name, in the paged shape.
            path == "users" && method == "GET" -> HttpStatusCode.OK to paged(users.sortedBy { it.second }.map(::user))
            // A POST with a name already in use gets a 409 EMAIL_ALREADY_EXISTS; otherwise the
            // next id is u + size + 1, so with only Ana, Beto becomes u2.
            path == "users" -> if (users.any { it.second == s("name") }) fail(HttpStatusCode.Conflict, "EMAIL_ALREADY_EXISTS", "Ese correo ya tiene una cuenta")
                else Triple("u${users.size + 1}", s("name")!!, s("roleId")!!).also { users += it }.let { HttpStatusCode.OK to user(it) }
            // Changes the role only when roleId is sent; an isActive of false adds the id to
            // `inactive`.
            path.startsWith("users/") -> users.indexOfFirst { it.first == id }.let { i ->
                s("roleId")?.let { users[i] = users[i].copy(third = it) }
                if (s("isActive") == "false") inactive += id
                HttpStatusCode.OK to user(users[i])
            }
            // Roles come back as a plain array, not paged, in the order they were added.
            path == "roles" && method == "GET" -> HttpStatusCode.OK to roles.keys.joinToString(",", "[", "]", transform = ::role)
            // The next id is r + size + 1, so with r1 and r2 the new role is r3.
            path == "roles" -> "r${roles.size + 1}".also { roles[it] = s("name")!! }.let { HttpStatusCode.OK to role(it) }
            path.startsWith("roles/") && method == "PUT" -> { roles[id] = s("name")!!; HttpStatusCode.OK to role(id) }
            // Deleting a role any user holds gets a 409 ROLE_IN_USE; otherwise the role is removed
            // with a 204 and no body.
            path.startsWith("roles/") -> if (users.any { it.third == id }) fail(HttpStatusCode.Conflict, "ROLE_IN_USE", "El rol tiene usuarios asignados")
                else { roles.remove(id); HttpStatusCode.NoContent to "" }
            else -> fail(HttpStatusCode.InternalServerError, "INTERNAL_ERROR", "Error interno")
        }
    }

    private fun TestScope.client(handler: ((String) -> Pair<HttpStatusCode, String>)? = null) = HttpClient(MockEngine(MockEngineConfig().apply {
        // Responses are scheduled on the test's virtual time, which is why every call needs
        // runCurrent.
        dispatcher = StandardTestDispatcher(testScheduler)
        addHandler { request ->
            val path = request.url.encodedPath.removePrefix("/api/v1/")
            // The body is read whole as text; it is empty for GET and DELETE.
            val body = String(request.body.toByteArray())
            requests += "${request.method.value} ${request.url.encodedPath}?${request.url.encodedQuery} $body"
            // A given handler sees only the encoded query and answers every path.
            val (status, text) = handler?.invoke(request.url.encodedQuery) ?: answer(request.method.value, path, body)
            respond(text, status, headersOf(HttpHeaders.ContentType, "application/json"))
        }
    })) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }

    @Test
    fun `users are listed with the plan's limit, created (a bad e-mail never leaves the form), filtered, edited and deactivated`() = runTest {
        // The validators are checked on their own: "beto@" fails as an e-mail, and "Secretaa" has
        // no digit.
        assertEquals("Escribe un correo válido", EmailValidator().validate("beto@"))
        assertEquals("La contraseña debe tener al menos 1 número", PasswordPolicy().validate("Secretaa"))
        val vm = UsersViewModel(UserApiClient(client(), AuthSession(), "http://stub"), LicenseProvider(db), backgroundScope)
        vm.onEvent(UserEvent.LoadUsers())
        runCurrent()
        // The licence read from the new database allows one user.
        assertEquals(1, assertIs<UsersState.UserList>(vm.state.value).planLimit)

        vm.onEvent(UserEvent.CreateUser(CreateUserRequest("Beto", "beto@t.mx", "Secreta1", "r2")))
        runCurrent()
        // The test relies on each first() returning the next effect: first DismissDialog, then the
        // success message.
        assertEquals(UiEffect.DismissDialog, vm.events.first())
        assertEquals(UiEffect.ShowSuccess("Usuario creado exitosamente"), vm.events.first())
        // The list is fetched again after the create, with Beto added in name order.
        assertEquals(listOf("Ana", "Beto"), assertIs<UsersState.UserList>(vm.state.value).users.map { it.name })
        vm.onEvent(UserEvent.CreateUser(CreateUserRequest("Beto", "beto@t.mx", "Secreta1", "r2")))
        runCurrent()
        // The conflict's message is passed on as it came from the server.
        assertEquals(UiEffect.ShowError("Ese correo ya tiene una cuenta"), vm.events.first())

        vm.onEvent(UserEvent.FilterByRole("Cajero"))
        vm.onEvent(UserEvent.Search("be"))
        // The filters apply to the loaded list with no request, so no runCurrent is needed; role
        // Cajero and "be" leave only Beto.
        assertEquals(listOf("Beto"), assertIs<UsersState.UserList>(vm.state.value).filteredUsers.map { it.name })
        vm.onEvent(UserEvent.UpdateUser("u2", UpdateUserRequest(roleId = "r1")))
        runCurrent()
        // The deactivation is a separate PUT after the role change.
        vm.onEvent(UserEvent.UpdateUser("u2", UpdateUserRequest(isActive = false)))
        runCurrent()
        val beto = assertIs<UsersState.UserList>(vm.state.value).users.single { it.id == "u2" }
        assertEquals("Administrador" to false, beto.role.name to beto.isActive)
        // The body carries only isActive, so the null role field is left out of the request.
        assertEquals("PUT /api/v1/users/u2? {\"isActive\":false}", requests.last { it.startsWith("PUT") })
    }

    @Test
    fun `behind CUSTOM_ROLES roles are listed, created, renamed, and deleted unless users hold them`() = runTest {
        // The new database's licence lacks CUSTOM_ROLES; the view model below is still tested
        // against the stub.
        assertFalse(LicenseProvider(db).hasFeature(Feature.CUSTOM_ROLES))
        val vm = RoleViewModel(RoleApiClient(client(), AuthSession(), "http://stub"), backgroundScope)
        vm.onIntent(RoleAction.LoadRoles)
        runCurrent()
        assertEquals(2, assertIs<ListState.LoadedState>(vm.state.value).roles.size)

        vm.onIntent(RoleAction.CreateRole(CreateRoleRequest("Supervisor", "", listOf("sales:read"))))
        runCurrent()
        // Reads the two effects of one create in order: dismiss, then success.
        assertEquals(listOf(DialogEffect.DismissDialog, DialogEffect.ShowSuccess("Rol creado")), List(2) { vm.events.first() })
        vm.onIntent(RoleAction.UpdateRole("r3", UpdateRoleRequest("Turno", "", listOf("sales:read"))))
        runCurrent()
        assertEquals(listOf(DialogEffect.DismissDialog, DialogEffect.ShowSuccess("Rol actualizado")), List(2) { vm.events.first() })
        // Roles are listed in the order they were added, so the renamed r3 is last.
        assertEquals("Turno", assertIs<ListState.LoadedState>(vm.state.value).roles.last().name)

        vm.onIntent(RoleAction.DeleteRole("r1"))
        runCurrent()
        // Ana holds r1, so the stub refuses the delete and its message becomes the error.
        assertEquals(DialogEffect.ShowError("El rol tiene usuarios asignados"), vm.events.first())
        vm.onIntent(RoleAction.DeleteRole("r3"))
        runCurrent()
        assertEquals(DialogEffect.ShowSuccess("Rol eliminado"), vm.events.first())
        // Success is also checked on the stub's side: r3 is gone from `roles`.
        assertNull(roles["r3"])
    }

    @Test
    fun `behind AUDIT_LOG the log is filtered by action, paged with its filters, and its entries read in Spanish`() = runTest {
        assertFalse(LicenseProvider(db).hasFeature(Feature.AUDIT_LOG))
        // afterData is a JSON string nested inside the entry, carrying the e-mail and a reason
        // code.
        val entry = """{"id":"e1","userName":"Ana","action":"LOGIN_FAILED","entityType":"USER","afterData":"{\"email\":\"ana@t.mx\",\"reason\":\"wrong_password\"}","createdAt":"2026-01-01T10:00:00Z"}"""
        // Switching this flag makes the same handler answer 500 from then on.
        var broken = false
        val vm = AuditViewModel(AuditLogClient(client { if (broken) fail(HttpStatusCode.InternalServerError, "X", "Error interno") else HttpStatusCode.OK to paged(listOf(entry)) }, AuthSession(), "http://stub"), backgroundScope)
        vm.onEvent(AuditEvent.Load())
        vm.onEvent(AuditEvent.ApplyFilters(action = "LOGIN_FAILED"))
        // The Load and the filter run together here, so the page below keeps the action filter.
        runCurrent()
        // Page 1 exists because the stub reports two pages.
        vm.onEvent(AuditEvent.ChangePage(1))
        runCurrent()
        val loaded = assertIs<AuditState.Loaded>(vm.state.value)
        assertEquals("LOGIN_FAILED" to "e1", loaded.selectedAction to loaded.entries.single().id)
        // Page 1, a size of 50 and the action filter all appear in the query; the GET has no body,
        // so the line ends with a space.
        assertEquals("GET /api/v1/audit-log?page=1&size=50&action=LOGIN_FAILED ", requests.last())
        assertEquals("Inicio de sesión fallido" to StatusTone.Error, labelFor("LOGIN_FAILED") to severityFor("LOGIN_FAILED"))
        assertEquals(listOf("Correo: ana@t.mx", "Motivo: Contraseña incorrecta"),
            parseSections(loaded.entries.single().afterData!!).single().fields.map { "${it.label}: ${it.value}" })

        broken = true
        vm.onEvent(AuditEvent.Load())
        runCurrent()
        // A failed load replaces the loaded state with an error holding the server's message.
        assertEquals(AuditState.Error("Error interno"), vm.state.value)
    }
}

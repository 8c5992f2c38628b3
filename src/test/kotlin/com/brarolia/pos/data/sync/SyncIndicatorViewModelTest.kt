/*
 * Tests the Home sync indicator in two ways. The first builds SyncIndicatorViewModel on a fresh
 * database with no licence and always-online connectivity. Its SyncWorker and the SyncManager's
 * HTTP engine throw on any use, so the free plan must keep the indicator hidden and idle without
 * calling them. The second calls SyncStatus.build directly with cloud sync granted, to check which
 * mode wins when several conditions hold at once.
 */
package com.brarolia.pos.data.sync

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.core.binding.DeviceInstallationId
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.sync.ConnectivityObserver
import com.brarolia.pos.sync.SqlOutboxRepository
import com.brarolia.pos.sync.SyncManager
import com.brarolia.pos.sync.ui.SyncStatus
import com.brarolia.pos.sync.ui.SyncStatus.StatusVisibility
import com.brarolia.pos.sync.ui.SyncStatus.SyncMode
import com.brarolia.pos.sync2.DataFreshnessSource
import com.brarolia.pos.sync2.SyncWorker
import com.brarolia.pos.shared.api.dto.DataFreshnessDto
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The sync indicator of the Home screen. */
class SyncIndicatorViewModelTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `on the free plan the indicator stays hidden, refresh does nothing, and collapsing is remembered`() = runTest {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        val db = EnaroDb(driver)
        val online = object : ConnectivityObserver {
            override val online = MutableStateFlow(true)
            override fun startMonitoring() {}
        }
        // Both methods throw, so any sync attempt on the free plan would fail the test.
        val gated = object : SyncWorker {
            override val changes = emptyFlow<ReportType>()
            override suspend fun syncAll() = error("sin CLOUD_SYNC no se sincroniza")
            override suspend fun process(report: ReportType, force: Boolean) = error("sin CLOUD_SYNC no se sincroniza")
        }
        // The engine throws on every request, so the manager must not reach the network in this
        // test.
        val sync = SyncManager(SqlOutboxRepository(db), online, HttpClient(MockEngine { error("sin peticiones") }), "http://stub", backgroundScope, { "t1" })
        // Each call builds a new view model over the same database, so a second instance can only
        // see what the first one stored.
        fun indicator() = SyncIndicatorViewModel(db, LicenseProvider(db), sync, DataFreshnessSource.EMPTY, gated, DeviceInstallationId(db), backgroundScope)

        val first = indicator()
        testScheduler.runCurrent()
        assertEquals(StatusVisibility.Oculto, first.indicatorState.value.visibility)
        first.refreshManually()
        testScheduler.runCurrent()
        // A manual refresh on the free plan returns without leaving refreshing set.
        assertFalse(first.refreshing.value)
        first.toggleCollapsed()
        // The collapsed flag reaches a new instance, so toggleCollapsed persists it instead of
        // only holding it in memory.
        assertTrue(indicator().collapsed.value)
    }

    @Test
    fun `with cloud sync the most pressing state shows`() {
        // The defaults describe the calm case: online, not syncing, nothing pending or dead, and a
        // default freshness record.
        fun state(online: Boolean = true, syncing: Boolean = false, pending: Long = 0, dead: Long = 0, dto: DataFreshnessDto? = DataFreshnessDto()) =
            SyncStatus.build(dto, "t1", plusGranted = true, isOnline = online, isSyncing = syncing, pendingCount = pending, deadCount = dead)

        // Precedence shown by these cases, highest first: syncing; dead items (Atorado, even when
        // offline); offline with pending items; pending items while online; no freshness record;
        // then AlDia.
        assertEquals(SyncMode.Sincronizando, state(syncing = true, dead = 1).mode)
        val stuck = state(online = false, dead = 2)
        assertEquals(SyncMode.Atorado to StatusVisibility.Atencion, stuck.mode to stuck.visibility)
        // The stuck state is the one checked to carry details and to ask for attention.
        assertTrue(stuck.hasDetails)
        assertEquals(SyncMode.SinConexion, state(online = false, pending = 4).mode)
        assertEquals(SyncMode.Atrasado, state(pending = 4).mode)
        assertEquals(SyncMode.Viejo, state(dto = null).mode)
        assertEquals(SyncMode.AlDia, state().mode)
    }
}

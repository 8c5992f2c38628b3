package com.brarolia.pos.sync.ui;

import androidx.compose.b.d.au;
import androidx.compose.b.d.az;
import androidx.compose.c.a.a_2;
import androidx.compose.c.a.c.F;
import androidx.compose.d.A;
import androidx.compose.d.B;
import androidx.compose.d.aL;
import androidx.compose.d.aP;
import androidx.compose.d.bG;
import androidx.compose.d.bc;
import androidx.compose.d.d_2;
import androidx.compose.d.i;
import androidx.compose.d.n;
import androidx.compose.e.l.Q;
import androidx.compose.e.l_2;
import androidx.compose.e.q;
import androidx.compose.e.x.h;
import androidx.compose.e.x.v;
import androidx.compose.material3.aq;
import androidx.compose.material3.bT;

import com.brarolia.pos.core.ui.components.ConnectionStatus;
import com.brarolia.pos.core.ui.components.ConnectionStatusBadge;
import com.brarolia.pos.core.ui.theme.PosPalette;
import com.brarolia.pos.feature.sync.data.model.StatusVisibility;
import com.brarolia.pos.feature.sync.data.model.SyncMode;
import com.brarolia.pos.feature.sync.data.model.SyncState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Draws sync state read from syncStatusLocal. Both methods draw nothing when that value is null or
 * its visibility is Oculto.
 */
public final class SyncStatusIndicator {
    /**
     * The default value is null, so neither indicator renders unless a SyncState is provided.
     */
    private static final aL<SyncState> syncStatusLocal = A.a(null, SyncStatusIndicator::defaultSyncState, 1);

    public static final aL<SyncState> getSyncStatusLocal() {
        return syncStatusLocal;
    }

    public static final void showSyncStatus(q qVar, n composer, final int changed, final int defaults) {
        n restarted = composer.c(747760127);
        int dirty = changed;
        // Bit 0 of defaults means qVar was omitted. It is then replaced by q.a and its dirty bits
        // are set to 6.
        if ((defaults & 1) != 0) {
            dirty |= 6;
        } else if ((changed & 6) == 0) {
            // When the caller leaves bits 1-2 of changed empty, they are filled from
            // restarted.b(qVar): 4 if true, 2 if false.
            dirty |= restarted.b(qVar) ? 4 : 2;
        }
        if (restarted.a((dirty & 3) != 2, dirty & 1)) {
            if ((defaults & 1) != 0) {
                qVar = q.a;
            }
            ConnectionStatus status = toStatus((SyncState) restarted.a(syncStatusLocal));
            // Sin estado visible no se dibuja nada.
            if (status == null) {
                bc scope = restarted.m();
                if (scope != null) {
                    final q qVar2 = qVar;
                    scope.a((obj, obj2) -> recomposeShow(qVar2, changed, defaults, (n) obj, (Integer) obj2));
                }
                return;
            }
            // Shifting dirty left by three moves qVar's bits into the slot of the badge's second
            // argument, so 4 becomes 32.
            ConnectionStatusBadge.showConnectionStatus(status, qVar, restarted, 0x70 & (dirty << 3), 0);
        } else {
            restarted.n();
        }
        // recomposeDetails reruns showSyncStatus, not showSyncDetails, with the same qVar, changed
        // and defaults.
        bc scope = restarted.m();
        if (scope != null) {
            final q qVar2 = qVar;
            scope.a((obj, obj2) -> recomposeDetails(qVar2, changed, defaults, (n) obj, (Integer) obj2));
        }
    }

    /**
     * Null or Oculto gives null. Sincronizando maps to Syncing, SinConexion to Offline, and any
     * other mode to Online.
     */
    public static final ConnectionStatus toStatus(SyncState state) {
        if (state == null || state.a() == StatusVisibility.Oculto) {
            return null;
        }
        return state.b() == SyncMode.Sincronizando ? ConnectionStatus.Syncing : state.b() == SyncMode.SinConexion ? ConnectionStatus.Offline : ConnectionStatus.Online;
    }

    public static final void showSyncDetails(q qVar, n composer, final int changed, final int defaults) {
        n restarted = composer.c(-2099159049);
        int dirty = changed;
        if ((defaults & 1) != 0) {
            dirty |= 6;
        } else if ((changed & 6) == 0) {
            dirty |= restarted.b(qVar) ? 4 : 2;
        }
        if (restarted.a((dirty & 3) != 2, dirty & 1)) {
            if ((defaults & 1) != 0) {
                qVar = q.a;
            }
            SyncState syncState = (SyncState) restarted.a(syncStatusLocal);
            // Each early return registers its own rerun and skips the row. Details therefore show
            // only for a visible state whose mode is not Sincronizando.
            if (syncState == null) {
                bc scope = restarted.m();
                if (scope != null) {
                    final q qVar2 = qVar;
                    scope.a((obj, obj2) -> recomposeSyncing(qVar2, changed, defaults, (n) obj, (Integer) obj2));
                }
                return;
            }
            if (syncState.a() == StatusVisibility.Oculto) {
                bc scope = restarted.m();
                if (scope != null) {
                    final q qVar2 = qVar;
                    scope.a((obj, obj2) -> recomposeHidden(qVar2, changed, defaults, (n) obj, (Integer) obj2));
                }
                return;
            }
            if (syncState.b() == SyncMode.Sincronizando) {
                bc scope = restarted.m();
                if (scope != null) {
                    final q qVar2 = qVar;
                    scope.a((obj, obj2) -> recomposeOnSync(qVar2, changed, defaults, (n) obj, (Integer) obj2));
                }
                return;
            }
            // Atencion picks the warning colour and any other visibility picks steel. The icon and
            // the text share this colour.
            long warningText = syncState.a() == StatusVisibility.Atencion ? PosPalette.getWarningText() : PosPalette.getSteel();
            androidx.compose.b.d.d.d_2 arrangement = (androidx.compose.b.d.d.d_2) androidx.compose.b.d.d.a(h.c(6.0F));
            androidx.compose.e.d.a alignmentCompanion = androidx.compose.e.d.a;
            int rowFlags = 0x1b0 | 0xe & dirty;
            // The masked value is always 54: 0x1b0 >> 3 is 0x36, and the bits taken from dirty
            // shift out.
            Q measurePolicy = au.a(arrangement, alignmentCompanion.k(), restarted, (0xe & (rowFlags >> 3)) | (0x70 & (rowFlags >> 3)));
            int hashCode = Long.hashCode(i.c(restarted, 0));
            B localMap = restarted.t();
            q materialized = l_2.a(restarted, qVar);
            androidx.compose.e.o.h.a nodeCompanion = androidx.compose.e.o.h.a;
            Function0 factory = nodeCompanion.a();
            if (!(restarted.a() instanceof d_2)) {
                i.a();
            }
            restarted.o();
            if (restarted.b()) {
                restarted.a(factory);
            } else {
                restarted.p();
            }
            // Measure policy, locals, hash code and then the modifier are applied to the node in
            // this order. restarted.q() after the text ends the node.
            bG.a(restarted, measurePolicy, nodeCompanion.e());
            bG.a(restarted, localMap, nodeCompanion.d());
            bG.b(restarted, Integer.valueOf(hashCode), nodeCompanion.f());
            bG.a(restarted, nodeCompanion.g());
            bG.a(restarted, materialized, nodeCompanion.c());
            // Fila con icono y texto del estado.
            aq.a(F.a(a_2.c.INSTANCE), null, az.c(q.a, h.c(14.0F)), warningText, restarted, 432, 0);
            bT.a(syncState.c(), null, warningText, null, v.a(12), null, null, null, 0L, null, null, v.a(16), 0, false, 0, 0, null, null, restarted, 24576, 48, 260074);
            restarted.q();
        } else {
            restarted.n();
        }
        bc scope = restarted.m();
        if (scope != null) {
            final q qVar2 = qVar;
            scope.a((obj, obj2) -> recomposeFinal(qVar2, changed, defaults, (n) obj, (Integer) obj2));
        }
    }

    private static final SyncState defaultSyncState() {
        return null;
    }

    /**
     * Reruns showSyncStatus with bit 0 of the saved changed flags set and with the same defaults.
     */
    private static final Unit recomposeShow(q qVar, int i, int i2, n composer, int i3) {
        showSyncStatus(qVar, composer, aP.a(i | 1), i2);
        return Unit.INSTANCE;
    }

    private static final Unit recomposeDetails(q qVar, int i, int i2, n composer, int i3) {
        showSyncStatus(qVar, composer, aP.a(i | 1), i2);
        return Unit.INSTANCE;
    }

    /**
     * Reruns showSyncDetails with bit 0 of changed set. The other three recompose helpers for
     * details do the same.
     */
    private static final Unit recomposeSyncing(q qVar, int i, int i2, n composer, int i3) {
        showSyncDetails(qVar, composer, aP.a(i | 1), i2);
        return Unit.INSTANCE;
    }

    private static final Unit recomposeHidden(q qVar, int i, int i2, n composer, int i3) {
        showSyncDetails(qVar, composer, aP.a(i | 1), i2);
        return Unit.INSTANCE;
    }

    private static final Unit recomposeOnSync(q qVar, int i, int i2, n composer, int i3) {
        showSyncDetails(qVar, composer, aP.a(i | 1), i2);
        return Unit.INSTANCE;
    }

    private static final Unit recomposeFinal(q qVar, int i, int i2, n composer, int i3) {
        showSyncDetails(qVar, composer, aP.a(i | 1), i2);
        return Unit.INSTANCE;
    }
}

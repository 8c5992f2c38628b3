/*
 * Renders the purchases screen, choosing between the real purchases content and a locked teaser
 * based on the current plan. The plan comes from a LicenseProvider fetched from Koin and collected
 * as Compose state, so a plan change recomposes and can switch views. In the teaser, three fixed
 * sample purchase cards are drawn blurred beneath a translucent overlay that holds a card
 * describing the feature. The overlay's button reads the plan name from LicenseCache into local
 * state, and that name replaces the default caption under the button.
 */
package com.brarolia.pos.purchases.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.license.LicenseCache
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.shared.api.entitlements.Plan
import org.koin.mp.KoinPlatformTools

@Composable
fun PurchasesScreen() {
    // Purchasing belongs to the paid plans: on the free plan, or without Koin, the teaser shows.
    val licenses: LicenseProvider? = remember { KoinPlatformTools.defaultContext().getOrNull()?.getOrNull<LicenseProvider>() }
    // When licenses is null the safe-call chain yields null, and a null plan falls through to the
    // teaser exactly like the free plan does. Each new emission from observePlan triggers
    // recomposition, so the check below runs again.
    val plan = licenses?.observePlan()?.collectAsState()?.value
    // Example: any plan other than GRATUITO shows PurchasesContent, while GRATUITO or a null plan
    // continues to the teaser below.
    if (plan != null && plan != Plan.GRATUITO) {
        PurchasesContent()
        // Returning here means none of the teaser state or layout below is composed while a paid
        // plan is active.
        return
    }
    // Resolved lazily — null when Koin isn't started.
    val licenseCache: LicenseCache? = remember { KoinPlatformTools.defaultContext().getOrNull()?.getOrNull<LicenseCache>() }
    // Holds the plan name fetched on a button click and stays null until then; remember keeps it
    // across recompositions only while this composable stays in the composition.
    var planLabel by remember { mutableStateOf<String?>(null) }

    Box(Modifier.fillMaxSize()) {
        // The overlay below uses matchParentSize, so it covers this padded box rather than the
        // full screen.
        Box(Modifier.fillMaxSize().padding(24.dp)) {
            // The blur applies to the whole column, including the title and every sample card, so
            // they read only as shapes behind the gate.
            Column(Modifier.fillMaxSize().blur(6.dp)) {
                Text("Compras", fontSize = 22.sp, color = EnaroPalette.carbon, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))

                // ── List placeholder ──────────────────────────────────────────────────
                listOf(
                    Triple("PUR001-N0012", "FEMSA Distribuidor", "$9,000.00"),
                    Triple("PUR001-N0011", "Bimbo S.A.", "$2,340.00"),
                    Triple("PUR001-N0010", "Lala Norte", "$5,120.00"),
                ).forEach { (num, supplier, total) ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp),
                        colors = CardDefaults.cardColors(containerColor = EnaroPalette.white),
                    ) {
                        // weight(1f) gives the number and supplier column all leftover width,
                        // which pushes the total to the row's right edge.
                        Row(Modifier.fillMaxWidth().padding(16.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text(num, fontWeight = FontWeight.SemiBold)
                                Text(supplier, fontSize = 12.sp, color = EnaroPalette.steel)
                            }
                            Text(total, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // ── Purchases gate — reads real plan name via LicenseCache ────────────
            Box(
                Modifier
                    .matchParentSize()
                    .background(EnaroPalette.surface.copy(alpha = 0.85f)),
                contentAlignment = Alignment.Center,
            ) {
                // The card is capped at 380dp wide, and clip comes before background so the fill
                // respects the rounded corners; the border uses the same shape so its outline
                // matches.
                Column(
                    Modifier
                        .widthIn(max = 380.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(EnaroPalette.surface)
                        .border(1.dp, EnaroPalette.outline, RoundedCornerShape(12.dp))
                        .padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("\ud83d\udce6", fontSize = 28.sp)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Compras y proveedores",
                        fontSize = 15.sp,
                        color = EnaroPalette.carbon,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Registra compras por factura, recibe mercanc\u00eda (parcial o completa) y lleva el control de tus proveedores. La recepci\u00f3n actualiza tu inventario autom\u00e1ticamente.",
                        fontSize = 12.sp,
                        color = EnaroPalette.steel,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(16.dp))
                    PosButton(
                        text = "Desbloquear compras",
                        onClick = {
                            if (licenseCache != null) {
                                // The returned name replaces the caption below; when the cache is
                                // null the click changes nothing.
                                planLabel = licenseCache.planName()
                            }
                        },
                        style = ButtonStyle.Primary,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Until a click sets planLabel, the caption falls back to the fixed "Plan
                    // Solo" text.
                    Text(
                        planLabel ?: "Plan Solo",
                        fontSize = 11.sp,
                        color = EnaroPalette.steel,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.core.theme.ThemeShapes as themeShapes
import com.brarolia.pos.feature.cashclose.presentation.CashCloseViewModel.DaySealState

/**
 * Warns that the cloud backup is behind by count movements, while saying the close totals are
 * already complete.
 */
@Composable
private fun PendingPushNotice(count: Long) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(themeShapes.cell)
            .background(AppPalette.warningBg)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the text beside it carries the meaning for screen readers.
        Icon(
            imageVector = androidx.compose.c.a.c.j.a(androidx.compose.c.a.a_2.c.INSTANCE),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = AppPalette.warningText,
        )
        Column {
            Text(
                text = "El respaldo en la nube va atrasado",
                color = AppPalette.warningText,
                fontWeight = FontWeight.e(),
                style = AppTypography.caption,
            )
            // Only exactly 1 gets the singular wording; 0 and every other value use the plural
            // sentence with the number inserted.
            val body = if (count == 1L) {
                "Falta 1 movimiento por subir. Los totales de este corte est\u00e1n completos: lo que falta es la copia, no el dinero."
            } else {
                "Faltan $count movimientos por subir. Los totales de este corte est\u00e1n completos: lo que falta es la copia, no el dinero."
            }
            Text(
                text = body,
                color = AppPalette.warningText,
                style = AppTypography.body,
            )
        }
    }
}

/**
 * The when is used as an expression, so it must cover every DaySealState; adding a state requires
 * a card for it here.
 */
@Composable
private fun SealDayCard(sealState: DaySealState) {
    val style = when (sealState) {
        // Both states show the same "checking" card; only Verifying swaps the icon for a spinner.
        DaySealState.Idle, DaySealState.Verifying -> SealCardStyle(
            androidx.compose.c.a.c.k.a(androidx.compose.c.a.a_2.c.INSTANCE),
            AppPalette.ice,
            AppPalette.steel,
            "Verificando el respaldo del d\u00eda\u2026",
            "Estamos confirmando que todo lo de hoy ya est\u00e1 en la nube.",
        )
        is DaySealState.Sealed -> SealCardStyle(
            androidx.compose.c.a.c.i.a(androidx.compose.c.a.a_2.c.INSTANCE),
            AppPalette.successBg,
            AppPalette.successText,
            "Respaldo del d\u00eda verificado",
            "La nube tiene los ${sealState.documents} documentos de hoy.",
        )
        is DaySealState.Incomplete -> SealCardStyle(
            androidx.compose.c.a.c.j.a(androidx.compose.c.a.a_2.c.INSTANCE),
            AppPalette.warningBg,
            AppPalette.warningText,
            "Falta respaldar ${sealState.detail}",
            "Los totales de este corte est\u00e1n completos: lo que falta es la copia en la nube. Ve a Configuraci\u00f3n \u2192 \u00abInformaci\u00f3n sin subir a la nube\u00bb y toca \u00abReintentar\u00bb.",
        )
        is DaySealState.NotVerified -> SealCardStyle(
            androidx.compose.c.a.c.j.a(androidx.compose.c.a.a_2.c.INSTANCE),
            AppPalette.ice,
            AppPalette.steel,
            "Respaldo sin verificar",
            sealState.reason,
        )
    }
    // Destructuring is positional, so this order must match SealCardStyle's constructor order;
    // swapping two fields of the same type would still compile.
    val (icon, background, foreground, title, body) = style
    // Clip comes before background and uses the same shape as the border, so the fill and outline
    // share the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(themeShapes.cell)
            .background(background)
            .border(1.dp, AppPalette.border, themeShapes.cell)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is the same 20.dp size as the icon, so the row does not shift when
        // verification starts or ends.
        if (sealState is DaySealState.Verifying) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = foreground,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = foreground,
            )
        }
        Column {
            Text(
                text = title,
                color = foreground,
                fontWeight = FontWeight.e(),
                style = AppTypography.caption,
            )
            Text(
                text = body,
                color = foreground,
                style = AppTypography.body,
            )
        }
    }
}

package com.brarolia.pos.printer.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.shared.api.dto.LogoPosition

// Ticket logo section: preview, pick and remove buttons, and the left, center and right position choices.
@Composable
private fun renderLogoSection(
    existingLogo: ByteArray?,
    logoPosition: LogoPosition,
    imageHint: String?,
    onPickImage: () -> Unit,
    onRemoveImage: () -> Unit,
    onPositionChange: (LogoPosition) -> Unit
) {
    Text(
        text = "Logo del ticket",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall
    )

    // Keyed on the array reference, since ByteArray equality is identity. A new array with the
    // same bytes decodes again, and changing bytes in place keeps the old preview.
    val existingImage = remember(existingLogo) {
        // existingImage is null whenever existingLogo is null, which shows the "Sin logo"
        // placeholder below.
        existingLogo?.let { TicketImageConverter.decodeTicketImage(it) }
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 120x60 frame keeps the row the same size with or without a logo.
        Box(
            modifier = Modifier
                .size(width = 120.dp, height = 60.dp)
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant,
                    MaterialTheme.shapes.small
                ),
            contentAlignment = Alignment.Center
        ) {
            if (existingImage != null) {
                Image(
                    bitmap = existingImage,
                    contentDescription = "Vista previa del logo",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp)
                )
            } else {
                Text(
                    text = "Sin logo",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            PosButton(
                text = "Seleccionar imagen",
                onClick = onPickImage,
                style = ButtonStyle.Secondary
            )
            // Checked on the raw bytes, not on the decoded preview, so removal depends only on
            // whether logo data is present.
            if (existingLogo != null) {
                PosButton(
                    text = "Quitar logo",
                    onClick = onRemoveImage,
                    style = ButtonStyle.Secondary
                )
            }
        }
    }

    Text(
        text = "Recomendado: PNG B/N o de alto contraste, ancho <= 576 px (80mm) / 384 px (58mm), alto <= 200 px. Se imprime en blanco y negro.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )

    // A null hint shows no error line.
    if (imageHint != null) {
        Text(
            text = imageHint,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }

    Text(
        text = "Posición:",
        style = MaterialTheme.typography.bodyMedium
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Clicks only report the choice through onPositionChange. The highlight follows
        // logoPosition, so it moves only when the caller passes a new value.
        showActionButton(
            text = "Izquierda",
            isSelected = logoPosition == LogoPosition.LEFT,
            onClick = { onPositionChange(LogoPosition.LEFT) }
        )

        showActionButton(
            text = "Centro",
            isSelected = logoPosition == LogoPosition.CENTER,
            onClick = { onPositionChange(LogoPosition.CENTER) }
        )

        showActionButton(
            text = "Derecha",
            isSelected = logoPosition == LogoPosition.RIGHT,
            onClick = { onPositionChange(LogoPosition.RIGHT) }
        )
    }
}

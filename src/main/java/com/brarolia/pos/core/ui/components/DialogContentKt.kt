/*
 * Shows one content slot either as a modal bottom sheet on compact windows or as a centered white
 * card dialog on other window sizes. ShowDialog builds a single header lambda from DialogMessage
 * and hands it, with the caller's content, to DialogBody for the sheet or to DialogFrame and
 * DialogSurface for the dialog. Both layouts draw the header first and then the content, in a
 * Column that carries the caller's modifier. DialogHeader checks the window size class again to
 * decide whether extra header content sits beside the banner or is stacked under it.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography
import com.brarolia.pos.core.theme.ThemeShapes as shapes
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass

/**
 * Façade de diálogos: el mismo slot de contenido se muestra como modal bottom sheet en pantallas
 * COMPACT (móvil) y como [Dialog](androidx.compose.ui.window.Dialog) centrado en el resto de
 * tamaños, decidido vía [com.brarolia.pos.core.ui.windowsize.LocalWindowSizeClass].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShowDialog(
        onDismiss: () -> Unit,
        modifier: Modifier = Modifier,
        title: String? = null,
        icon: ImageVector? = null,
        severity: Severity? = Severity.Neutral,
        /** Contenido adicional junto al banner; en COMPACT se apila debajo. */
        headerContent: (@Composable () -> Unit)? = null,
        content: @Composable ColumnScope.() -> Unit
) {
    // title/icon/severity se muestran como MessageBanner cuando hay icono; en COMPACT el
    // headerContent se apila debajo y en otros tamaños ocupa la misma fila.
    val header = @Composable {
        DialogMessage(title, icon, severity, headerContent)
    }
    if (LocalWindowSizeClass.current.isCompact) {
        // Skipping the partially expanded state makes the sheet open at full height instead of
        // stopping halfway.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = sheetState,
            containerColor = EnaroPalette.White
        ) {
            DialogBody(modifier, header, content)
        }
    } else {
        Dialog(
            onDismissRequest = onDismiss,
            properties =
                DialogProperties(
                    usePlatformDefaultWidth = false
                )
        ) { DialogFrame(modifier, header, content) }
    }
}

@Composable
private fun DialogMessage(
        message: String?,
        icon: ImageVector?,
        severity: Severity?,
        content: (@Composable () -> Unit)?
) {
    // With no message nothing is drawn at all, including the icon, headerContent and the 16dp
    // spacer. So headerContent only shows when a title is given.
    if (message == null) return
    // Without an icon the message is shown as plain text, and headerContent is not drawn.
    if (icon != null) DialogHeader(message, icon, severity, content)
    else {
        Text(
            text = message,
            color = EnaroPalette.Carbon,
            style = EnaroTypography.bodyTextStyle
        )
    }
    Spacer(Modifier.height(16.dp))
}

@Composable
fun DialogHeader(
        title: String,
        icon: ImageVector,
        severity: Severity? = null,
        content: (@Composable () -> Unit)? = null
) {
    // With no extra content the banner is drawn alone, and the window size class is not read.
    if (content == null) {
        MessageBanner(title, icon, severity = severity)
        return
    }
    if (LocalWindowSizeClass.current.isCompact) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            MessageBanner(title, icon, severity = severity)
            content()
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the banner take only the width left after content() and the 10dp
            // gap are measured. For example, a 432dp inner width with a 100dp action leaves the
            // banner 322dp.
            MessageBanner(
                title,
                icon,
                Modifier.weight(1f),
                severity
            )
            content()
        }
    }
}

/** Tarjeta blanca que envuelve el contenido del diálogo. */
@Composable
private fun DialogFrame(
        modifier: Modifier,
        header: @Composable () -> Unit,
        content: @Composable ColumnScope.() -> Unit
) {
    // The Surface supplies the white background and the large rounded shape, which DialogSurface
    // does not draw itself.
    Surface(shape = shapes.large, color = EnaroPalette.White) {
        DialogSurface(modifier, header, content)
    }
}

/**
 * Because widthIn and heightIn come before the 24dp padding, the bounds include that padding, so
 * content gets 312–432dp of width. Anything taller than 560dp scrolls. Since padding comes after
 * verticalScroll, the padding scrolls along with the content.
 */
@Composable
private fun DialogSurface(
        modifier: Modifier,
        header: @Composable () -> Unit,
        content: @Composable ColumnScope.() -> Unit
) = Column(
        modifier =
            modifier
                .widthIn(min = 360.dp, max = 480.dp)
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
) {
    header()
    content()
}

/**
 * The sheet layout has no size limits or scrolling of its own. It spans the sheet's width, with
 * 20dp side padding and 24dp of bottom padding.
 */
@Composable
private fun DialogBody(
        modifier: Modifier,
        header: @Composable () -> Unit,
        content: @Composable ColumnScope.() -> Unit
) = Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
) {
    header()
    content()
}

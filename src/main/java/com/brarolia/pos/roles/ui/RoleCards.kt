/*
 * Compose pieces that draw a RoleDto as a list card, a selectable list row, a small icon, a badge
 * and a list of granted permissions. The "*" permission acts as a wildcard everywhere. It turns
 * the icon into a star, replaces the count with "Acceso total", and shrinks the permission list to
 * one line. RoleItem builds a card from RoleIcon, RoleTypeBadge and PermissionCountText and picks
 * its trailing actions from isLocked and isSystem. RoleSelectableItem is a denser clickable row
 * whose highlight depends only on the selected flag the caller passes in. No function keeps its
 * own state, so everything shown comes from the parameters.
 */
package com.brarolia.pos.roles.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.core.theme.ThemeShapes as defaultShapes
import com.brarolia.pos.shared.api.dto.RoleDto
import com.brarolia.pos.shared.api.rbac.Permission

/**
 * Used only by RoleSelectableItem while selected. When not selected the row falls back to a
 * transparent border and a white background.
 */
private val SelectedBorderColor = Color(0xFFCFE0FB)
private val SelectedContainerColor = Color(0xFFEFF6FF)

// Number of granted permissions, or null when the role holds the "*" wildcard.
private fun RoleDto.permissionCount(): Int? =
    if (permissions.contains("*")) null else permissions.size

/**
 * Draws a rounded tile whose corner radius follows its size: 10dp at 40dp or more, 9dp below that.
 * The default 40dp tile gets 10dp corners and RoleSelectableItem's 36dp tile gets 9dp. The glyph
 * is 55% of the tile, so 22dp at 40dp and 19.8dp at 36dp. A role containing "*" gets a star and
 * any other role gets a person icon. The icon has no content description.
 */
@Composable
fun RoleIcon(dto: RoleDto, modifier: Modifier = Modifier, size: Dp = 40.dp) {
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(if (size >= 40.dp) 10.dp else 9.dp))
            .background(AppPalette.SuccessBg),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (dto.permissions.contains("*")) Icons.Default.Star else Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size(size * 0.55f),
            tint = AppPalette.Primary,
        )
    }
}

/**
 * isSystem picks both the label and the tone, so the two always change together.
 */
@Composable
fun RoleTypeBadge(dto: RoleDto) {
    StatusChip(
        text = if (dto.isSystem) "Sistema" else "Personalizado",
        tone = if (dto.isSystem) StatusTone.Neutral else StatusTone.Info,
    )
}

/**
 * RoundedCornerShape(50) means 50 percent corners, which gives the pill fully round ends at any
 * width. RoleItem shows this label in place of its edit and delete buttons.
 */
@Composable
private fun ProtectedLabel(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(AppPalette.WarningBg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = AppPalette.WarningText,
        )
        Text(
            text = "Protegido",
            color = AppPalette.WarningText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * A null count from permissionCount means the wildcard is present. A role holding "*" plus other
 * keys therefore still reads "Acceso total". Otherwise the number uses the numeric style and the
 * suffix uses the caption style, e.g. three keys render as "3" followed by " permisos".
 */
@Composable
fun PermissionCountText(dto: RoleDto) {
    // The count is the raw size of dto.permissions. Keys that match no Permission entry are still
    // counted, so this number can be higher than the number of rows PermissionsSection shows.
    val count = dto.permissionCount()
    if (count == null) {
        Text(
            text = "Acceso total",
            style = AppTypography.captionTextStyle.copy(color = AppPalette.Steel),
        )
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = count.toString(),
                style = AppTypography.numericTextStyle.copy(color = AppPalette.Carbon),
            )
            Text(
                text = " permisos",
                style = AppTypography.captionTextStyle.copy(color = AppPalette.Steel),
            )
        }
    }
}

/**
 * The row itself is not clickable. onClick runs only through the edit button, and onDelete only
 * through the delete button. Top alignment keeps the icon and actions level with the first line
 * when the name wraps onto its second line.
 */
@Composable
fun RoleItem(
    dto: RoleDto,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(defaultShapes.card)
            .border(1.dp, AppPalette.Border, defaultShapes.card)
            .background(AppPalette.White)
            .heightIn(min = 64.dp)
            .padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RoleIcon(dto)
        // weight(1f) gives the text column all the width left after the icon and actions, so long
        // names get ellipsized instead of pushing the buttons off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(top = 2.dp),
        ) {
            Text(
                text = dto.name,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = AppTypography.bodyTextStyle.copy(color = AppPalette.Carbon, fontWeight = FontWeight.SemiBold),
            )
            Spacer(modifier = Modifier.size(7.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RoleTypeBadge(dto)
                PermissionCountText(dto)
            }
        }
        // isLocked is checked first. A locked role shows only the protected label and never any
        // buttons, whatever isSystem says.
        if (dto.isLocked) {
            ProtectedLabel(Modifier.padding(top = 4.dp))
        } else {
            IconButton(onClick = onClick) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "Editar rol ${dto.name}",
                    modifier = Modifier.size(20.dp),
                    tint = AppPalette.Steel,
                )
            }
            // An unlocked system role can be edited but not deleted. Only custom roles get the
            // delete button.
            if (!dto.isSystem) {
                IconButton(onClick = onDelete) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Eliminar rol ${dto.name}",
                        modifier = Modifier.size(20.dp),
                        tint = AppPalette.Danger,
                    )
                }
            }
        }
    }
}

/**
 * The whole row is clickable. clip comes before clickable, so the ripple stays inside the rounded
 * shape, and the end padding falls inside the touch area. The caller owns selection and must pass
 * the updated flag back in for the highlight to change.
 */
@Composable
fun RoleSelectableItem(
    dto: RoleDto,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, if (selected) SelectedBorderColor else Color.Transparent, RoundedCornerShape(10.dp))
            .background(if (selected) SelectedContainerColor else AppPalette.White)
            .clickable(onClick = onClick)
            .heightIn(min = 60.dp)
            .padding(end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Accent bar on the leading edge, visible only while selected.
        Box(
            modifier = Modifier
                .padding(vertical = 10.dp)
                .width(3.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(3.dp))
                .background(if (selected) AppPalette.Primary else Color.Transparent),
        )
        // At 36dp, RoleIcon picks the 9dp corner radius. The 11dp start padding puts space between
        // the icon and the accent bar.
        RoleIcon(dto, Modifier.padding(start = 11.dp), 36.dp)
        Spacer(modifier = Modifier.width(12.dp))
        // maxLines is 1 here, unlike RoleItem's 2, so the row keeps the same height even for long
        // names.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = dto.name,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.bodyTextStyle.copy(color = AppPalette.Carbon, fontWeight = FontWeight.SemiBold),
            )
            Spacer(modifier = Modifier.size(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The type label carries its own " · " separator before the count. The wildcard
                // and count logic below repeats PermissionCountText here, with the count in Steel
                // instead of Carbon. A change to one of them has to be made in both places.
                Text(
                    text = if (dto.isSystem) "Sistema · " else "Personalizado · ",
                    style = AppTypography.captionTextStyle.copy(color = AppPalette.Steel),
                )
                val count = dto.permissionCount()
                if (count == null) {
                    Text(
                        text = "Acceso total",
                        style = AppTypography.captionTextStyle.copy(color = AppPalette.Steel),
                    )
                } else {
                    Text(
                        text = count.toString(),
                        style = AppTypography.numericTextStyle.copy(color = AppPalette.Steel),
                    )
                    Text(
                        text = " permisos",
                        style = AppTypography.captionTextStyle.copy(color = AppPalette.Steel),
                    )
                }
            }
        }
    }
}

/**
 * There are three outcomes: the wildcard shows a single line, an empty match shows a message, and
 * anything else shows one check row per granted permission.
 */
@Composable
fun PermissionsSection(dto: RoleDto, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = "PERMISOS CONCEDIDOS",
            style = AppTypography.captionTextStyle.copy(color = AppPalette.Steel, fontWeight = FontWeight.SemiBold),
        )
        Spacer(modifier = Modifier.size(12.dp))
        if (dto.permissions.contains("*")) {
            SectionTitle("Acceso total a todas las funciones")
        } else {
            // Filtering Permission.entries makes the rows follow the enum's declaration order, not
            // the role's list order. Unknown keys are dropped, and a key repeated in the role
            // still gives one row. For example, if entry A is declared before entry B, a role
            // listing B's key then A's key shows A first.
            val granted = Permission.entries.filter { it.key in dto.permissions }
            // This also covers a role whose only keys match no Permission entry. It shows the "no
            // permissions" message even though PermissionCountText would report a count above
            // zero.
            if (granted.isEmpty()) {
                Text(
                    text = "Este rol no tiene permisos asignados.",
                    style = AppTypography.captionTextStyle.copy(color = AppPalette.Steel),
                )
            } else {
                granted.forEach { SectionTitle(it.label) }
            }
        }
    }
}

/**
 * Draws one row with a check mark in a small tinted square followed by the text.
 * PermissionsSection uses it for the wildcard line and for each granted permission.
 */
@Composable
private fun SectionTitle(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(AppPalette.Ice),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = AppPalette.Accent,
            )
        }
        Text(text = text, style = AppTypography.bodyTextStyle.copy(color = AppPalette.Carbon))
    }
}

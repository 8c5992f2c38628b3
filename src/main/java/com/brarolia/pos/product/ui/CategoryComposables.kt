/*
 * Holds stateless composable lambdas that each render one cell of a category row from a
 * CategoryDto: icon with name, description, usage count and active state, plus a header title and
 * an add icon. A table can call them side by side, since each call only maps the passed category
 * onto Text, Icon or StatusChip using the shared palette and text styles.
 */
package com.brarolia.pos.product.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles.getCaptionTextStyle
import com.brarolia.pos.core.theme.TextStyles.getLabelTextStyle
import com.brarolia.pos.core.theme.TextStyles.getSubtitleTextStyle
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.shared.api.dto.CategoryDto

/**
 * Micro-composables for category rows.
 * Each composable has single responsibility: icon+name, description, etc.
 */
object CategoryComposables {

    val categoryIconAndName: @Composable (CategoryDto) -> Unit = { category ->
        val categoryIcon = CategoryIcons.findIcon(category.icon)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // findIcon can return null when the icon key has no match; the row then draws only the
            // name, and spacedBy leaves no empty gap in the icon's place.
            if (categoryIcon != null) {
                Icon(imageVector = categoryIcon, contentDescription = null, modifier = Modifier.size(18.dp), tint = PosPalette.Steel)
            }
            // The name is limited to one line and ellipsized, so a long name never makes the row
            // taller.
            Text(text = category.name, style = getLabelTextStyle(), color = PosPalette.Carbon, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }

    /**
     * A description that is null, empty or whitespace-only falls back to an em dash; for example,
     * "  " renders as —.
     */
    val categoryDescription: @Composable (CategoryDto) -> Unit = { category ->
        Text(
            category.description?.takeIf { it.isNotBlank() } ?: "—",
            style = getCaptionTextStyle().copy(color = PosPalette.Steel)
        )
    }

    val categoryProductCount: @Composable (CategoryDto) -> Unit = { category ->
        Text(
            text = "${category.usageCount}",
            style = getSubtitleTextStyle(),
            color = PosPalette.Carbon
        )
    }

    /**
     * isActive sets both the label and the tone: true gives "Activa" with Success, and false gives
     * "Inactiva" with Neutral.
     */
    val categoryActiveStatus: @Composable (CategoryDto) -> Unit = { category ->
        StatusChip(
            text = if (category.isActive) "Activa" else "Inactiva",
            tone = if (category.isActive) StatusTone.Success else StatusTone.Neutral
        )
    }

    val categoryTitle: @Composable () -> Unit = { Text("Categoría") }

    val categoryAddButton: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = null)
    }
}

/*
 * Shows the register row at the given index as an unranked summary card whose click handler is
 * also told whether the row took no payments.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.SalesByRegisterRowDto

@Composable
fun RegisterRowItem(rows: List<SalesByRegisterRowDto>, navigator: MutableState<*>, index: Int) {
    val row = rows[index]
    // True only when all three totals are 0; one nonzero total, such as card 500, makes it false.
    val noPayments = row.cashTotalCents == 0L && row.cardTotalCents == 0L && row.transferTotalCents == 0L
    // Both values key the remembered handler, and RegisterRowContent(row) returns a function that
    // the content lambda then calls.
    ReportComposables.SummaryCard(
        title = row.registerId,
        amount = MoneyFormatter.formatCents(row.totalCents),
        onClick = remember(row, noPayments) { RegisterRowLoader(row, noPayments, navigator) },
        content = { RegisterRowContent(row)() },
    )
}

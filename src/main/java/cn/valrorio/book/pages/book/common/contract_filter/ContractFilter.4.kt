package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun ContractFilterOverviewContent(
    brandEvent: String,
    books: List<ContractFilterBookOption>,
    onBrandPick: () -> Unit,
    onBookTap: (Int) -> Unit,
    onSure: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // Weighted to take all height left after the bottom button, which keeps the button pinned
        // to the bottom edge however few rows there are.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // A whitespace-only brandEvent counts as blank and hides the brand row.
            if (brandEvent.isNotBlank()) {
                ContractFilterBrandRow(onBrandPick)
            }
            // With no books, the header and all rows are left out together.
            if (books.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_F0F0F0))
                        .padding(start = 15.dp, top = 7.5.dp, end = 0.dp, bottom = 7.5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = "总览账本已同步的账本",
                        color = colorResource(R.color.color_C40000),
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                }
                // The callback gets the row's position in books, not the option itself, so books
                // must be the same list the caller indexes into.
                books.forEachIndexed { index, book ->
                    ContractFilterBookRow(
                        book,
                        { onBookTap(index) }
                    )
                }
            }
            // Soaks up spare height inside the weighted column, so the rows stay packed at the
            // top.
            Spacer(modifier = Modifier.weight(1f))
        }
        ContractFilterBottomButton(onSure)
    }
}

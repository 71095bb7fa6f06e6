package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R

/**
 * Renders one row per setting. Callbacks report the row's position in settings rather than an item
 * identity, so the caller must resolve it against the same list order.
 */
@Composable
private fun PrizeLikeSettingList(
    settings: List<PrizeLikeSettingItem>,
    formDataVersion: Int,
    onPrizeNameChange: (Int, String) -> Unit,
    onRateClick: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(end = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Keys include the index, so inserting or removing an item shifts the keys of later rows
        // and resets their remembered state.
        settings.forEachIndexed { index, item ->
            // Rows are keyed by form version so a new form data version recreates them
            key("${formDataVersion}_${index}") {
                PrizeLikeSettingRow(
                    item = item,
                    onPrizeNameChange = { onPrizeNameChange(index, it) },
                    onRateClick = {
                        onRateClick(index)
                    },
                )
            }
        }
    }
}

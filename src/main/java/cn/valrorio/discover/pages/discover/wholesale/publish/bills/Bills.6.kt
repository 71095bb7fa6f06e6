package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams

// Search callback: reloads with the new keyword (sorted by receive date, newest first) only when it changed.
internal fun onWholesalePublishBillsSearch(
    keyword: String,
    stockParams: MutableState<StockFilterParams>,
    reloadWithParams: (StockFilterParams) -> Unit
) {
    // An unchanged keyword triggers no reload. A new keyword also replaces the current sort, while
    // copy keeps every other filter field.
    if (keyword != stockParams.value.search) {
        reloadWithParams(
            stockParams.value.copy(
                sort = "\u6536\u8f66\u65e5\u671f\u4ece\u8fd1\u5230\u8fdc",
                search = keyword
            )
        )
    }
}

// List content: one row per bill, followed by a fixed footer item.
internal fun LazyListScope.wholesalePublishBillsItems(
    billsList: MutableState<List<Bill>>,
    footer: @Composable LazyItemScope.() -> Unit,
    billItem: @Composable LazyItemScope.(Bill) -> Unit
) {
    // Each row's key joins bookId, billId, carVIN and licenseNumber. Compose requires keys to be
    // unique within the list, so two bills sharing all four values would make it throw. Stable
    // keys keep a row's state when bills are reordered.
    items(
        billsList.value,
        key = { item -> "${item.bookId}_${item.billId}_${item.carVIN}_${item.licenseNumber}" }
    ) { bill ->
        billItem(bill)
    }
    // The footer is always emitted, even when billsList is empty.
    item(content = footer)
}

@Composable
private fun CenterMessage(text: String, color: Color) {
    // The message is centred horizontally and pushed 80dp below the top.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 80.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = color, fontSize = 14.sp)
    }
}

package cn.valrorio.common.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getBookBillItemService

// Top price row: the estimated price while the item is being assessed, otherwise the
// external price or the "no price" hint, depending on selection and price visibility.
@Composable
private fun StockSmTopPrice(bill: Bill, selected: Boolean, hidePrice: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Branches are tried in order, so a non-zero assessStatus always wins over the price
        // checks; when no branch matches, the row stays empty.
        when {
            bill.assessStatus != 0 -> {
                // A blank estPrice renders as "0万" rather than "万".
                StockSmMoneyText("预估售价", "${bill.estPrice.ifBlank { "0" }}万", 11f, 11f, Color(0xFFC40000))
            }
            shouldShowSmExternalPrice(bill, selected, hidePrice) -> {
                StockSmExternalPrice(bill, getSmExternalPriceText(bill))
            }
            shouldShowSmNoPrice(bill, selected, hidePrice) -> {
                StockSmPriceLabelText("未标价不同步店铺", 11f, Color(0xFFC40000))
            }
        }
    }
}

// Shows the price with its price-type image when one is configured, otherwise as a labelled amount.
@Composable
private fun StockSmExternalPrice(item: Bill, price: String) {
    // Keyed on priceType, so the service lookup reruns only when the price type changes, not on
    // every recomposition.
    val imgInfo = remember(item.priceType) {
        getBookBillItemService().getPriceImg(item.priceType)
    }
    // Only the exact class name "priceimg" gets the image; any other value falls back to the
    // labelled text.
    if (imgInfo.className == "priceimg") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StockAnyImage(
                imgInfo.url,
                null,
                Modifier
                    .padding(end = 5.dp)
                    .size(width = 24.dp, height = 15.dp),
                ContentScale.Fit
            )
            StockSmAmountText(price, 13f, Color(0xFFC40000))
        }
    } else {
        StockSmMoneyText("标价", price, 13f, 13f, Color(0xFFC40000))
    }
}

package cn.valrorio.book.pages.book.customer.customer.components.item

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Supplies default arguments and forwards them to the bill item renderer.
@Composable
fun Item(
    info: CustomerBillInfo = CustomerBillInfo(),
    status: String = "库存",
    bigPic: Boolean = false,
    bookRole: String = "",
    modifier: Modifier = Modifier,
    processLongImage: Boolean = false
) {
    // Arguments pass by position; swapping same-typed status/bookRole or bigPic/processLongImage
    // would still compile silently.
    CustomerBillItem(info, status, bigPic, bookRole, modifier, processLongImage)
}

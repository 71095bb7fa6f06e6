package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.BillItem
import cn.valrorio.common.models.Bill

// Lists the sold bills bound to a customer, with loading and empty states,
// and per-item open and unbind actions.
@Composable
private fun SoldBindBillsSection(
    loading: Boolean, bindBills: List<Map<String, Any?>>, bookRole: String,
    onBindClick: () -> Unit, onOpenBill: (Int) -> Unit, onUnbindClick: (Int) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // Loading is checked before emptiness, so an empty list that is still loading shows the
        // loading text rather than the empty prompt.
        when {
            loading         -> LoadingText(90, true)
            bindBills.isEmpty() -> EmptyBindBills(onBindClick)
            else -> bindBills.forEachIndexed { index, item ->
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 8.dp)
                        .background(colorResource(id = R.color.color_FFFFFF)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Both callbacks pass the item's position in bindBills, not a bill id, so the
                    // caller must look it up in the same list.
                    BillItem(
                        bill = item.toBill(), index = index, status = "已售",
                        showCheck = false,
                        role = resolveRole(item, bookRole),
                        showArrow = false,
                        modifier = Modifier.fillMaxWidth().clickable { onOpenBill(index) }
                    )
                    // Drawn after BillItem, so the icon sits over the item's top-right corner and
                    // taps on it go to unbind instead of opening the bill.
                    Image(
                        painter            = painterResource(id = R.drawable.delete2),
                        contentDescription = "解绑车辆",
                        modifier           = Modifier.align(Alignment.TopEnd)
                            .padding(top = 8.dp, end = 10.dp).size(20.dp).clickable { onUnbindClick(index) }
                    )

                }
            }
        }
    }
}

package cn.valrorio.common.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookBillItemService

// Car pickup row: intake label, date and person, plus the profit figure when it may be shown.
// Not drawn once the bill has an assessment or exit status.
@Composable
private fun SoldBigGetCarRow(item: Bill, selected: Boolean, memberRole: String) {
    if (item.assessStatus != 0 || item.exitStatus != 0) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 5.dp).height(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Any billType other than the fixed literal gets the second label.
            SoldBigInfoText(if (item.billType == "\u65b0\u8f66") "\u5165" else "\u6536")
            SoldBigSepLine()
            SoldBigInfoText(
                item.getCarDate.soldBigDatePart() + " " + soldBigGetCarPerson(item),
                Modifier.weight(1f)
            )
        }
        // The left row's weight takes the spare width, keeping this profit cell at the end.
        Row(
            modifier = Modifier.padding(start = 4.dp).wrapContentWidth(Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keyed on item and memberRole, so the service lookup reruns only when either changes,
            // not on every recomposition.
            val lirunDisplay = remember(item, memberRole) {
                bookBillItemService.getLirunDisplay(item, memberRole)
            }
            val yingliDisplay = remember(item, memberRole) {
                bookBillItemService.getYingliDisplay(item, memberRole)
            }
            // Profit text appears only when the row is unselected and both display checks allow
            // it, though only the yingli value is drawn.
            if (!selected && lirunDisplay.show && yingliDisplay.show) {
                SoldBigProfitText(yingliDisplay)
            }
        }
    }
}

package cn.valrorio.common.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.Bill

// Row showing the assessment or return status of a bill and, when assessed,
// the assessed price. Nothing is shown when the bill has neither status.
@Composable
private fun SoldBigAssessOrExitRow(bill: Bill) {
    // Returning early keeps a bill with neither status from reserving the 15dp row and its top
    // padding.
    if (bill.assessStatus == 0 && bill.exitStatus == 0) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .height(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted status part takes the leftover width, so the price keeps its full width at
        // the end.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Assessment wins when both statuses are set, so an assessed bill never shows its
            // return date.
            if (bill.assessStatus != 0) {
                SoldBigInfoText("评估")
                SoldBigSepLine()
                SoldBigInfoText(
                    "${soldBigDatePart(bill.assessDate)} ${soldBigGetCarPerson(bill)}",
                    modifier = Modifier.weight(1f)
                )
            } else if (bill.exitStatus != 0) {
                SoldBigInfoText("退库")
                SoldBigSepLine()
                SoldBigInfoText(
                    "${soldBigDatePart(bill.exitDate)} ${soldBigGetCarPerson(bill)}",
                    modifier = Modifier.weight(1f)
                )
            }
        }
        Row(
            modifier = Modifier
                .padding(start = 4.dp)
                .wrapContentWidth(Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only assessed bills carry a price; returned bills leave this part empty.
            if (bill.assessStatus != 0) {
                // A blank price is shown as "0", so the label reads "评估收价0万" rather than "评估收价万".
                val price = bill.assessPrice.let { if (it.isBlank()) "0" else it }
                SoldBigPriceText(
                    "评估收价${price}万",
                    11f,
                    Color(0xFF279F45)
                )
            }
        }
    }
}

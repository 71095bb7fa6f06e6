/*
 * Draws a customer row as a column: a header with the name, the sex with the follow person and a
 * "···" action, then an optional car line, a date line and a divider. The type alone decides which
 * fields feed the car and date lines. One LaunchedEffect drives a horizontal Animatable offset
 * that moves the whole row for the shake. The parent owns the shake counters; the row only reads
 * them and hands the version back through onShakeConsumed before it animates.
 */
package cn.valrorio.book.pages.book.customer.customer.components.customer_item

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * One customer row of the customer lists and of the phone search: name and sex, the car bought
 * ("sold") or the follow-up dates, and the follow person. The row of selectedCustomerId shakes
 * once per new shakeVersion and reports it through onShakeConsumed.
 */
@Composable
fun Item(
    type: String,
    item: CustomerListItem,
    bookRole: String = "",
    selectedCustomerId: Long = 0L,
    shakeVersion: Int = 0,
    consumedShakeVersion: Int = 0,
    shakeRunning: Boolean = false,
    navigationPressed: Boolean = false,
    onShakeConsumed: (Int) -> Unit = {},
    onMoreClick: (CustomerListItem) -> Unit = {},
    onClick: () -> Unit = {},
) {
    val shakeOffset = remember { Animatable(0f) }
    // The row shakes only when all three hold: it is the selected row, the version is newer than
    // the consumed one, and no shake is running. For example, with id 5 selected, shakeVersion 3
    // and consumedShakeVersion 2, only row 5 shakes.
    val shouldShake = item.id == selectedCustomerId && shakeVersion > consumedShakeVersion && !shakeRunning
    // The effect is keyed on both values, so a new version or a change of shouldShake starts it
    // again and cancels a running one.
    LaunchedEffect(shouldShake, shakeVersion) {
        if (!shouldShake) return@LaunchedEffect
        onShakeConsumed(shakeVersion)
        // Each animateTo suspends until it reaches its target, so the row swings to 8, -8, 5 and
        // -5 dp in turn and ends back at 0.
        for (x in listOf(8f, -8f, 5f, -5f, 0f)) shakeOffset.animateTo(x)
    }
    // Only the exact value "sold" picks the sale fields; any other type, such as "lost", reads the
    // follow fields.
    val sold = type == "sold"
    // For a sale, the bound bill's car system is used first, and the bill's own car system only
    // when the bound one is blank.
    val car = if (sold) item.sold.bindBill.carSystem.ifBlank { item.sold.bill.carSystem } else item.disCarSystem.carSystem
    val dateText = if (sold) "成交日期 ${item.sold.saleDate.ifBlank { "--" }}"
    else "最近跟进 ${item.lastFollowTime.ifBlank { "--" }}  下次跟进 ${item.nextFollowDate.ifBlank { "--" }}"
    // The offset comes before background and clickable, so the colour and the tap area move with
    // the shake.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .offset(x = shakeOffset.value.dp)
            .background(colorResource(if (navigationPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 12.dp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all the width the other two texts leave, so a long name is
            // cut with an ellipsis on one line instead of pushing them out.
            Text(
                text = item.nickname.ifBlank { "未命名客户" },
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_272727),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "${item.sex}  ${item.followPerson.name}",
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(13f).sp
            )
            // This text has its own clickable, so a tap on "···" calls onMoreClick with the item,
            // and the start padding lies inside the tap area.
            Text(
                text = "···",
                modifier = Modifier.clickable { onMoreClick(item) }.padding(start = 12.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(16f).sp
            )
        }
        if (car.isNotBlank()) {
            Text(
                text = car,
                modifier = Modifier.padding(start = 15.dp, top = 6.dp, end = 15.dp),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(13f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Text(
            text = dateText,
            modifier = Modifier.padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 12.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(12f).sp
        )
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

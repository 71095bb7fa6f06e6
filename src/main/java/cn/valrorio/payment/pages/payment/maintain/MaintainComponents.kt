/*
 * Gives the maintain page a coroutine helper that refreshes one book's permissions, a formatter
 * for the pay button label, and composables for the book selector, the remaining-count summary,
 * the package grid, the recharge notes and the bottom pay bar. The composables hold no state of
 * their own. The page keeps the selection, agreement, shake offset and enabled flags, passes them
 * in, and gets taps back through callbacks. The grid reports a tap as a flat index into the item
 * list, and the caller passes it back as selectedIndex to highlight that tile.
 */
package cn.valrorio.payment.pages.payment.maintain

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookService
import cn.valrorio.payment.R
import cn.valrorio.payment.models.MaintainItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pieces of the maintain page written from its calls in Maintain.kt.

internal fun loadBookFromServer(scope: CoroutineScope, bookId: Long, onLoaded: (Book) -> Unit) {
    // onLoaded runs inside the launched coroutine and is reached only if refreshBookPermissions
    // returns without throwing.
    scope.launch { onLoaded(bookService.refreshBookPermissions(bookId)) }
}

/**
 * Null, empty or whitespace-only money gives the bare label. Any other value is appended exactly
 * as given, so "30" becomes "立即充值 ￥30", with no number formatting.
 */
internal fun toMaintainPriceText(money: String?): String =
    if (money.isNullOrBlank()) "立即充值" else "立即充值 ￥$money"

@Composable
internal fun MaintainBookSelector(bookName: String, textColor: Color, selectorColor: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = "车书：", color = textColor, fontSize = 16.sp)
        // weight(1f) gives the book name all the width left after the two fixed labels, which
        // pushes the switch label to the right edge.
        Text(text = bookName, color = selectorColor, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Text(text = "切换 >", color = selectorColor, fontSize = 14.sp)
    }
}

@Composable
internal fun MaintainSummary(
    bookName: String,
    count: Int,
    textColor: Color,
    grayColor: Color,
    hintColor: Color,
    bgColor: Color,
    onClick: () -> Unit,
) {
    // Modifier order matters here. The first padding is a margin outside the clip, so the rounded
    // background and the click ripple stay inside it, and the last padding insets the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bgColor)
            .clickable(onClick = onClick)
            .padding(15.dp),
    ) {
        Text(text = bookName, color = textColor, fontSize = 16.sp)
        Spacer(modifier = Modifier.height(5.dp))
        Text(text = "剩余查询次数：${count}次", color = grayColor, fontSize = 14.sp)
        Text(text = "查询次数仅限当前车书使用", color = hintColor, fontSize = 12.sp)
    }
}

@Composable
internal fun MaintainPackageGrid(
    items: List<MaintainItem>,
    selectedIndex: Int,
    red: Color,
    white: Color,
    black: Color,
    grey: Color,
    border: Color,
    onSelect: (Int) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
        // Three packages a row; the last row may hold fewer.
        items.chunked(3).forEachIndexed { rowIndex, row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                row.forEachIndexed { columnIndex, item ->
                    val index = rowIndex * 3 + columnIndex
                    // A selectedIndex outside the item range, such as -1, matches no tile, so
                    // nothing is highlighted.
                    val selected = index == selectedIndex
                    // Each tile has weight(1f) within its own row, so a short last row stretches
                    // its tiles. A single leftover tile fills the whole row width instead of a
                    // third of it.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(3.dp)
                            .border(1.dp, if (selected) red else border, RoundedCornerShape(6.dp))
                            .background(white, RoundedCornerShape(6.dp))
                            .clickable { onSelect(index) }
                            .padding(vertical = 15.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(text = item.name, color = black, fontSize = 16.sp)
                        Text(text = "${item.count}次", color = if (selected) red else black, fontSize = 18.sp)
                        Text(text = "￥${item.money}", color = grey, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

@Composable
internal fun MaintainRechargeInstructions(titleColor: Color, textColor: Color) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(text = "充值说明", color = titleColor, fontSize = 16.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Text(text = "1、查询次数充值后永不过期，仅限当前车书使用", color = textColor, fontSize = 14.sp)
        Text(text = "2、每查询一次出险理赔记录扣除1次", color = textColor, fontSize = 14.sp)
        Text(text = "3、如有问题联系客服了解", color = textColor, fontSize = 14.sp)
    }
}

@Composable
internal fun MaintainBottomBar(
    agreed: Boolean,
    buttonText: String,
    shakeX: Dp,
    buttonEnabled: Boolean,
    white: Color,
    black: Color,
    grayBg: Color,
    red: Color,
    onToggle: () -> Unit,
    onProtocol: () -> Unit,
    onPay: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, so its placement takes effect before the fixed 112
    // dp height and the white background.
    Column(
        modifier = modifier.fillMaxWidth().height(112.dp).background(white).padding(top = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The offset moves only the drawn agreement row, so animating shakeX never shifts the pay
        // button below it.
        Row(modifier = Modifier.offset(x = shakeX).height(30.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the 25 dp image toggles agreement. Tapping the red text calls onProtocol
            // instead, and the black text does nothing.
            Image(
                painter = painterResource(if (agreed) R.drawable.active_bg else R.drawable.non_active_bg),
                contentDescription = null,
                modifier = Modifier.size(25.dp).clickable(onClick = onToggle),
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(text = "我已阅读并同意", color = black)
            Text(text = "相关协议和规则", color = red, modifier = Modifier.clickable(onClick = onProtocol))
        }
        Spacer(modifier = Modifier.height(10.dp))
        // When buttonEnabled is false, the button turns gray and clickable(enabled = false)
        // ignores taps, so onPay cannot fire.
        Text(
            text = buttonText,
            color = white,
            fontSize = 18.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .width(240.dp)
                .clip(RoundedCornerShape(25.dp))
                .background(if (buttonEnabled) red else grayBg)
                .clickable(enabled = buttonEnabled, onClick = onPay)
                .padding(vertical = 13.dp),
        )
    }
}

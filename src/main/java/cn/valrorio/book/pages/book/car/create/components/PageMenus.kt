/*
 * Renders the menu page for a bill as a scrolling column: an optional top-menus toggle row, then
 * one row per inner list of menusData, with each row split into four equal cells. By default the
 * bill, the route flag and the menu groups come from BillService.getInstance(). Neither the toggle
 * nor the cells change any state here. The toggle reports the negated flag and each cell reports
 * its item name through the caller's callbacks.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.displayService

import java.util.Locale

/**
 * Defaults are evaluated in order, so an overridden bill also changes isCreateBill and menusData.
 * A billId of zero or below counts as a new bill. The topMenus flag falls back to true when the
 * route parameter is missing or unrecognised.
 */
@Composable
fun PageMenus(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    bill: BillDetail = billService.bill,
    isCreateBill: Boolean = bill.billId <= 0L,
    topMenus: Boolean = asPageMenusBoolean(billService.routeParams["topMenus"], default = true),
    menusData: List<List<BillMenuItem>> = resolveBillMenus(bill, isCreateBill, billService),
    onTopMenusChange: (Boolean) -> Unit = {},
    onMenuClick: (String) -> Unit = {}
) {
    LazyColumn(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
    // Only an existing bill gets the toggle row; a new bill shows the menu rows alone.
    if (!isCreateBill) {
    item {
            // The image reflects the passed-in value, so the toggle appears to flip only after the
            // caller recomposes with the new flag.
            PageMenusTopSwitch(checked = topMenus, onClick = { onTopMenusChange(!topMenus) })
        }
    }
    // Each inner list becomes one lazy item; an empty list still yields a full-height row of four
    // blank spacers.
    menusData.forEach { list ->
    item {
            PageMenusRow(list, bill = bill, onMenuClick = onMenuClick)
        }
    }
}


}


@Composable
private fun PageMenusTopSwitch(checked: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
    ) {
    Row(
        modifier = Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
    Text(
        text = "置顶按键",
        color = colorResource(R.color.color_333333),
        fontSize = displayService.getFontSize(14f).sp,
        fontWeight = FontWeight.Bold
    )
    Image(
            painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(width = 33.dp, height = 20.dp),
            contentScale = ContentScale.Fit
        )
}

        // The divider is aligned inside the Box, so it overlays the row's bottom edge instead of
        // adding height, keeping the row at 50dp.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_F0F0F0)
        )
    }
}

@Composable
private fun PageMenusRow(list: List<BillMenuItem>, bill: BillDetail, onMenuClick: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Always four columns; missing items are filled with empty spacers
        repeat(4) { index ->
        val item = list.getOrNull(index)
        // Items past the fourth are never drawn. The spacer matches the cell's 70dp height, so a
        // row with three items keeps the same height and column widths.
        if (item == null) {
            Spacer(modifier = Modifier.weight(1f).height(70.dp))
        } else {
            // The callback receives the raw itemName, not the resolved display label.
            PageMenusCell(item = item, bill = bill, modifier = Modifier.weight(1f), onClick = { onMenuClick(item.itemName) })
        }
    }
}

}


@Composable
private fun PageMenusCell(item: BillMenuItem, bill: BillDetail, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The label serves both as visible text and as the icon's content description.
    val label = resolveBillMenuDisplayText(item.itemName, bill)
    val fontSize = displayService.getFontSize(12f)
    Column(
        modifier = modifier.height(70.dp).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
    Image(
            painter = painterResource(resolveBillMenuIcon(item.itemName, bill)),
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            contentScale = ContentScale.Fit
        )
    Text(
            text = label,
            modifier = Modifier.padding(top = 4.dp),
            color = colorResource(R.color.color_333333),
            fontSize = fontSize.sp,
            lineHeight = (fontSize + 2f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
}

}


/**
 * Turns a loosely typed route value into a Boolean. For example, "  Yes " trims and lowercases to
 * "yes" and gives true. The number 0.5 truncates to 0 and gives false. Null, "maybe", or any other
 * type gives the default. Locale.ROOT keeps lowercasing independent of the device locale.
 */
private fun asPageMenusBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "1", "true", "y", "yes", "on", "open" -> true
            "0", "false", "n", "no", "off", "close" -> false
            else -> default
        }
        else -> default
    }
}

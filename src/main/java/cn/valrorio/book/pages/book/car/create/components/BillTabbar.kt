/*
 * Draws a bill-editing bottom bar: a row of tab cells and then a wider save button, standing on a
 * bottom safe-area inset. For each tab, BillTabbar asks showBillTabbarAddButton whether that tab
 * should act as an "add" prompt, hands the answer to BillTabbarCell, and on a click calls the
 * matching add callback before onTabClick. Icons are looked up by string key in
 * resolveBillTabbarIcon, and defaultBillTabbarList supplies four tabs whose keys match that
 * lookup. Unless the caller passes them, the bill and the edit permission are read from the
 * BillService instance when the bar is composed.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.getDisplayService

/**
 * bill and canModifyInfo default to values taken from the billService parameter, so passing a
 * different service also changes those defaults unless they are given explicitly.
 */
@Composable
fun BillTabbar(
  billService: BillService = BillService.getInstance(),
  modifier: Modifier = Modifier,
  bill: BillDetail = billService.getBill(),
  currentIndex: Int = 1,
  isModifyBill: Boolean = false,
  canModifyInfo: Boolean = billService.canModifyInfo(),
  loadOk: Boolean = true,
  showCostAddBtn: Boolean = true,
  showSaleAddBtn: Boolean = true,
  costTabIndex: Int = 2,
  saleTabIndex: Int = 3,
  tabBarList: List<BillTabbarItem> = defaultBillTabbarList(),
  safeAreaBottom: Dp = Dp.Unspecified,
  saveText: String = "保存",
  onTabClick: (Int) -> Unit = {},
  onAddCostClick: () -> Unit = {},
  onAddSaleClick: () -> Unit = {},
  onSaveClick: () -> Unit = {}
) {
  // Dp.Unspecified marks "not supplied": only then is the keyboard-aware inset used, while an
  // explicit 0.dp is kept as zero.
  val resolvedSafeAreaBottom = if (safeAreaBottom == Dp.Unspecified) {
    customKeyboardSafeAreaBottom()
  } else {
    safeAreaBottom
  }
  val backgroundColor = colorResource(id = R.color.color_FFFFFF)
  val borderColor = colorResource(id = R.color.color_F0F0F0)
  val fontSize = getDisplayService().getFontSize(17f)
  // The column is 54dp plus the inset; the 54dp row sits on top and the inset is plain background
  // below it.
  Column(
    modifier = modifier
      .fillMaxWidth()
      .height(54.dp + resolvedSafeAreaBottom)
      .background(backgroundColor)
      .drawBehind {
        // A line at y = 0 across the full width gives the bar a 0.5dp top border drawn behind its
        // content.
        drawLine(
          color = borderColor,
          start = Offset(0f, 0f),
          end = Offset(size.width, 0f),
          strokeWidth = 0.5.dp.toPx()
        )
      }
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(54.dp)
        .background(backgroundColor),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Each tab has weight 19 and the save box has weight 24, so the default four tabs take 19%
      // each and save takes 24% (4 × 19 + 24 = 100).
      tabBarList.forEachIndexed { index, tabItem ->
        val showAddButton = showBillTabbarAddButton(
          index = index,
          currentIndex = currentIndex,
          bill = bill,
          canModifyInfo = canModifyInfo,
          loadOk = loadOk,
          showCostAddBtn = showCostAddBtn,
          showSaleAddBtn = showSaleAddBtn,
          costTabIndex = costTabIndex,
          saleTabIndex = saleTabIndex
        )
        BillTabbarCell(
          item = tabItem,
          selected = currentIndex == index,
          showAddButton = showAddButton,
          modifier = Modifier
            .weight(19f)
            .height(54.dp),
          onClick = {
            if (currentIndex != index) {
              // A click on the tab that is already current does nothing. When the tab shows its
              // add prompt, the add callback runs before onTabClick.
              if (showAddButton) {
                // The branches are compared in order, so if costTabIndex and saleTabIndex were
                // equal, only onAddCostClick would fire; any other index fires neither.
                when (index) {
                  costTabIndex -> onAddCostClick()
                  saleTabIndex -> onAddSaleClick()
                }
              }
              onTabClick(index)
            }
          }
        )
      }

      // The save box turns red when isModifyBill is set and grey otherwise, but it stays clickable
      // in both cases.
      Box(
        modifier = Modifier
          .weight(24f)
          .height(54.dp)
          .background(
            color = colorResource(id = if (isModifyBill) R.color.color_C40000 else R.color.color_C4C4C4)
          )
          .clickable(onClick = onSaveClick),
        contentAlignment = Alignment.Center
      ) {
        Text(
          text = saveText,
          color = Color.White,
          fontSize = fontSize.sp,
          fontWeight = FontWeight.Bold,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          textAlign = TextAlign.Center,
          lineHeight = (fontSize + 2f).sp
        )
      }
    }
  }
}

/**
 * The iconPath keys must match resolveBillTabbarIcon. The "tab_cost" and "tab_sale" keys also pick
 * the add animation and the ripple-free click in BillTabbarCell.
 */
fun defaultBillTabbarList(): List<BillTabbarItem> {
  return listOf(
    BillTabbarItem(text = "功能设置", iconPath = "tab_fuc", selectedIconPath = "tab_fuc_active"),
    BillTabbarItem(text = "基础信息", iconPath = "tab_basic", selectedIconPath = "tab_basic_active"),
    BillTabbarItem(text = "记成本", iconPath = "tab_cost", selectedIconPath = "tab_cost_active"),
    BillTabbarItem(text = "记收入", iconPath = "tab_sale", selectedIconPath = "tab_sale_active")
  )
}

/**
 * Example: with currentIndex 1, index 2, an empty costList and showCostAddBtn true, the result is
 * true; once tab 2 becomes current, the result is false.
 */
fun showBillTabbarAddButton(
  index: Int,
  currentIndex: Int,
  bill: BillDetail,
  canModifyInfo: Boolean = true,
  loadOk: Boolean = true,
  showCostAddBtn: Boolean = true,
  showSaleAddBtn: Boolean = true,
  costTabIndex: Int = 2,
  saleTabIndex: Int = 3
): Boolean {
  // No prompt is shown while editing is disallowed or loading has not succeeded, whatever the list
  // contents.
  if (!canModifyInfo || !loadOk) {
    return false
  }
  val costListEmpty = bill.costList.isEmpty()
  val saleListEmpty = bill.saleList.isEmpty()
  if (index == currentIndex) {
    return false
  }
  // The cost check returns first, so a tab index that equals both costTabIndex and saleTabIndex is
  // judged only by the cost rule.
  if (index == costTabIndex) {
    return showCostAddBtn && costListEmpty
  }
  // When showSaleAddBtn is false, the sale tab falls through to the final false.
  if (index == saleTabIndex && showSaleAddBtn) {
    return saleListEmpty
  }
  return false
}

fun resolveBillTabbarIcon(item: BillTabbarItem, selected: Boolean): Int {
  // An unknown key falls back to the tab_basic drawable rather than failing.
  return when ((if (selected) item.selectedIconPath else item.iconPath)) {
    "tab_fuc" -> R.drawable.tab_fuc
    "tab_fuc_active" -> R.drawable.tab_fuc_active
    "tab_basic" -> R.drawable.tab_basic
    "tab_basic_active" -> R.drawable.tab_basic_active
    "tab_cost" -> R.drawable.tab_cost
    "tab_cost_active" -> R.drawable.tab_cost_active
    "tab_sale" -> R.drawable.tab_sale
    "tab_sale_active" -> R.drawable.tab_sale_active
    else -> R.drawable.tab_basic
  }
}

@Composable
private fun BillTabbarCell(
  item: BillTabbarItem,
  selected: Boolean,
  showAddButton: Boolean,
  modifier: Modifier = Modifier,
  onClick: () -> Unit
) {
  val textColor = colorResource(id = if (selected) R.color.color_C40000 else R.color.color_000000)
  val fontSize = getDisplayService().getFontSize(10f)
  // Whether the add prompt applies is decided by the iconPath key, not the index. Only prompting
  // cost/sale cells drop the ripple; every other cell keeps the default indication.
  val cellModifier = if (showAddButton && (item.iconPath == "tab_cost" || item.iconPath == "tab_sale")) {
    modifier.clickable(
      interactionSource = null,
      indication = null,
      onClick = onClick
    )
  } else {
    modifier.clickable(onClick = onClick)
  }

  Box(
    modifier = cellModifier,
    contentAlignment = Alignment.Center
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .height(54.dp)
        .padding(top = 8.5.dp)
        .alpha(if (showAddButton) 0.3f else 1f),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Image(
        painter = painterResource(resolveBillTabbarIcon(item, selected)),
        contentDescription = item.text,
        modifier = Modifier.size(20.dp)
      )
      Text(
        text = item.text,
        color = textColor,
        fontSize = fontSize.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        lineHeight = (fontSize + 2f).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = Modifier
          .padding(top = 3.dp)
          .fillMaxWidth()
      )
    }
    // This is declared after the column inside the Box, so the 48dp animation draws centred on top
    // of the dimmed content.
    if (showAddButton) {
      val addIcon = when (item.iconPath) {
        "tab_cost" -> R.drawable.add_cost2
        "tab_sale" -> R.drawable.add_sale2
        else -> null
      }
      // Keys other than cost/sale yield null, so such a cell is dimmed but no animation is drawn.
      addIcon?.let {
        GifResourceImage(
          resId = it,
          modifier = Modifier.size(48.dp),
          contentScale = ContentScale.Fit
        )
      }
    }
  }
}

package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService

private fun resolveUserId(): Long {
  // A non-positive runtime id counts as unset, so the stored user's id is used instead.
  return userService.runtimeUserId.takeIf { it > 0L } ?: userService.user.userId
}

@Composable
private fun PaytypeEditBottomButton(
  text: String,
  height: Dp,
  bottomPadding: Dp,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .then(modifier)
      .height(height)
      .background(colorResource(R.color.color_FFFFFF)),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
        .padding(top = 6.dp, bottom = bottomPadding),
      contentAlignment = Alignment.TopCenter,
    ) {
      Row(
        modifier = Modifier
          .fillMaxWidth(0.92f)
          .height(42.dp)
          .clip(RoundedCornerShape(21.dp))
          .background(colorResource(R.color.color_C40000))
          .clickable { onClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Image(
          painter = painterResource(id = R.drawable.add_item),
          contentDescription = null,
          modifier = Modifier.size(19.dp),
          colorFilter = ColorFilter.tint(colorResource(R.color.color_FFFFFF)),
        )
        Spacer(modifier = Modifier.width(7.5.dp))
        Text(
          text = text,
          fontSize = displayService.getFontSize(18f).sp,
          fontWeight = FontWeight.Bold,
          color = colorResource(R.color.color_FFFFFF),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
  }
}

internal fun PaytypeCustomItem.isDefaultItem(): Boolean {
  // Only an exact match on this name marks the default item.
  return itemName == "其他"
}

private fun Any?.toPaytypeBookData(): PaytypeBookData {
  // Input that is not a map gives a default PaytypeBookData.
  val map = asMap() ?: return PaytypeBookData()
  return PaytypeBookData(
    bookId = map["bookId"].asLong(),
    bookRole = map["bookRole"].asString(),
    managerRole = map["managerRole"].asBoolean(),
  )
}

private fun Any?.asItemList(): List<PaytypeCustomItem> {
  return asRecordList().mapIndexed { index, map -> map.toPaytypeCustomItem(index) }
}

private fun Map<String, Any?>.toPaytypeCustomItem(index: Int): PaytypeCustomItem {
  // A missing itemName falls back to "name", and a missing balance to "balanceStr". Without an
  // "index" entry, the item's position in the list is used.
  return PaytypeCustomItem(
    id = this["id"].asLong(),
    itemName = this["itemName"].asString(this["name"].asString()),
    sort = this["sort"].asInt(),
    balance = this["balance"].asDouble(this["balanceStr"].asDouble()),
    bank = this["bank"].asString(),
    cardNum = this["cardNum"].asString(),
    remarks = this["remarks"].asString(),
    index = this["index"].asInt(index),
  )
}

// Route params may arrive nested under "params", "param" or "data"; use the first map carrying edit keys.
private fun Map<String, Any?>.unwrapPaytypeEditParams(): Map<String, Any?> {
  val source = this
  val paramsMap = source["params"].asMap()
  val paramMap = source["param"].asMap()
  val dataMap = source["data"].asMap()
  return when {
    // The top-level map wins if it has any edit key. After that the order is params, param, data.
    // If none match, the original map is returned unchanged.
    source.hasPaytypeEditRouteKeys() -> source
    paramsMap != null && paramsMap.hasPaytypeEditRouteKeys() -> paramsMap
    paramMap != null && paramMap.hasPaytypeEditRouteKeys() -> paramMap
    dataMap != null && dataMap.hasPaytypeEditRouteKeys() -> dataMap
    else -> source
  }
}

private fun Map<String, Any?>.hasPaytypeEditRouteKeys(): Boolean {
  // One key is enough, and a key that is present counts even when its value is null.
  return containsKey("type") ||
    containsKey("status") ||
    containsKey("canEdit") ||
    containsKey("book") ||
    containsKey("bookId") ||
    containsKey("customItems") ||
    containsKey("items")
}

private fun Map<String, Any?>.hasRouteData(
  type: String,
  book: PaytypeBookData,
  customItems: List<PaytypeCustomItem>,
): Boolean {
  // Only the "payType" type needs real data: a positive bookId or at least one custom item. Every
  // other type always counts as having data.
  if (type != "payType") return true
  return book.bookId > 0 || customItems.isNotEmpty()
}

private fun paytypeEditSortEventKey(bookId: Long, type: String, status: String): String {
  // Type and status are trimmed, so stray spaces still give the same key. Example: bookId 12, "
  // payType", "edit " gives "sort-item.paytype-edit.12.payType.edit".
  return "sort-item.paytype-edit.$bookId.${type.trim()}.${status.trim()}"
}

private fun PaytypeBookData.canToggleEdit(): Boolean {
  return bookRole == "管理员" || managerRole
}

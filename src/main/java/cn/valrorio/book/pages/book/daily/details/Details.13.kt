package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.getBookDailyBillService
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyPersonFilterRef
import cn.valrorio.common.services.getDisplayService

@Composable
private fun DailyDetailsDateButton(
  text: String,
  modifier: Modifier = Modifier,
  onClick: () -> Unit
) {
  Row(
    modifier = modifier
      .height(30.dp)
      .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
      .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp))
      .clickable(onClick = onClick),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = text,
      modifier = Modifier.weight(1f),
      color = colorResource(R.color.color_333333),
      fontSize = getDisplayService().getFontSize(13f).sp,
      textAlign = TextAlign.Center,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1
    )
    Image(
      painter = painterResource(R.drawable.book_down),
      contentDescription = null,
      modifier = Modifier
        .padding(end = 7.dp)
        .size(10.dp)
    )
  }
}

@Composable
private fun DailyDetailsEmpty(loading: Boolean) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(260.dp)
      .background(colorResource(R.color.color_F0F0F0)),
    contentAlignment = Alignment.Center
  ) {
    // Spinner and empty image share the same fixed-height box, so the layout does not jump when
    // loading ends.
    if (loading) {
      CircularProgressIndicator(
        modifier = Modifier.size(28.dp),
        color = colorResource(R.color.color_C40000),
        strokeWidth = 2.dp
      )
    } else {
      Image(
        painter = painterResource(R.drawable.no_bill_date),
        contentDescription = null,
        modifier = Modifier.size(125.dp),
        contentScale = ContentScale.Fit
      )
    }
  }
}

private fun applyDetailsRouteParams(route: Map<String, Any?>) {
  // An empty route returns before building a patch, so the page index is not reset.
  if (route.isEmpty()) return
  // Any non-empty route resets paging to the first page, even when none of the keys below are
  // present.
  val patch = mutableMapOf<String, Any>("pageIndex" to 1)

  route["saleType"].asString().trim().takeIf { it.isNotBlank() }
    ?.let { patch["saleType"] = it }

  // A single item string takes precedence over an item list
  val itemText = route["item"].asString().trim()
  if (itemText.isNotBlank()) {
    patch["item"] = listOf(itemText)
  } else {
    val itemList = route["item"].asStringList()
    if (itemList.isNotEmpty()) patch["item"] = itemList
  }

  val persons = route["persons"].toDailyPersonList()
  if (persons.isNotEmpty()) patch["persons"] = persons

  val payTypeList = route["payType"].asStringList()
  if (payTypeList.isNotEmpty()) patch["payType"] = payTypeList

  // The route key "search" is stored under "searchVal".
  route["search"].asString().trim().takeIf { it.isNotBlank() }
    ?.let { patch["searchVal"] = it }

  route["startDate"].asString().trim().takeIf { it.isNotBlank() }
    ?.let { patch["startDate"] = it }

  route["endDate"].asString().trim().takeIf { it.isNotBlank() }
    ?.let { patch["endDate"] = it }

  // Route keys that are missing or blank are left out of the patch rather than sent as empty
  // values.
  getBookDailyBillService().updateDailyParams(patch)
}

private fun buildDetailsSelectedList(params: DailyFilterParams): List<DetailsDailySelectedTag> {
  val list = mutableListOf<DetailsDailySelectedTag>()
  if (params.persons.isNotEmpty()) list.add(DetailsDailySelectedTag("收/付款人", params.persons.map { it.name }.filter { it.isNotBlank() }))
  if (params.item.isNotEmpty()) list.add(DetailsDailySelectedTag("项目", params.item))
  if (params.payType.isNotEmpty()) list.add(DetailsDailySelectedTag("支付方式", params.payType))
  // Drops a person tag whose names were all blank, since the filter above can leave it with no
  // texts.
  return list.filter { it.texts.isNotEmpty() }
}

/**
 * The text depends on whether the end of the list was reached within the date range or across all
 * viewable bills.
 */
private fun detailsLoadingText(noMoreInDate: Boolean): String {
  return if (noMoreInDate) "-- 没有更多了 以上是您可查看的所有账单 --" else "-- 没有更多了 以上是日期范围内的所有账单 --"
}

/**
 * Gives the copy its own list instances and person copies, so it shares no list or person object
 * with the receiver.
 */
private fun DailyFilterParams.copyDetailsValue(): DailyFilterParams {
  return copy(
    person = person.copy(),
    persons = persons.map { it.copy() },
    links = links.toList(),
    item = item.toList(),
    payType = payType.toList(),
    appr = appr.toList()
  )
}

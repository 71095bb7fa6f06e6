package cn.valrorio.book.pages.book.daily.search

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
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyPersonFilterRef
import cn.valrorio.common.services.displayService

private const val SEARCH_FIRST_INDEX = 1

@Composable
private fun DailySearchDateButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .height(30.dp)
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
    ) {
        // weight(1f) lets the text take the free width, which keeps the arrow at the right edge.
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(13f).sp,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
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
private fun DailySearchEmpty(loading: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        // The spinner and the empty image share one fixed-height box, so the layout doesn't jump
        // when loading ends.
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

/**
 * An empty route leaves the stored params untouched. Any other route resets paging to
 * SEARCH_FIRST_INDEX, even when none of its values are usable.
 */
private fun applySearchRouteParams(route: Map<String, Any>) {
    if (route.isEmpty()) return
    val patch = mutableMapOf<String, Any>(
        "pageIndex" to SEARCH_FIRST_INDEX
    )
    // Blank route values are left out of the patch rather than clearing the stored value.
    asString(route["saleType"]).trim().ifBlank { null }?.let { patch["saleType"] = it }
    // "person" may arrive as a structured ref or a plain name. A plain name becomes a ref with
    // only the name set.
    val person = toDailyPersonOrNull(route["person"]) ?: run {
        asString(route["person"]).trim().ifBlank { null }?.let {
            DailyPersonFilterRef(name = it)
        }
    }
    // Without a "persons" list, the single person becomes a one-item list so both keys agree.
    val persons = toDailyPersonList(route["persons"]).ifEmpty {
        person?.let { listOf(it) }.orEmpty()
    }
    if (person != null) patch["person"] = person
    if (persons.isNotEmpty()) patch["persons"] = persons
    // A string "item" is wrapped in a one-item list. Otherwise it is read as a list, and an empty
    // one is skipped.
    val itemSingle = asString(route["item"]).trim()
    if (itemSingle.isNotBlank()) {
        patch["item"] = listOf(itemSingle)
    } else {
        val itemList = asStringList(route["item"])
        if (itemList.isNotEmpty()) patch["item"] = itemList
    }
    // "search" wins over "searchVal", but both are written to the "searchVal" key. A blank value
    // in both leaves the stored keyword as it was.
    val keyword = asString(route["search"]).trim()
        .ifBlank { asString(route["searchVal"]).trim() }
        .ifBlank { null }
    if (keyword != null) patch["searchVal"] = keyword
    asString(route["startDate"]).trim().ifBlank { null }?.let { patch["startDate"] = it }
    asString(route["endDate"]).trim().ifBlank { null }?.let { patch["endDate"] = it }
    bookDailyBillService.updateDailyParams(patch)
}

private fun buildSearchSelectedList(params: DailyFilterParams): List<SearchDailySelectedTag> {
    val result = mutableListOf<SearchDailySelectedTag>()
    // The single person's name takes priority. Otherwise the first entry of persons is used, so
    // only one payer or payee tag is ever shown.
    val singlePerson = params.person.name.trim().ifBlank {
        params.persons.firstOrNull()?.name.orEmpty().trim()
    }
    if (singlePerson.isNotBlank()) {
        result += SearchDailySelectedTag("收/付款人", listOf(singlePerson))
    }
    if (params.item.isNotEmpty()) {
        result += SearchDailySelectedTag("项目", params.item)
    }
    return result.filter { it.texts.isNotEmpty() }
}

private fun searchLoadingText(noMoreInDate: Boolean): String {
    return if (!noMoreInDate) {
        "-- 没有更多了 以上是日期范围内的所有账单 --"
    } else {
        "-- 没有更多了 以上是您可查看的所有账单 --"
    }
}

/**
 * The nested person, persons and list fields get fresh copies, so the two params no longer share
 * those lists.
 */
private fun DailyFilterParams.copySearchValue(): DailyFilterParams {
    return copy(
        person = person.copy(),
        persons = persons.map { it.copy() },
        links = links.toList(),
        item = item.toList(),
        payType = payType.toList(),
        appr = appr.toList()
    )
}

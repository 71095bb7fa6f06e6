package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
private fun SuccessEmptyCell(loading: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(360.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            GifResourceImage(
                R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 120.dp)
                    .size(width = 90.dp, height = 60.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            AsyncImage(
                model = R.drawable.default_img,
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 80.dp)
                    .size(80.dp)
            )
            Text(
                text = "暂无客户",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun SuccessLoadMoreCell(loadingMore: Boolean, isLastPage: Boolean, visible: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Returning inside the Row keeps its 14dp top and bottom padding, so the footer keeps its
        // height when hidden.
        if (!visible) return@Row
        if (loadingMore) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(end = 5.dp)
                    .size(16.dp),
                color = colorResource(R.color.color_C4C4C4),
                strokeWidth = 2.dp
            )
        }
        // loadingMore wins over isLastPage, so the spinner and its text never show "没有更多了".
        val text = when {
            loadingMore -> "正在拼命拉取..."
            isLastPage -> "-- 没有更多了 --"
            else -> "上拉加载更多"
        }
        Text(
            text = text,
            color = colorResource(R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

/*
 * 默认查询参数：当月起止日期
 */
fun defaultParam(): SuccessParam {
    val today = LocalDate.now()
    // Both ends fall in the current month. lengthOfMonth covers 28 to 31 days and leap years, and
    // ISO_LOCAL_DATE gives yyyy-MM-dd.
    return SuccessParam(
        startDate = today.withDayOfMonth(1).format(DateTimeFormatter.ISO_LOCAL_DATE),
        endDate = today.withDayOfMonth(today.lengthOfMonth()).format(DateTimeFormatter.ISO_LOCAL_DATE)
    )
}

/*
 * 路由参数，携带当前销售顾问与日期筛选条件；未选销售顾问且非管理员时默认为当前用户
 */
private fun customerTipRouteParams(
    bookId: Long,
    isRoot: Boolean,
    param: SuccessParam
): Map<String, Any?> {
    // Only an empty selection is replaced. A non-root user with a positive userId then defaults to
    // themselves; otherwise the list stays empty.
    val salePersons = param.salePersons.ifEmpty {
        if (!isRoot && userService.user.userId > 0) {
            val uid = userService.user.userId
            // A blank nickname is shown as "我" rather than an empty label.
            val name = userService.user.nickname.trim().ifBlank { "我" }
            listOf(
                SuccessPersonInfo(
                    userId = uid,
                    name = name,
                    headImgUrl = userService.user.portraitUrl
                )
            )
        } else {
            emptyList()
        }
    }
    val firstPerson = salePersons.firstOrNull()
    return mapOf(
        "index" to 0,
        "bookId" to bookId,
        "salePersonId" to (firstPerson?.userId ?: 0L),
        "salePersons" to salePersons.map { it.toRouteMap() },
        "dateType" to param.dateType,
        "startDate" to param.startDate,
        "endDate" to param.endDate
    )
}

private fun isAllFollowPerson(person: SuccessPersonInfo): Boolean {
    return person.userId == 0L &&
            person.name.trim() in setOf("", "全部", "全部成员")
}

fun normalizeFollowPerson(person: SuccessPersonInfo): SuccessPersonInfo {
    val normalized = person.copy(
        name = person.name.trim()
    )
    // The name is trimmed first, so " 全部 " also counts. Any userId-0 entry named blank, "全部" or
    // "全部成员" collapses to a default-constructed SuccessPersonInfo.
    return if (isAllFollowPerson(normalized)) SuccessPersonInfo() else normalized
}

private fun summarizeSelectedPeople(source: List<String>): List<String> {
    val values = source
        .map { it.trim() }
        .filter { it.isNotBlank() }
    // Two or fewer names, including none, are returned as they are, without the "等N人" summary.
    if (values.size <= 2) {
        return values
    }
    // Blanks are dropped before counting. For example, ["A", " ", "B", "C"] becomes the single
    // entry "A、B 等3人".
    return listOf("${values.take(2).joinToString("、")} 等${values.size}人")
}

private fun parseSuccessLoadResult(source: Map<String, Any?>?): SuccessLoadResult {
    // A null source or a missing "condition" is treated as an empty map rather than failing.
    val root = source.orEmpty()
    val condition = asMap(root["condition"]).orEmpty()
    val list = asRecordList(root["list"]).map { it.toCustomerListItem() }
    val successCondition = SuccessCondition(
        isLastPage = asBoolean(condition["isLastPage"]),
        totalNums = asInt(condition["totalNums"]),
        persons = asRecordList(condition["getcarPerson"]).map { it.toSuccessPersonInfo() },
        salePersons = asRecordList(condition["salePerson"]).map { it.toSuccessPersonInfo() },
        positive = asStringList(condition["positive"])
    )
    return SuccessLoadResult(
        list = list,
        condition = successCondition
    )
}

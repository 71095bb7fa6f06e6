package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.services.SoldDelFilters
import cn.valrorio.book.services.SoldHechePersonRef
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

private val logger = Logger("ProfitsBillsSoldFilter")

@Composable
private fun FilterArrow(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.book_down),
        contentDescription = null,
        modifier = modifier.size(10.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(colorResource(R.color.color_333333)),
    )
}
@Composable
private fun Modifier.pressClickable(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(0.dp),
    onClick: () -> Unit,
): Modifier {
    // remember keeps one interaction source across recompositions, so the pressed state tracked
    // below is not lost when the composable redraws.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // With indication set to null there is no ripple, so the background switching to color_pressed
    // is the only press feedback; clipping first keeps that color inside the shape.
    return this
        .clip(shape)
        .background(if (isPressed) colorResource(R.color.color_pressed) else normalColor, shape)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )
}
// 带分页请求
private suspend fun requestSoldPersonList(
    api: String,
    bookId: Long,
    params: SoldFilterParams,
): List<PersonFilterRef> {
    val userId = userService.user.userId
    // No user or book id means nothing to ask for; callers get an empty list, the same as an empty
    // answer.
    if (userId <= 0L || bookId <= 0L) return emptyList()
    try {
        val requestParams = params.toRequestBody(
            userId = userId,
            bookId = bookId,
            pageSize = 1000,
        )
        val result = httpManager.post(api, requestParams)
        val data = result.mapValue("data")
        val list = data?.let { it.listValue("list") }
        return list?.map(::toPersonFilterRef).orEmpty()
    } catch (e: Exception) {
        logger.error("[ProfitsBillsSoldFilter] requestSoldPersonList error", e.message)
        return emptyList()
    }
}
// 已售删除过的数据
private suspend fun requestDelFilters(
    bookId: Long
): SoldDelFilters {
    val userId = userService.user.userId
    if (userId <= 0L || bookId <= 0L) return SoldDelFilters()
    try {
        val requestParams = mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "saleStatus" to "已售"
        )
        val result = httpManager.post("bill/get/delFilters", requestParams)
        val data = result.mapValue("data")
        // A missing "data" map yields a default SoldDelFilters instead of null.
        return data?.let(::toSoldDelFilters) ?: SoldDelFilters()
    } catch (e: Exception) {
        logger.error("[ProfitsBillsSoldFilter] requestDelFilters error", e.message)
        return SoldDelFilters()
    }
}

private suspend fun requestSoldLoans(
    bookId: Long,
    params: SoldFilterParams,
): List<String> {
    val userId = userService.user.userId
    if (userId <= 0L || bookId <= 0L) return emptyList()
    try {
        val requestParams = params.toRequestBody(
            userId = userId,
            bookId = bookId,
            pageIndex = 1,
            pageSize = 1,
        )
        val result = httpManager.post("bill/get/sold/loans?", requestParams)
        return result["data"].asStringList()
    } catch (e: Exception) {
        logger.error("[ProfitsBillsSoldFilter] requestSoldLoans error", e.message)
        return emptyList()
    }
}
private suspend fun requestSoldHechePersonList(
    bookId: Long,
    params: SoldFilterParams,
): List<SoldHechePersonRef> {
    val userId = userService.user.userId
    if (userId <= 0L || bookId <= 0L) return emptyList()
    try {
        val requestParams = params.toRequestBody(
            userId = userId,
            bookId = bookId,
        )
        val result = httpManager.post("bill/get/sold/hechePersons", requestParams)
        val data = result.mapValue("data")
        return data?.let { it.listValue("list") }?.map(::toSoldHechePersonRef).orEmpty()
    } catch (e: Exception) {
        logger.error("[ProfitsBillsSoldFilter] requestSoldHechePersonList error", e.message)
        return emptyList()
    }
}
private suspend fun modifyProfit(
    bookId: Long,
    params: SoldFilterParams,
): Boolean {
    val userId = userService.user.userId
    if (userId <= 0L || bookId <= 0L) return false
    try {
        val requestParams = params.toRequestBody(
            userId = userId,
            bookId = bookId,
        )
        val result = httpManager.post("bill/modify/profit?", requestParams)
        // Only response code 200 counts as success; any other code or an exception returns false.
        return result.responseCode() == 200
    } catch (e: Exception) {
        logger.error("[ProfitsBillsSoldFilter] modifyProfit error", e.message)
        return false
    }
}

package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.R

private val logger = Logger("CarMaintainRecord")

@Composable
private fun NoticeLine(index: String, text: String, bottom: Dp = 6.dp) {
    Row(Modifier.padding(bottom = bottom), verticalAlignment = Alignment.Top) {
        Text(
            text = index,
            modifier = Modifier.width(20.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = displayService.getFontSize(16f).sp
        )
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = displayService.getFontSize(16f).sp
        )
    }
}

private suspend fun fetchMaintainRecordPrice(currentPrice: Double): Double {
    val userId = userService.getUser().userId
    // A userId of zero or below skips the request, and the caller's price comes back unchanged.
    if (userId <= 0L) return currentPrice
    return try {
        val response = httpManager.post(
            path = "maintainRecordBuy/getPrice",
            body = mapOf("userId" to userId)
        )
        // A non-200 code or an unreadable data field keeps currentPrice, so the shown price never
        // drops to a default.
        if (response.responseCode() == 200) response["data"].asDouble(currentPrice) else currentPrice
    } catch (e: Exception) {
        logger.warn("[CarMaintainRecord] fetchPrice error", e.message)
        currentPrice
    }
}

private suspend fun fetchMaintainRecordItems(bookId: Long): List<MaintainRecordPayItem> {
    val userId = userService.getUser().userId
    if (userId <= 0L || bookId <= 0L) return emptyList()
    return try {
        val response = httpManager.post(
            path = "maintainRecordBuy/get/items",
            body = mapOf("userId" to userId, "bookId" to bookId)
        )
        // Any failure, including a non-200 code, gives an empty list, just as an account with no
        // items would. Entries whose maintainId is blank are dropped.
        if (response.responseCode() != 200) emptyList()
        else response["data"].asMapList().map(::MaintainRecordPayItem).filter { it.maintainId.isNotBlank() }
    } catch (e: Exception) {
        logger.warn("[CarMaintainRecord] fetchItems error", e.message)
        emptyList()
    }
}

private suspend fun fetchMaintainRecordPkg(bookId: Long): MaintainRecordPkg {
    val userId = userService.getUser().userId
    if (userId <= 0L || bookId <= 0L) return MaintainRecordPkg(bookId = bookId)
    return try {
        val response = httpManager.post(
            path = "maintainRecord/get/bookPkg",
            body = mapOf("userId" to userId, "bookId" to bookId, "other" to false)
        )
        val data = response["data"].asMap()
        // Both a 200 code and a map-shaped data field are needed. Otherwise the result keeps only
        // the requested bookId.
        if (response.responseCode() == 200 && data != null) {
            // When the response has no bookId, the requested one is kept.
            MaintainRecordPkg(bookId = data["bookId"].asLong(bookId), count = data["count"].asInt())
        } else {
            MaintainRecordPkg(bookId = bookId)
        }
    } catch (e: Exception) {
        logger.warn("[CarMaintainRecord] fetchPkg error", e.message)
        MaintainRecordPkg(bookId = bookId)
    }
}

internal suspend fun fetchMaintainRecordStatus(bookId: Long): MaintainRecordStatus {
    val userId = userService.getUser().userId
    // Unlike the items and package fetches, only userId is checked here, so bookId is sent as
    // given.
    if (userId <= 0L) return MaintainRecordStatus(bookId = bookId)
    return try {
        val response = httpManager.post(
            path = "maintainRecord/get/recordStatus",
            body = mapOf("userId" to userId, "bookId" to bookId)
        )
        val data = response["data"].asMap()
        if (response.responseCode() == 200 && data != null) {
            MaintainRecordStatus(
                status = data["status"].asInt(),
                tip = data["tip"].asText(),
                bookId = data["bookId"].asLong(bookId)
            )
        } else {
            MaintainRecordStatus(bookId = bookId)
        }
    } catch (e: Exception) {
        logger.warn("[CarMaintainRecord] fetchStatus error", e.message)
        MaintainRecordStatus(bookId = bookId)
    }
}

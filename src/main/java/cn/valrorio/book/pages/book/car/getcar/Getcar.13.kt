package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.book.R
import cn.valrorio.common.models.CarOwnerInfo
import cn.valrorio.common.services.getBookService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun getcarTextInputContent(
    centered: Boolean,
    textAlign: TextAlign,
    value: String,
    style: TextStyle,
    placeholder: String,
    innerTextField: @Composable () -> Unit
) {
    // "centered" centers vertically, and End moves the content to the right edge.
    val alignment = when {
        centered && textAlign == TextAlign.End -> Alignment.CenterEnd
        centered -> Alignment.CenterStart
        textAlign == TextAlign.End -> Alignment.TopEnd
        else -> Alignment.TopStart
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = alignment) {
        // A whitespace-only value also shows the placeholder. It is drawn beneath innerTextField
        // because Box stacks its children in call order.
        if (value.isBlank()) {
            Text(placeholder, color = colorResource(R.color.color_A9A9A9), fontSize = style.fontSize, textAlign = textAlign)
        }
        innerTextField()
    }
}

private suspend fun resolveGetcarBook(source: GetcarBookData): GetcarBookData {
    // Only a positive bookId counts as resolved. Zero or negative falls back to the current book,
    // and without one the source comes back unchanged.
    if (source.bookId > 0) return source
    val current = withContext(Dispatchers.IO) { getBookService().getCurrentBook() } ?: return source
    // If jsonData is not a map, customItem and getCustomer are read from an empty map.
    val authMap = current.jsonData.asGetcarMap() ?: emptyMap()
    return GetcarBookData(
        bookId = current.bookId,
        bookRole = current.bookRole,
        managerRole = current.managerRole > 0,
        customItem = authMap["customItem"].asGetcarBoolean(),
        getCustomer = authMap["getCustomer"].asGetcarBoolean()
    )
}

private fun Map<String, *>.toGetcarRouteState(): GetcarRouteState {
    val route = asGetcarRouteRoot()
    val dataMap = route["data"].asGetcarMap() ?: emptyMap()
    val billMap = route["bill"].asGetcarMap() ?: emptyMap()
    val billDataMap = route["billData"].asGetcarMap() ?: emptyMap()
    // Precedence: "book" in any of the four maps, then route "bookInfo", then data "bookInfo".
    // Without a map, every book field is read from an empty map.
    val bookInfo = (findGetcarRouteValue(route, dataMap, billMap, billDataMap, "book") ?: route["bookInfo"] ?: dataMap["bookInfo"]).asGetcarMap() ?: emptyMap()
    val targetInfo = (findGetcarRouteValue(route, dataMap, billMap, billDataMap, "target") ?: route["targetInfo"]).asGetcarMap()
    return GetcarRouteState(
        title = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "title").asGetcarString(),
        billId = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "billId", "routeBillId", "id").asGetcarLong(),
        callbackId = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "callbackId", "event").asGetcarString(),
        ifModify = if (hasGetcarRouteField(route, dataMap, billMap, billDataMap, "ifModify")) {
            findGetcarRouteValue(route, dataMap, billMap, billDataMap, "ifModify").asGetcarBoolean()
        } else true,
        hasExplicitOverviewAuth = hasGetcarRouteField(route, dataMap, billMap, billDataMap, "overviewAuth"),
        overviewAuthEnabled = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "overviewAuth").asGetcarBoolean(true),
        bookData = GetcarBookData(
            bookId = bookInfo["bookId"].asGetcarLong(findGetcarRouteValue(route, dataMap, billMap, billDataMap, "bookId").asGetcarLong()),
            bookRole = bookInfo["bookRole"].asGetcarString(),
            managerRole = bookInfo["managerRole"].asGetcarBoolean(),
            customItem = bookInfo["customItem"].asGetcarBoolean(),
            getCustomer = bookInfo["getCustomer"].asGetcarBoolean()
        ),
        hasCarOwnerInfo = targetInfo != null,
        carOwnerInfoName = targetInfo?.get("name").asGetcarString(),
        isClosed = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "closed").asGetcarBoolean(),
        routeGetcarChannel = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "getCarChannel", "getcarChannel", "channel").asGetcarString(),
        routeGetcarChannelId = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "getCarChannelId", "getcarChannelId", "channelId").asGetcarLong(),
        routeCarOwnerInfo = findGetcarRouteValue(route, dataMap, billMap, billDataMap, "carOwnerInfo", "ownerInfo", "carOwner").toCarOwnerInfo()
    )
}

// For each key in turn, returns the first non-null value found in route, data, bill or billData.
private fun findGetcarRouteValue(route: Map<String, Any?>, dataMap: Map<String, Any?>, billMap: Map<String, Any?>, billDataMap: Map<String, Any?>, vararg keys: String): Any? {
    // Key order wins over map order. Every map is searched for the first key before the next key
    // is tried, so "billId" in billData beats "id" in route.
    keys.forEach { key ->
        route[key]?.let { return it }
        dataMap[key]?.let { return it }
        billMap[key]?.let { return it }
        billDataMap[key]?.let { return it }
    }
    return null
}

private fun hasGetcarRouteField(route: Map<String, Any?>, dataMap: Map<String, Any?>, billMap: Map<String, Any?>, billDataMap: Map<String, Any?>, key: String): Boolean {
    return route.containsKey(key) || dataMap.containsKey(key) || billMap.containsKey(key) || billDataMap.containsKey(key)
}

// A non-empty nested "params" or "payload" map takes the place of the top-level route map.
private fun Map<String, *>.asGetcarRouteRoot(): Map<String, Any?> {
    val normalized = LinkedHashMap<String, Any?>(entries.size.coerceAtLeast(16)).apply {
        this@asGetcarRouteRoot.forEach { (key, value) -> put(key, normalizeGetcarValue(value)) }
    }
    // "params" is checked before "payload". A non-empty "params" wins even when "payload" is also
    // present, and every key beside it is then ignored. Lookups read the normalized values, not
    // the raw ones.
    normalized["params"].asGetcarMap()?.takeIf { it.isNotEmpty() }?.let { return it }
    normalized["payload"].asGetcarMap()?.takeIf { it.isNotEmpty() }?.let { return it }
    return normalized
}

private fun GetcarBookData.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "customItem" to customItem,
        "getCustomer" to getCustomer
    )
}

private fun Any?.toCarOwnerInfo(): CarOwnerInfo {
    val map = asGetcarMap().orEmpty()
    return CarOwnerInfo(
        nickname = map["nickname"].asGetcarString(),
        phone = map["phone"].asGetcarString(),
        sex = if (map["sex"].asGetcarString() == "女") "女" else "男",
        hadWx = map["hadWx"].asGetcarBoolean(),
        wx = map["wx"].asGetcarString(),
        wechat = map["wechat"].asGetcarString(),
        remarks = map["remarks"].asGetcarString(),
        imgList = map["imgList"].asGetcarStringList()
    )
}

private fun CarOwnerInfo.toGetcarPayloadMap(): Map<String, Any?> {
    return mapOf(
        "nickname" to nickname,
        "phone" to phone,
        "sex" to if (sex == "女") "女" else "男",
        "hadWx" to hadWx,
        "wx" to wx,
        "wechat" to wechat,
        "remarks" to remarks,
        "imgList" to imgList
    )
}

private fun Map<String, *>.getcarResponseCode(): Int {
    val fallback = this["status"].asGetcarLong()
    // "code" wins, and "status" is only the fallback. Long.toInt keeps the low 32 bits, so values
    // outside the Int range wrap.
    return this["code"].asGetcarLong(fallback).toInt()
}

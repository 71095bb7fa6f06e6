package cn.valrorio.msg.pages.msg.chat.components.chat_list

import org.json.JSONArray

private fun toChatRows(value: Any?): List<ChatRow> = when (value) {
    is List<*> -> value.map { toChatRow(it) }
    is JSONArray -> (0 until value.length()).map { toChatRow(value.opt(it)) }
    is String -> runCatching { toChatRows(JSONArray(value)) }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun toChatRow(value: Any?): ChatRow {
    if (value is ChatRow) return value
    // Input that is not a map yields a default row, so one bad entry doesn't drop the list.
    val map = value.asMap() ?: return ChatRow()
    return ChatRow(
        id = map["id"].asLong(),
        type = map["type"].asString(),
        msg = toChatMessageBody(map["msg"]),
        mid = map["mid"].asLong()
    )
}

private fun toChatTarget(value: Any?): ChatTarget {
    if (value is ChatTarget) return value
    val map = value.asMap() ?: return ChatTarget()
    return ChatTarget(
        userId = map["userId"].asLong(),
        phone = map["phone"].asString(),
        nickname = map["nickname"].asString(),
        portraitUrl = map["portraitUrl"].asString()
    )
}

private fun toChatMessageBody(value: Any?): ChatMessageBody {
    if (value is ChatMessageBody) return value
    val map = value.asMap() ?: return ChatMessageBody()
    return ChatMessageBody(
        type = map["type"].asString(),
        content = toChatContent(map["content"]),
        userinfo = toChatUserInfo(map["userinfo"]),
        status = map["status"].asString(),
        time = map["time"].asString()
    )
}

private fun toChatUserInfo(value: Any?): ChatUserInfo {
    if (value is ChatUserInfo) return value
    val map = value.asMap() ?: return ChatUserInfo()
    return ChatUserInfo(
        uid = map["uid"].asLong(),
        username = map["username"].asString(),
        portrait = map["portrait"].asString()
    )
}

private fun toChatContent(value: Any?): ChatContent {
    if (value is ChatContent) return value
    val map = value.asMap() ?: return ChatContent()
    return ChatContent(
        text = map["text"].asString(),
        url = map["url"].asString(),
        img = map["img"].asString(),
        length = map["length"].asDouble(),
        car = map["car"].toChatListCarData()
    )
}

private fun ChatListCarData.imageUrl(): String {
    val nestedCover = when (val carImageValue = carImg) {
        is ChatListCarImageInfo -> carImageValue.first.ifBlank { carImageValue.list.firstOrNull()?.url.orEmpty() }
        is String -> carImageValue
        else -> carImageValue.asMap()?.let { it.toCarImageInfo()?.let { image -> image.first.ifBlank { image.list.firstOrNull()?.url.orEmpty() } } }.orEmpty()
    }
    // Cover fallback order: nested carImg, then carImage first or list, carImgList, img, and
    // finally a video frame. Whichever is chosen gets the thumbnail style.
    return nestedCover.ifBlank { carImage.first.ifBlank { carImage.list.firstOrNull()?.url.orEmpty() } }
        .ifBlank { carImgList.firstOrNull()?.url.orEmpty() }
        .ifBlank { img }
        .ifBlank { videoSnapshotUrl(carVideo) }
        .appendOssThumbStyle()
}

private fun ChatListCarData.carSystemText(): String {
    val billTypePart = when {
        // A blank or "二手车" bill type gets no prefix. "抵押车" trucks show "不能过户丨" instead.
        billType.isBlank() || billType == "二手车" -> ""
        carType == "卡车货车" && billType == "抵押车" -> "不能过户丨"
        else -> "$billType丨"
    }
    if (carSystem.isNotBlank()) {
        // The truck type is only prefixed for vehicles other than "私家车" and "摩托车" that have one.
        val body = if (carType == "私家车" || carType == "摩托车" || truckType.isBlank()) {
            carSystem
        } else {
            "$truckType $carSystem"
        }
        return (billTypePart + body).trim()
    }
    // Without carSystem, fall back to brand/series/model, then name, then truckType, then a fixed
    // label.
    val composedName = listOf(carBrand, carSeries, carModel)
        .filter { it.isNotBlank() }
        .joinToString(" ")
    if (composedName.isNotBlank()) return billTypePart + composedName
    if (name.isNotBlank()) return billTypePart + name
    if (truckType.isNotBlank()) return billTypePart + truckType
    return billTypePart + "车辆信息"
}

private fun ChatListCarData.infoList(): List<String> {
    val infos = mutableListOf<String>()
    if (firstLicenceDate.isNotBlank() && billType != "新车") infos.add(firstLicenceDate)
    when (carType) {
        "卡车货车" -> appendTruckInfos(infos)
        "私家车" -> vehicleMileage.takeIf { it.isNotBlank() }?.let(infos::add)
        "摩托车" -> carMotor.takeIf { it.isNotBlank() }?.let(infos::add)
        else -> vehicleMileage.takeIf { it.isNotBlank() }?.let(infos::add)
    }
    if (carType != "摩托车" && environmentalStandard.isNotBlank()) infos.add(environmentalStandard)
    carLocation.ifBlank { location }.takeIf { it.isNotBlank() }?.let(infos::add)
    return infos
}

private fun ChatListCarData.appendTruckInfos(infos: MutableList<String>) {
    when (truckType) {
        "专用车", "搅拌车", "牵引车", "自卸车", "载货车" -> {
            vehicleMileage.takeIf { it.isNotBlank() }?.let(infos::add)
            truckActuator.takeIf { it.isNotBlank() }?.let(infos::add)
        }
        "皮卡", "面包车/轻客" -> {
            vehicleMileage.takeIf { it.isNotBlank() }?.let(infos::add)
            // Seating is added only for "面包车/轻客", not "皮卡".
            truckSeating.takeIf { truckType == "面包车/轻客" && it.isNotBlank() }?.let(infos::add)
        }
        "挂车" -> listOf(trailerType, suspendType, axlesNumber).filter { it.isNotBlank() }.forEach(infos::add)
    }
}

// Long VINs are masked, keeping the first 3 and last 6 characters.
private fun ChatListCarData.vinDisplayText(): String {
    val text = carVIN.trim()
    if (text.isBlank()) return ""
    if (text.length <= 9) return text
    // A 17-character VIN "ABC1234567890XYZW" becomes "ABC***890XYZW". Nine characters or fewer
    // would leave nothing to mask, so they are shown as is.
    return text.substring(0, 3) + "***" + text.substring(text.length - 6)
}

private fun ChatListCarData.priceText(): String =
    wholesalePrice.ifBlank { salePrice }.ifBlank { price }.ifBlank { priceTxt }.ifBlank { "面议" }

private fun videoSnapshotUrl(url: String): String {
    if (url.isBlank()) return ""
    // "&" keeps an existing query string intact instead of starting a second one.
    val separator = if (url.contains("?")) "&" else "?"
    return "$url${separator}x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
}

private fun String.chatVideoSnapshotUrl(): String {
    // A URL that is already a snapshot is left alone, so repeated calls don't stack processing
    // parameters.
    if (isBlank() || contains("x-oss-process=video/snapshot")) return this
    val separator = if (contains("?")) "&" else "?"
    return "$this${separator}x-oss-process=video/snapshot,t_1000,f_jpg,w_500,h_0,m_fast,ar_auto"
}

private fun String.isVideoFileUrl(): Boolean {
    // Query and fragment are cut off and the case is folded, so "a.MP4?x=1" still counts as video.
    val cleanUrl = substringBefore("?").substringBefore("#").lowercase()
    return cleanUrl.endsWith(".mp4") ||
        cleanUrl.endsWith(".mov") ||
        cleanUrl.endsWith(".m4v") ||
        cleanUrl.endsWith(".3gp") ||
        cleanUrl.endsWith(".webm")
}

private fun String.appendOssThumbStyle(): String {
    // URLs that already carry the thumbnail style or a w_0 video snapshot are returned unchanged,
    // so the style is never appended twice.
    if (isBlank() || contains("x-oss-process=style/suoluetu") ||
        contains("x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast")
    ) return this
    val separator = if (contains("?")) "&" else "?"
    return "${this}${separator}x-oss-process=style/suoluetu"
}

package cn.valrorio.shop.pages.shop.share.shop.components.link

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.ShareMiniProgramConfig
import cn.valrorio.common.services.getUserService
import org.json.JSONObject

private fun defaultShopTitle(lang: String = "zh"): String {
    // Every value except "en" selects the Chinese title.
    return if (lang == "en") {
        "Click to view vehicles for sale, and welcome to inquire"
    } else {
        "点击查看在售车辆，每一辆都是精挑细选，欢迎选购咨询..."
    }
}

private fun initialIntroduce(index: Int, storeName: String): String {
    // Any index other than 0 or 1 gives an empty string.
    return when (index) {
        0 -> "【$storeName】\n－－－－－[福]－－－－－\n[福]诚信经营  品质保证[福]\n[福]专业服务  放心选购[福]\n↓↓欢迎进店看看或咨询↓↓"
        1 -> "新到车辆！欢迎进店选购，每一辆都是精挑细选，辆辆精品；诚信经营，闭眼选购，做您身边最专业的汽车顾问，欢迎随时咨询；"
        else -> ""
    }
}

        // Prefers the logged-in user's id and falls back to the runtime id when it isn't positive.
        private fun runtimeUserId(): Long {
    return getUserService().user.userId.takeIf { it > 0 } ?: getUserService().getRuntimeUserId()
}

        /**
         * A null shop counts as not a market shop.
         */
        private fun Shop?.isMarketShop(): Boolean = this?.market == true || this?.marketShop == true

        private fun Any?.toCustomIntroduceData(): LinkCustomIntroduceData {
    // Non-map input yields an object with all fields empty.
    val map = asMap() ?: emptyMap()
    return LinkCustomIntroduceData(
        title1 = map["title1"].asString(),
        title2 = map["title2"].asString(),
        text1 = map["text1"].asString(),
        text2 = map["text2"].asString(),
        frontText = map["frontText"].asString(),
        endText = map["endText"].asString()
    )
}

        private fun Any?.toShareTokenData(): LinkShareTokenData {
    val map = asMap() ?: emptyMap()
    return LinkShareTokenData(
        href = map["href"].asString(),
        summary = map["summary"].asString(),
        imageUrl = map["imageUrl"].asString(),
        mpImageUrl = map["mpImageUrl"].asString(),
        title = map["title"].asString(),
        dyCheck = map["dyCheck"].asBoolean(),
        miniProgram = map["miniProgram"].toShareMiniProgramData()
    )
}

        private fun Any?.toShareMiniProgramData(): LinkShareMiniProgramData {
    val map = asMap() ?: emptyMap()
    return LinkShareMiniProgramData(
        userName = map["userName"].asString(map["id"].asString()),
        path = map["path"].asString(),
        webpageUrl = map["webpageUrl"].asString(map["webUrl"].asString()),
        miniprogramType = map["miniprogramType"].asInt(map["type"].asInt()),
        withShareTicket = map["withShareTicket"].asBoolean(),
        disableForward = map["disableForward"].asBoolean(),
        isUpdatableMessage = map["isUpdatableMessage"].asBoolean(),
        isSecretMessage = map["isSecretMessage"].asBoolean(),
        dyid = map["dyid"].asString(),
        ksid = map["ksid"].asString(),
        imageId = map["imageId"].asString()
    )
}

        private fun LinkShareMiniProgramData.toShareMiniProgramConfig(): ShareMiniProgramConfig {
    return ShareMiniProgramConfig(
        userName = userName,
        path = path,
        webpageUrl = webpageUrl,
        miniprogramType = miniprogramType,
        withShareTicket = withShareTicket,
        dyid = dyid,
        ksid = ksid,
        imageId = imageId
    )
}

        private fun Any?.asShopOrNull(): Shop? {
    // A Shop passes through as is; input that cannot become a map gives null, not an empty Shop.
    if (this is Shop) return this

    val map = asMap() ?: return null

    return Shop(
        storeId = map["storeId"].asInt(),
        storeName = map["storeName"].asString(),
        storePortrait = map["storePortrait"].asString(),
        storeOwner = map["storeOwner"].asInt(),
        market = map["market"].asBoolean(),
        marketShop = map["marketShop"].asBoolean()
    )
}

/**
 * A usable "code" wins even when it is 0; "status" is read only otherwise.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

        // Accepts maps, JSON objects and JSON object strings; anything else gives null.
        private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        null,
        JSONObject.NULL ->
            null

        is Map<*, *> ->
            entries.associate { it.key.toString() to it.value }

        is JSONObject ->
            toMap()

        is String ->
            trim().takeIf { it.isNotEmpty() }?.let {
                // Malformed JSON or a JSON array string throws here and becomes null instead of
                // propagating.
                runCatching { JSONObject(it).toMap() }.getOrNull()
            }

        else ->
            null
    }
}

        private fun JSONObject.toMap(): Map<String, Any?> {
    // JSONObject.NULL is mapped to Kotlin null so the asX helpers fall back to their defaults.
    return keys().asSequence().associateWith { key ->
        opt(key).takeUnless { it == JSONObject.NULL }
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toInt()
        is Boolean -> if (this) 1 else 0
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        else -> defaultValue
    }
}

        private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toLong()
        is Boolean -> if (this) 1L else 0L
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
        else -> defaultValue
    }
}

        private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

        private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "y", "yes", "是", "开启" -> true
            "0", "false", "n", "no", "否", "关闭" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

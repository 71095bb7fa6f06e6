package cn.valrorio.shop.pages.shop.share.shop.components.muti

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopUinfo
import cn.valrorio.common.services.ShareMiniProgramConfig
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.shop.R
import org.json.JSONObject

@Composable
private fun MutiActionButton(
    text: String,
    modifier: Modifier = Modifier,
    buttonWidth: Dp? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    // One interaction source feeds both the click handler and isPressed, so the press state here
    // is the one the click modifier reports.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // combinedClickable is used only when a long-press handler is given; otherwise a plain
    // clickable handles taps.
    val longPressModifier = if (onLongClick != null) {
        Modifier.combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
            onLongClick = onLongClick,
        )
    } else {
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )
    }
    val bgColor = if (isPressed) {
        colorResource(id = R.color.color_pressed)
    } else {
        Color.Transparent
    }
    val buttonShape = RoundedCornerShape(4.dp)
    Row(
        modifier = modifier
            .then(if (buttonWidth != null) Modifier.width(buttonWidth) else Modifier)
            .height(23.dp)
            .clip(buttonShape)
            .background(bgColor)
            .border(0.5.dp, colorResource(id = R.color.color_DCDCDC), buttonShape)
            .then(longPressModifier)
            .padding(horizontal = 6.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}

private fun runtimeUserId(): Long {
    // A userId of zero or below falls back to the service's runtimeUserId.
    return (getUserService().getUser().userId.takeIf { it > 0 } ?: getUserService().runtimeUserId)
}

private fun Shop?.isMarketShop(): Boolean {
    // A null shop counts as not a market shop; either flag being true is enough.
    return this?.market == true || this?.marketShop == true
}

private fun Any?.toCustomIntroduceData(): MutiCustomIntroduceData {
    // Input that is not a map becomes an empty map, so every field gets the default from asString.
    val data = asMap().orEmpty()
    return MutiCustomIntroduceData(
        title1 = data["title1"].asString(),
        title2 = data["title2"].asString(),
        text1 = data["text1"].asString(),
        text2 = data["text2"].asString(),
        frontText = data["frontText"].asString(),
        endText = data["endText"].asString(),
    )
}

private fun Any?.toShareTokenData(): MutiShareTokenData {
    val data = asMap().orEmpty()
    return MutiShareTokenData(
        href = data["href"].asString(),
        summary = data["summary"].asString(),
        imageUrl = data["imageUrl"].asString(),
        mpImageUrl = data["mpImageUrl"].asString(),
        title = data["title"].asString(),
        dyCheck = data["dyCheck"].asBoolean(),
        miniProgram = data["miniProgram"].toShareMiniProgramData(),
    )
}

private fun Any?.toShareMiniProgramData(): MutiShareMiniProgramData {
    val data = asMap().orEmpty()
    return MutiShareMiniProgramData(
        userName = data["userName"].asString(data["id"].asString()),
        path = data["path"].asString(),
        webpageUrl = data["webpageUrl"].asString(data["webUrl"].asString()),
        miniprogramType = data["miniprogramType"].asInt(data["type"].asInt()),
        withShareTicket = data["withShareTicket"].asBoolean(),
        disableForward = data["disableForward"].asBoolean(),
        isUpdatableMessage = data["isUpdatableMessage"].asBoolean(),
        isSecretMessage = data["isSecretMessage"].asBoolean(),
        dyid = data["dyid"].asString(),
        ksid = data["ksid"].asString(),
        imageId = data["imageId"].asString(),
    )
}

/**
 * disableForward, isUpdatableMessage and isSecretMessage are not carried into the config.
 */
private fun MutiShareMiniProgramData.toShareMiniProgramConfig(): ShareMiniProgramConfig {
    return ShareMiniProgramConfig(
        userName = userName,
        path = path,
        webpageUrl = webpageUrl,
        miniprogramType = miniprogramType,
        withShareTicket = withShareTicket,
        dyid = dyid,
        ksid = ksid,
        imageId = imageId,
    )
}

private fun Any?.asShopOrNull(): Shop? {
    if (this is Shop) {
        return this
    }
    // Input that is not a map gives null, while a missing "uinfo" still builds a ShopUinfo from
    // defaults.
    val data = asMap() ?: return null
    val uinfoData = data["uinfo"].asMap().orEmpty()
    return Shop(
        storeId = data["storeId"].asInt(),
        storeName = data["storeName"].asString(),
        storePortrait = data["storePortrait"].asString(),
        storeOwner = data["storeOwner"].asInt(),
        market = data["market"].asBoolean(),
        marketShop = data["marketShop"].asBoolean(),
        uinfo = ShopUinfo(
            wx = uinfoData["wx"].asString(),
            phone = uinfoData["phone"].asString(),
            portraitUrl = uinfoData["portraitUrl"].asString(),
            nickname = uinfoData["nickname"].asString(),
            userId = uinfoData["userId"].asInt(),
        ),
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // The "code" value is read first, with "status" passed as its default.
    return this["code"].asInt(this["status"].asInt())
}

// Accepts a Map, a JSONObject or a JSON string; anything else yields null.
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    if (this is Map<*, *>) {
        // Keys are turned into strings; if two keys give the same string, the later one wins.
        return buildMap {
            for ((key, value) in this@asMap) {
                put(key.toString(), value)
            }
        }
    }
    if (this is JSONObject) {
        return toMap()
    }
    if (this is String) {
        val source = trim()
        if (source.isEmpty()) {
            return null
        }
        // Malformed JSON or a top-level JSON array gives null instead of throwing.
        return runCatching { JSONObject(source).toMap() }.getOrNull()
    }
    return null
}

private fun JSONObject.toMap(): Map<String, Any?> {
    return buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = opt(key)
            // JSONObject.NULL becomes Kotlin null; nested objects stay JSONObject, and asMap
            // converts them when they are read.
            put(key, if (value == JSONObject.NULL) null else value)
        }
    }
}

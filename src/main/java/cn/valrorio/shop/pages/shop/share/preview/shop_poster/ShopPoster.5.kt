package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val logger = Logger("ShopPosterPreview")

@Composable
private fun ShopPosterActionButton(
    item: ShopPosterActionItem,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(64.dp)
            .height(54.dp)
            .clip(RoundedCornerShape(4.dp))
            .clickable(enabled = enabled, onClick = { onClick() }),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(item.icon),
            contentDescription = null,
            modifier = Modifier
                .size(38.dp)
                .clip(if (item.roundIcon) CircleShape else RoundedCornerShape(0.dp)),
        )
        Text(
            text = item.text,
            modifier = Modifier.padding(top = 2.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(10.5f).sp,
            lineHeight = displayService.getFontSize(10.5f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}

private fun parsePreviewPayload(params: Map<String, Any>): ShopPosterPreviewPayload? {
    return try {
        // Fields may arrive nested under "payload" or directly at the top level of the params.
        val raw = params["payload"].asJsonObject() ?: params.asJsonObject()
        val posterWrapper = raw.optValue("poster").asJsonObject() ?: JSONObject()
        val posterSize = posterWrapper.optValue("size").asJsonObject()
        val posterData = posterWrapper.optValue("poster").asJsonObject()

        // Image source order is top-level "img", then the poster wrapper's "img", then the first
        // image URL found in the poster data. A missing or non-positive size falls back to 750 ×
        // 1500.
        ShopPosterPreviewPayload(
            name = raw.optValue("name").asString("预览"),
            img = firstNonEmpty(
                raw.optValue("img").asString(),
                posterWrapper.optValue("img").asString(),
                extractFirstImageUrl(posterData)
            ),
            qr = raw.optValue("qr").asString(),
            typeLength = raw.optValue("typeLength").asInt(),
            typeIndex = raw.optValue("typeIndex").asInt(),
            selectedIndex = raw.optValue("selectedIndex").asInt(),
            index = raw.optValue("index").asInt(),
            showLang = raw.optValue("showLang").asBoolean(),
            shopSwitchLang = raw.optValue("shopSwitchLang").asBoolean(),
            width = posterSize?.optValue("width").asInt(750).takeIf { it > 0 } ?: 750,
            height = posterSize?.optValue("height").asInt(1500).takeIf { it > 0 } ?: 1500,
            poster = posterData ?: JSONObject(),
            rawPayload = raw
        )
    } catch (e: Exception) {
        // Any parse failure yields null, so callers drop this entry instead of failing.
        logger.error("[ShopPosterPreview] parse payload failed", e.message.orEmpty())
        null
    }
}

private fun parsePreviewGroups(params: Map<String, Any>): List<List<ShopPosterPreviewPayload>> {
    return try {
        val raw = params["payload"].asJsonObject() ?: params.asJsonObject()
        // With no "previewGroups" array there are no groups at all.
        val groups = raw.optValue("previewGroups").asJsonArray() ?: return emptyList()
        buildList {
            for (i in 0 until groups.length()) {
                // A non-array group still adds an empty list, so group positions match the source
                // array.
                val group = groups.opt(i).asJsonArray() ?: JSONArray()
                val items = buildList {
                    for (j in 0 until group.length()) {
                        val json = group.opt(j).asJsonObject() ?: continue
                        val map = json.toMapValue() ?: continue
                        // Entries that are not objects or fail to parse are dropped, so a group
                        // may end up shorter than its source.
                        parsePreviewPayload(map)?.let(::add)
                    }
                }
                add(items)
            }
        }
    } catch (e: Exception) {
        logger.error("[ShopPosterPreview] parse preview groups failed", e.message.orEmpty())
        emptyList()
    }
}

// Completes with the parsed payload of a successful index result, or null on failure or timeout.
private fun CoroutineScope.awaitPreviewIndexResult(timeoutMs: Long) =
    CompletableDeferred<ShopPosterPreviewPayload?>().apply {
        // Declared before assignment so the handler can capture the id returned by the same
        // registration call and unsubscribe itself.
        lateinit var subscriptionId: String
        subscriptionId = EventUtil.on("shop_poster_preview_index_result") { data ->
            if (isCompleted) return@on
            val json = data.asJsonObject()
            val success = json?.optValue("success").asBoolean()
            val payload = json?.optValue("payload").asJsonObject()
                ?.toMapValue()
                ?.let(::parsePreviewPayload)
            EventUtil.off("shop_poster_preview_index_result", subscriptionId)
            // A result flagged unsuccessful completes with null even when its payload parsed.
            complete(if (success) payload else null)
        }

        // The timeout races the event; whichever completes the deferred first wins, and the other
        // path sees it completed and does nothing.
        launch {
            delay(timeoutMs)
            if (!isCompleted) {
                EventUtil.off("shop_poster_preview_index_result", subscriptionId)
                complete(null)
            }
        }

        // Also unsubscribes when the deferred ends any other way, including cancellation by the
        // caller.
        invokeOnCompletion {
            EventUtil.off("shop_poster_preview_index_result", subscriptionId)
        }
    }

/*
 * Builds a Compose screen where the user picks an audio track and hands the chosen URL and point
 * list back to the caller. On launch it reads the current choice from the route params or a cached
 * JSON payload in storage. It then posts to the stores/video/bgm endpoint and marks the matching
 * list entry as selected. Tapping a row moves the single toggle and copies that row's values into
 * state. Confirming writes the result as JSON to storage, calls any onResult/onSave callbacks
 * found in params, then calls onBack. Loose converters turn JSONObject, JSONArray, maps, lists and
 * strings into plain Kotlin values, so the page accepts varied response shapes.
 */
package cn.valrorio.shop.pages.shop.share.modify.audio

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Storage key for a JSON object with audioUrl and audioPoints; loadModifyAudioPayload reads it
 * only when params supply no URL.
 */
private const val MODIFY_AUDIO_PAYLOAD_KEY = "shareModifyAudioPayload"
/**
 * Storage key under which saveAndBack writes the chosen audioUrl and audioPoints as a JSON string.
 */
private const val MODIFY_AUDIO_RESULT_KEY = "shareModifyAudioResult"
private const val DEFAULT_AUDIO_URL = "http://media.example/poster/video/mic/bgm-10.mp3"
/**
 * Fallback point list, used whenever a parsed list has no positive entries; internal, so it is
 * visible across the module.
 */
internal val DEFAULT_AUDIO_POINTS = listOf(1300, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490)

@Composable
fun ShopShareModifyAudioPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val storage = remember(context) { StorageUtil.getInstance(context) }
    val logger = remember { Logger("ShareModifyAudio") }
    val scrollState = rememberScrollState()

    // audioUrl and audioPoints start at the defaults. The loaded payload overwrites them first,
    // then the list entry that ensureAudioSelected picks.
    val audioUrl = remember { mutableStateOf(DEFAULT_AUDIO_URL) }
    val audioPoints = remember { mutableStateOf(DEFAULT_AUDIO_POINTS) }
    val audioList = remember { mutableStateOf<List<ShareModifyAudioItem>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Keyed on params, so a new params map resets it. It becomes true only in the finally block
    // after the list load, and is passed to rememberHasUnsavedChanges with the current values.
    val formInitialized = remember(params) { mutableStateOf(false) }

    // Hides the global loading indicator when the page leaves composition, so a request still in
    // flight does not leave it showing.
    DisposableEffect(Unit) {
        onDispose {
            Uni.hideLoading()
        }
    }

    fun saveAndBack() {
        // The saving flag blocks a second save, whether from a double tap or from the
        // unsaved-changes path firing while a save is running.
        if (saving.value) return
        saving.value = true
        // Prefers the toggled item, then the first item. With an empty list, selected is null and
        // the current state values are used. Normalizing turns a blank URL or empty points into
        // the defaults.
        val selected = audioList.value.firstOrNull { it.toggle } ?: audioList.value.firstOrNull()
        val resolvedUrl = normalizeAudioUrl(selected?.url ?: audioUrl.value)
        val resolvedPoints = normalizeAudioPoints(selected?.audioPoints ?: audioPoints.value)
        val result = mapOf(
            "audioUrl" to resolvedUrl,
            "audioPoints" to resolvedPoints
        )
        // The result is stored before any callback runs. When storage.put returns false, saving is
        // reset so the user can retry, and nothing is sent back.
        val saved = storage.put(
            MODIFY_AUDIO_RESULT_KEY,
            JSONObject()
                .put("audioUrl", resolvedUrl)
                .put("audioPoints", JSONArray(resolvedPoints))
                .toString()
        )
        if (!saved) {
            saving.value = false
            Uni.showFailToast("分享信息获取失败")
            return
        }

        notifyAudioResult(params, result)
        onBack()
    }

    // Runs again whenever params changes. The payload is applied before the request so that
    // ensureAudioSelected can match against the caller's URL.
    LaunchedEffect(params) {
        val payload = loadModifyAudioPayload(params, storage, logger)
        audioUrl.value = payload.audioUrl
        audioPoints.value = payload.audioPoints

        loading.value = true
        Uni.showLoading("请稍候...")
        try {
            // The response is read as a generic map. Success needs a code (or status) of 200 and a
            // non-null data field.
            val response = httpManager.post<Map<String, Any?>>("stores/video/bgm")
            Uni.hideLoading()
            if (responseCode(response) == 200 && response["data"] != null) {
                val list = parseAudioList(response["data"])
                // Example: with payload URL b and list [a, b, c], index 1 is selected and b's url
                // and points are copied into state. If b is absent, index 0 is selected and a
                // replaces the caller's choice.
                audioList.value = ensureAudioSelected(list, audioUrl.value) { selected ->
                    audioUrl.value = selected.url
                    audioPoints.value = selected.audioPoints
                }
            } else {
                Uni.showFailToast("分享信息获取失败")
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            // Cancellation is rethrown after the loader is hidden, so the coroutine ends when
            // params change or the page leaves. Other errors are logged and shown as a toast.
            if (e is CancellationException) throw e
            logger.error("[ShareModifyAudio] load list failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // finally also runs on cancellation, so formInitialized becomes true even when the
            // request was abandoned.
            loading.value = false
            formInitialized.value = true
        }
    }

    // Tracks the URL and points pair; NavBar receives the flag and calls saveAndBack through
    // onSaveUnsavedChanges.
    val hasUnsavedChanges = rememberHasUnsavedChanges(listOf(audioUrl.value, audioPoints.value), formInitialized.value, params)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        NavBar(
            title = "更换音乐",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_333333),
            backIconColor = colorResource(R.color.color_333333),
            rightText = "确定",
            rightTextColor = colorResource(R.color.color_C40000),
            rightTextFontSize = 16,
            onBackClick = onBack,
            onRightClick = { saveAndBack() },
            confirmUnsavedChanges = hasUnsavedChanges,
            onSaveUnsavedChanges = { saveAndBack() }
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState)
        ) {
            // The empty message appears only after loading ends, so during the request nothing but
            // the spacer renders.
            if (!loading.value && audioList.value.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "暂无音乐",
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(15f).sp
                    )
                }
            } else {
                // Selection is single. Each click rebuilds the list with only the clicked index
                // toggled, then copies that item's url and points into the state that saveAndBack
                // falls back on.
                audioList.value.forEachIndexed { index, item ->
                    AudioItem(
                        item = item,
                        onClick = {
                            audioList.value = audioList.value.mapIndexed { i, old ->
                                old.copy(toggle = i == index)
                            }
                            audioList.value.getOrNull(index)?.let { selected ->
                                audioUrl.value = selected.url
                                audioPoints.value = selected.audioPoints
                            }
                        }
                    )
                }
            }
            Spacer(modifier = Modifier.height(140.dp))
        }
    }
}

@Composable
private fun AudioItem(
    item: ShareModifyAudioItem,
    onClick: () -> Unit
) {
    // The toggle flag alone drives the background, the text color and the icon drawable.
    val background = if (item.toggle) colorResource(R.color.color_DCDCDC) else colorResource(R.color.color_FFFFFF)
    val textColor = if (item.toggle) colorResource(R.color.color_C40000) else colorResource(R.color.color_333333)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
                color = textColor,
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Image(
                painter = painterResource(if (item.toggle) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(start = 15.dp),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

// Reads the audio from the route params (or their "payload"), falling back to the cached payload in storage.
private fun loadModifyAudioPayload(
    params: Map<String, Any?>,
    storage: StorageUtil,
    logger: Logger
): ModifyAudioPayload {
    // A non-empty payload map (given as a map, JSONObject or JSON string) takes priority over the
    // flat params. An empty or unparsable payload falls back to params itself.
    val source = asMap(params["payload"]).ifEmpty { params }
    val directAudioUrl = asString(source["audioUrl"])
    // Only a non-blank audioUrl counts as supplied. Points given without a URL are ignored, and
    // the cache is read instead.
    if (directAudioUrl.isNotBlank()) {
        return ModifyAudioPayload(
            audioUrl = normalizeAudioUrl(directAudioUrl),
            audioPoints = normalizeAudioPoints(source["audioPoints"])
        )
    }
    // asMap returns an empty map for a missing or bad cached string, so that case yields the
    // default URL and points without throwing; the catch covers failures raised by
    // storage.getSync.
    return try {
        val cachedRaw = asString(storage.getSync(MODIFY_AUDIO_PAYLOAD_KEY, ""))
        val payload = asMap(cachedRaw)
        ModifyAudioPayload(
            audioUrl = normalizeAudioUrl(payload["audioUrl"]),
            audioPoints = normalizeAudioPoints(payload["audioPoints"])
        )
    } catch (e: Exception) {
        logger.error("[ShareModifyAudio] load payload failed", e.message ?: "")
        ModifyAudioPayload()
    }
}

/**
 * Accepts the data as a list, as a JSONArray, or as an object whose list field holds the items as
 * a list, JSONArray or JSON string.
 */
private fun parseAudioList(value: Any?): List<ShareModifyAudioItem> {
    val source = when (value) {
        is List<*> -> value
        is JSONArray -> value.asList()
        else -> asMap(value)["list"]
            .let { asAnyList(it) }
    }
    return source.mapNotNull { raw ->
        val map = asMap(raw)
        val url = asString(map["url"]).trim()
        // Entries without a URL are dropped. A blank name falls back to the URL, and every item
        // starts unselected for ensureAudioSelected.
        if (url.isBlank()) return@mapNotNull null
        ShareModifyAudioItem(
            name = asString(map["name"]).trim().ifBlank { url },
            url = url,
            audioPoints = parseAudioPointValue(map["point"]),
            toggle = false
        )
    }
}

// Marks the item matching the current url (or the first one) as selected and reports it.
private fun ensureAudioSelected(
    list: List<ShareModifyAudioItem>,
    selectedAudioUrl: String,
    onSelected: (ShareModifyAudioItem) -> Unit
): List<ShareModifyAudioItem> {
    if (list.isEmpty()) return emptyList()
    // indexOfFirst returns -1 when no URL matches exactly; takeIf turns that into null and then
    // index 0. The match does no trimming.
    val selectedIndex = list.indexOfFirst { it.url == selectedAudioUrl }.takeIf { it >= 0 } ?: 0
    onSelected(list[selectedIndex])
    return list.mapIndexed { index, item ->
        item.copy(toggle = index == selectedIndex)
    }
}

private fun parseAudioPointValue(value: Any?): List<Int> {
    return when (value) {
        is JSONArray -> normalizeAudioPoints(value)
        is List<*> -> normalizeAudioPoints(value)
        is String -> {
            val raw = value.trim()
            // Unlike normalizeAudioPoints, a blank string or an unknown type gives an empty list,
            // not the defaults. Any JSON array input goes through normalizeAudioPoints, so it
            // never comes back empty.
            if (raw.isBlank()) return emptyList()
            // Either a JSON array or a comma-separated list of positive numbers
            runCatching { normalizeAudioPoints(JSONArray(raw)) }
                .getOrElse {
                    // Example: "1300, 490, x, -5" fails as JSON and splits to 1300 and 490; x and
                    // -5 are dropped. This branch can return an empty list.
                    raw.split(",")
                        .mapNotNull { part -> part.trim().toIntOrNull() }
                        .filter { it > 0 }
                }
        }
        else -> emptyList()
    }
}

private fun normalizeAudioUrl(value: Any?): String {
    // Trims the value and replaces a blank or null value, or any type asString rejects, with
    // DEFAULT_AUDIO_URL.
    return asString(value).trim().ifBlank { DEFAULT_AUDIO_URL }
}

private fun normalizeAudioPoints(value: Any?): List<Int> {
    // Each entry goes through asInt, so non-numeric strings become 0 and fractions truncate; zero
    // and negative values are then dropped. Example: ["500", 0, 2.9, null] gives [500, 2]. If
    // nothing survives, the defaults are returned.
    val points = asAnyList(value)
        .map { asInt(it) }
        .filter { it > 0 }
    return points.ifEmpty { DEFAULT_AUDIO_POINTS }
}

/**
 * Both callbacks are looked up in params and called when present, each with the same result map. A
 * value that is not a function is skipped by the safe cast.
 */
private fun notifyAudioResult(params: Map<String, Any?>, result: Map<String, Any?>) {
    (params["onResult"] as? ((Map<String, Any?>) -> Unit))?.invoke(result)
    (params["onSave"] as? ((Map<String, Any?>) -> Unit))?.invoke(result)
}

private fun responseCode(map: Map<String, Any?>): Int {
    // code wins over status when both exist. A missing or non-numeric value gives 0, which never
    // equals 200.
    return asInt(map["code"] ?: map["status"])
}

private fun asMap(value: Any?): Map<String, Any?> {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> {
            val raw = value.trim()
            runCatching { JSONObject(raw).toMap() }.getOrDefault(emptyMap())
        }
        else -> emptyMap()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val out = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        val next = opt(key)
        // JSONObject.NULL becomes Kotlin null so that asString and asInt see a real null. Nested
        // objects and arrays stay as JSONObject/JSONArray, and asMap and asAnyList convert them
        // later.
        out[key] = when (next) {
            JSONObject.NULL -> null
            else -> next
        }
    }
    return out
}

private fun asAnyList(value: Any?): List<Any?> {
    return when (value) {
        is JSONArray -> value.asList()
        is List<*> -> value
        is String -> {
            val raw = value.trim()
            // A blank string returns before parsing; invalid JSON likewise gives an empty list.
            if (raw.isBlank()) return emptyList()
            runCatching { JSONArray(raw).asList() }.getOrDefault(emptyList())
        }
        else -> emptyList()
    }
}

private fun JSONArray.asList(): List<Any?> {
    val out = mutableListOf<Any?>()
    for (index in 0 until length()) {
        out.add(
            when (val item = opt(index)) {
                // Same NULL-to-null mapping as JSONObject.toMap, applied to each index read with
                // opt.
                JSONObject.NULL -> null
                else -> item
            }
        )
    }
    return out
}

private fun asInt(value: Any?, fallback: Int = 0): Int {
    // Booleans map to 1 or 0 and doubles truncate toward zero. A string such as "12.5" fails
    // toIntOrNull and gives the fallback.
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: fallback
        is Boolean -> if (value) 1 else 0
        else -> fallback
    }
}

private fun asString(value: Any?, fallback: String = ""): String {
    return when (value) {
        // JSONObject.NULL is checked explicitly because it is a non-null object whose toString is
        // "null". Maps, lists and other objects also give the fallback instead of their toString.
        null, JSONObject.NULL -> fallback
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> fallback
    }
}

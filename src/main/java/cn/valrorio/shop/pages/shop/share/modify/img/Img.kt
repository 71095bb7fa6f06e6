/*
 * Shows a grid of up to 30 images where the user picks which ones to use, and in what order,
 * within a minimum and maximum count, then stores the choice as JSON. When the page first appears,
 * loadImagePayload reads an input payload from storage. parseImageList turns its loosely typed
 * entries into items through the lenient as* converters, and normalizeImageList renumbers the
 * selection 1..n. One state value holds the list: the grid reads it through buildGridItems, and
 * taps, uploads and saving replace it with new lists. handleSave renormalizes the list, enforces
 * the minimum, writes buildImageResultJson under the result key and only then leaves the page.
 */
package cn.valrorio.shop.pages.shop.share.modify.img

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Selection limit used when the payload's maxCount is missing or not above zero; the tap handler
 * refuses new selections once it is reached.
 */
private const val DEFAULT_MAX_SELECT_COUNT = 20

/**
 * Fallback for the payload's minCount; handleSave refuses to store a result with fewer selected
 * images than the minimum.
 */
private const val DEFAULT_MIN_SELECT_COUNT = 5

/**
 * Hard cap on images in the list, separate from the selection limit. normalizeImageList truncates
 * to it, the add tile disappears once it is reached, and chooseAndUpload asks the picker only for
 * the remaining slots.
 */
private const val MAX_UPLOAD_COUNT = 30

/**
 * Storage key the input payload JSON is read from, once, when the page first enters composition.
 */
private const val MODIFY_IMAGE_PAYLOAD_KEY = "shareModifyImagePayload"

/**
 * Storage key handleSave writes the result JSON to; this page never reads it back.
 */
private const val MODIFY_IMAGE_RESULT_KEY = "shareModifyImageResult"

/**
 * Draws one image as a square, rounded tile that crops the picture to fill it. A selected image
 * shows a round badge in the top-right corner, and an unselected one shows the unselect drawable
 * there. The whole tile is the tap target, so onClick handles both selecting and deselecting.
 */
@Composable
private fun ModifyImageItem(
    item: ShareModifyImageItem,
    itemBg: Color,
    selectedColor: Color,
    selectedTextColor: Color,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(3.dp))
            .background(itemBg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = item.url,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The badge shows item.index, which for selected items is the selection order, kept
        // contiguous from 1 by normalizeImageList and the tap handler, not the position in the
        // list.
        if (item.selected) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 3.dp, end = 3.dp)
                    .size(22.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(selectedColor),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = item.index.toString(),
                    color = selectedTextColor,
                    fontSize = displayService.getFontSize(12f).sp,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            Image(
                painter = painterResource(R.drawable.unselect),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 3.dp, end = 3.dp)
                    .size(22.dp)
            )
        }
    }
}

/**
 * Square bordered tile with a centered plus icon that starts picking new images; buildGridItems
 * places it only while the list is below the upload cap.
 */
@Composable
private fun AddImageItem(
    itemBg: Color,
    borderColor: Color,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(3.dp))
            .background(itemBg)
            .border(0.5.dp, borderColor, RoundedCornerShape(3.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.add),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}

/**
 * Turns the image list into grid cells. Each image is wrapped with its position in the list, which
 * the tap handler later uses to find the same entry in imgList. One add cell is appended while
 * fewer than MAX_UPLOAD_COUNT images exist, so 7 images give 8 cells and 30 give exactly 30.
 */
private fun buildGridItems(imgList: List<ShareModifyImageItem>): List<ShareModifyImageGridItem> {
    val gridItems = mutableListOf<ShareModifyImageGridItem>()
    imgList.forEachIndexed { index, item ->
        gridItems += ShareModifyImageGridItem.Image(item = item, index = index)
    }
    if (imgList.size < MAX_UPLOAD_COUNT) {
        gridItems += ShareModifyImageGridItem.Add
    }
    return gridItems
}

/**
 * Cleans a list and renumbers its selection. URLs are trimmed, entries with blank URLs are dropped
 * and the list is cut to MAX_UPLOAD_COUNT. Selected items then get indexes 1..n in the order of
 * their old index, and every unselected item gets 0. Example: positions 0, 1 and 2, all selected
 * with indexes 3, 0 and 1, rank as 3, 2000 and 1. Position 2 becomes 1, position 0 becomes 2 and
 * position 1 becomes 3.
 */
private fun normalizeImageList(imgList: List<ShareModifyImageItem>): List<ShareModifyImageItem> {
    val result = imgList
        .mapNotNull { item ->
            val url = item.url.trim()
            if (url.isBlank()) {
                null
            } else {
                ShareModifyImageItem(
                    url = url,
                    selected = item.selected,
                    index = item.index,
                    sortIndex = item.sortIndex
                )
            }
        }
        .take(MAX_UPLOAD_COUNT)
        .toMutableList()
    // Selected items without a positive index are ranked after the indexed ones, in list order
    val selectedRanks = result
        .mapIndexedNotNull { index, item ->
            if (!item.selected) {
                null
            } else {
                // Pairs hold (list position, rank). Sorting by rank and then by position makes
                // duplicate indexes deterministic, so two items both claiming index 2 keep their
                // list order.
                index to if (item.index > 0) item.index else (index + 1) * 1000
            }
        }
        .sortedWith(compareBy<Pair<Int, Int>> { it.second }.thenBy { it.first })

    // Every item is cleared first, so unselected entries end with index 0 and lose any stale
    // number before the ranks are written back.
    result.indices.forEach { index ->
        result[index] = result[index].copy(selected = false, index = 0)
    }
    // Only the list position is destructured; the rank served just for sorting, and each item's
    // new index is its place in the sorted order plus one.
    selectedRanks.forEachIndexed { selectedIndex, (listIndex) ->
        if (listIndex in result.indices) {
            result[listIndex] = result[listIndex].copy(selected = true, index = selectedIndex + 1)
        }
    }
    return result
}

/**
 * Maps the stored payload to a ShareModifyImagePayload. maxCount and minCount fall back to their
 * defaults when they are absent, non-numeric or not above zero, so a stored maxCount of 0 becomes
 * 20. Any exception while reading is logged and yields the default payload, so the page always
 * gets a usable value.
 */
private fun loadImagePayload(
    storage: StorageUtil,
    logger: Logger
): ShareModifyImagePayload {
    return try {
        val value = storage.get(MODIFY_IMAGE_PAYLOAD_KEY, "").asString()
        // asJsonObject gives null for blank or malformed text, which returns the default payload
        // without logging anything.
        val root = value.asJsonObject() ?: return ShareModifyImagePayload()
        ShareModifyImagePayload(
            mode = root.opt("mode").asMode(),
            maxCount = root.opt("maxCount").asInt(DEFAULT_MAX_SELECT_COUNT).takeIf { it > 0 }
                ?: DEFAULT_MAX_SELECT_COUNT,
            minCount = root.opt("minCount").asInt(DEFAULT_MIN_SELECT_COUNT).takeIf { it > 0 }
                ?: DEFAULT_MIN_SELECT_COUNT,
            imgList = parseImageList(root.opt("imgList"))
        )
    } catch (e: Exception) {
        logger.error("[ShareModifyImg] load payload failed", e.message ?: "")
        ShareModifyImagePayload()
    }
}

/**
 * Accepts the list either as an org.json JSONArray or as any Kotlin Collection. Each element may
 * be a map, a JSONObject or a JSON object string; other elements, or ones without a non-blank url,
 * are skipped. Any other value, including null, gives an empty list. The result always passes
 * through normalizeImageList, so selection numbers start contiguous.
 */
private fun parseImageList(value: Any?): List<ShareModifyImageItem> {
    val imgList = mutableListOf<ShareModifyImageItem>()
    when (value) {
        is JSONArray -> {
            for (index in 0 until value.length()) {
                value.opt(index).asMap()?.toImageItem()?.let { imgList += it }
            }
        }
        is Collection<*> -> {
            value.forEach { item -> item.asMap()?.toImageItem()?.let { imgList += it } }
        }
    }
    return normalizeImageList(imgList)
}

/**
 * Builds one item from a loosely typed map. A blank or missing URL rejects the entry, while
 * selected, index and sortIndex fall back to false and 0 through the lenient converters.
 */
private fun Map<String, Any?>.toImageItem(): ShareModifyImageItem? {
    val url = this["url"].asString().trim()
    if (url.isBlank()) {
        return null
    }
    return ShareModifyImageItem(
        url = url,
        selected = this["selected"].asBoolean(),
        index = this["index"].asInt(),
        sortIndex = this["sortIndex"].asInt()
    )
}

/**
 * Serializes the edited state: mode as its string value, every image (selected or not) with url,
 * selected, index and sortIndex, plus the selected count computed by the caller. handleSave passes
 * a normalized list, so selected images carry 1..selectedCount and all others 0.
 */
private fun buildImageResultJson(
    mode: ShareModifyImageMode,
    imgList: List<ShareModifyImageItem>,
    selectedCount: Int
): JSONObject {
    val image = JSONArray()
    imgList.forEach { item ->
        image.put(
            JSONObject()
                .put("url", item.url)
                .put("selected", item.selected)
                .put("index", item.index)
                .put("sortIndex", item.sortIndex)
        )
    }
    return JSONObject()
        .put("mode", mode.value)
        .put("imgList", image)
        .put("selectedCount", selectedCount)
}

/**
 * Anything other than the trimmed Pricetag or Video value, including a missing key, null or a
 * number, becomes Poster.
 */
private fun Any?.asMode(): ShareModifyImageMode {
    return when (this.asString().trim()) {
        ShareModifyImageMode.Pricetag.value -> ShareModifyImageMode.Pricetag
        ShareModifyImageMode.Video.value -> ShareModifyImageMode.Video
        else -> ShareModifyImageMode.Poster
    }
}

/**
 * Returns null instead of throwing for blank text or text that is not a JSON object, such as a
 * JSON array.
 */
private fun String.asJsonObject(): JSONObject? {
    val text = trim()
    if (text.isBlank()) {
        return null
    }
    return runCatching { JSONObject(text) }.getOrNull()
}

/**
 * Only strings, numbers and booleans convert. Null, JSONObject.NULL and other objects give
 * defaultValue, so a numeric url 12 becomes "12" but an object url becomes "" and its item is
 * dropped.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this != null && this != JSONObject.NULL) {
        if (this is String) {
            return this
        }
        if (this is Number || this is Boolean) {
            return toString()
        }
    }
    return defaultValue
}

/**
 * Numbers truncate toward zero, so 2.9 becomes 2. Strings must parse exactly, so "2.5" or " 3"
 * gives defaultValue. true and false map to 1 and 0, and null or JSONObject.NULL give
 * defaultValue.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Nonzero numbers are true, as are "true" in any letter case and "1". Other strings such as "yes"
 * are false, and null or unknown types give defaultValue.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> equals("true", ignoreCase = true) || this == "1"
        else -> defaultValue
    }
}

/**
 * An existing Map is cast without checking its key types. A JSONObject is copied key by key, and a
 * string is parsed as a JSON object, giving null if that fails. JSONObject.NULL values become
 * Kotlin null so later converters see a plain missing value. Other types give null.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> {
            val map = mutableMapOf<String, Any?>()
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = opt(key)
                map[key] = if (value == JSONObject.NULL) null else value
            }
            map
        }
        is String -> runCatching {
            val json = JSONObject(this)
            val map = mutableMapOf<String, Any?>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.opt(key)
                map[key] = if (value == JSONObject.NULL) null else value
            }
            map
        }.getOrNull()
        else -> null
    }
}

/**
 * Until the payload effect runs, the page shows an empty list with default mode and counts. Every
 * edit replaces imgList.value with a new list so Compose recomposes. Nothing reaches storage until
 * handleSave succeeds.
 */
@Composable
fun ShopShareModifyImgPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val storage = remember(context) { StorageUtil.getInstance(context) }
    val logger = remember { Logger("ShareModifyImg") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val mode = remember { mutableStateOf(ShareModifyImageMode.Poster) }
    val maxCount = remember { mutableStateOf(DEFAULT_MAX_SELECT_COUNT) }
    val minCount = remember { mutableStateOf(DEFAULT_MIN_SELECT_COUNT) }
    val imgList = remember { mutableStateOf(emptyList<ShareModifyImageItem>()) }
    val uploading = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Stays false until the stored payload has been copied into state; it is passed with the list
    // and mode to rememberHasUnsavedChanges.
    val payloadLoaded = remember { mutableStateOf(false) }

    val pageBg = colorResource(R.color.color_FFFFFF)
    val itemBg = colorResource(R.color.color_F0F0F0)
    val borderColor = colorResource(R.color.color_DCDCDC)
    val textDescription = colorResource(R.color.color_606060)
    val textMain = colorResource(R.color.color_333333)
    val textHighlight = colorResource(R.color.color_C40000)

    // Back from both the system gesture and the nav bar is ignored while the uploading or saving
    // flag is set.
    val handleBack = {
        if (!uploading.value && !saving.value) {
            onBack()
        }
    }
    // Counting happens on the normalized list, so blank-URL entries do not count toward the
    // minimum. With minCount 5 and four images selected, only a toast appears and nothing is
    // written. On success the normalized list replaces the state before onBack is called. On
    // failure the list stays as it was and the page stays open.
    val handleSave = {
        if (!saving.value) {
            val normalizedImgList = normalizeImageList(imgList.value)
            val selected = normalizedImgList.count { it.selected }
            if (selected < minCount.value) {
                Uni.showToast("最少选择${minCount.value}张照片")
            } else {
                saving.value = true
                val result = buildImageResultJson(mode.value, normalizedImgList, selected).toString()
                val saved = storage.put(MODIFY_IMAGE_RESULT_KEY, result)
                saving.value = false
                if (!saved) {
                    Uni.showFailToast("保存失败")
                } else {
                    imgList.value = normalizedImgList
                    onBack()
                }
            }
        }
    }
    // Opening the picker is blocked while an upload runs or when the list already holds 30 images.
    // Returned URIs are cut to the free slots again before chooseAndUploadImages runs in the
    // page's coroutine scope with the uploading flag and list state. Example: with 26 images,
    // remaining is 4 and a fifth chosen URI is dropped.
    val chooseAndUpload = {
        if (!uploading.value) {
            if (imgList.value.size >= MAX_UPLOAD_COUNT) {
                Uni.showToast("最多上传${MAX_UPLOAD_COUNT}张照片")
            } else {
                val remaining = MAX_UPLOAD_COUNT - imgList.value.size
                Uni.chooseImage(remaining) { uris ->
                    val chosenUris = uris.take(remaining)
                    if (chosenUris.isNotEmpty()) {
                        scope.launch {
                            chooseAndUploadImages(
                                selectedUris = chosenUris,
                                logger = logger,
                                uploading = uploading,
                                imgList = imgList
                            )
                        }
                    }
                }
            }
        }
    }

    BackHandler(onBack = handleBack)

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    // Keyed on Unit, so the payload is loaded once each time the page enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        val payload = loadImagePayload(storage, logger)
        mode.value = payload.mode
        maxCount.value = payload.maxCount
        minCount.value = payload.minCount
        imgList.value = payload.imgList
        payloadLoaded.value = true
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        val hasUnsavedChanges = rememberHasUnsavedChanges(imgList.value, payloadLoaded.value, mode.value)
        NavBar(
            title = if (mode.value == ShareModifyImageMode.Video) "更换视频照片" else "更换照片",
            navBackgroundColor = pageBg,
            titleColor = textMain,
            backIconColor = textMain,
            rightText = "完成",
            rightTextColor = textHighlight,
            rightTextFontSize = 16,
            onBackClick = handleBack,
            onRightClick = handleSave,
            confirmUnsavedChanges = hasUnsavedChanges,
            onSaveUnsavedChanges = handleSave
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 2.dp),
        ) {
            // Counts selected flags straight from state, so the label follows every tap and upload
            // without renormalizing.
            val count = imgList.value.count { it.selected }
            Text(
                text = "已选 $count/${maxCount.value}",
                color = textDescription,
                fontSize = displayService.getFontSize(13f).sp
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .padding(top = 4.dp, bottom = 16.dp)
        ) {
            // Rebuilt on each recomposition from the current list; chunked(4) splits the cells
            // into rows of four.
            val gridItems = buildGridItems(imgList.value)
            gridItems.chunked(4).forEach { rowItems ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    rowItems.forEach { item ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 5.dp, top = 4.dp, end = 5.dp, bottom = 8.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            when (item) {
                                is ShareModifyImageGridItem.Image -> {
                                    ModifyImageItem(
                                        item = item.item,
                                        itemBg = itemBg,
                                        selectedColor = textHighlight,
                                        selectedTextColor = Color.White
                                    ) {
                                        // item.index here is the list position from
                                        // buildGridItems, while currentImg.index is the selection
                                        // number. getOrNull makes the tap a no-op if the list has
                                        // shrunk and that position is gone.
                                        val currentImgList = imgList.value
                                        val currentImg = currentImgList.getOrNull(item.index) ?: return@ModifyImageItem
                                        if (currentImg.selected) {
                                            // Deselecting clears the tapped entry and shifts every
                                            // higher selection number down by one. Example: with
                                            // numbers 1, 2 and 3, deselecting 2 turns the former 3
                                            // into 2.
                                            val removedIndex = currentImg.index
                                            imgList.value = currentImgList
                                                .map {
                                                    it.copy()
                                                }
                                                .toMutableList()
                                                .also { updatedList ->
                                                    updatedList[item.index] = currentImg.copy(
                                                        selected = false,
                                                        index = 0
                                                    )
                                                    updatedList.forEachIndexed { index, image ->
                                                        if (image.selected && image.index > removedIndex) {
                                                            updatedList[index] = image.copy(index = image.index - 1)
                                                        }
                                                    }
                                                }
                                        } else {
                                            // Selecting appends the next number, selectedCount +
                                            // 1, which relies on the existing numbers being
                                            // 1..selectedCount. Once maxCount images are selected,
                                            // the tap only shows a toast.
                                            val selectedCount = imgList.value.count { it.selected }
                                            if (selectedCount >= maxCount.value) {
                                                Uni.showToast("最多选择${maxCount.value}张照片")
                                            } else {
                                                imgList.value = imgList.value
                                                    .map {
                                                        it.copy()
                                                    }
                                                    .toMutableList()
                                                    .apply {
                                                        this[item.index] = currentImg.copy(
                                                            selected = true,
                                                            index = selectedCount + 1
                                                        )
                                                    }
                                            }
                                        }
                                    }
                                }

                                ShareModifyImageGridItem.Add -> {
                                    AddImageItem(
                                        itemBg = itemBg,
                                        borderColor = borderColor,
                                        onClick = chooseAndUpload
                                    )
                                }
                            }
                        }
                    }
                    // Pads a short last row with weighted spacers so its tiles match the width of
                    // full rows. For example, 9 cells give rows of 4, 4 and 1, and the last row
                    // gets three spacers.
                    repeat(4 - rowItems.size) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

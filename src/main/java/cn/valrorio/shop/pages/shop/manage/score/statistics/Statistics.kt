/*
 * Shows a store's share ranking: each row has a rank, avatar, nickname, and today's counts for
 * shop shares and car shares. When the page first opens, it reads the sort type from the params,
 * resolves the store id and loads the list. Picking another sort option in the LabelPicker
 * refetches the list. All calls share one remembered ScoreStatisticsState. loadRankList captures
 * the current type before each request so that late responses can be detected and dropped. The
 * bottom half of the file turns the loosely typed HTTP response, which may hold maps, org.json
 * objects or JSON strings, into ScoreRankItemModel rows.
 */
package cn.valrorio.shop.pages.shop.manage.score.statistics

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.shop.R

import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * These label strings serve as both the picker's label and its value, and state.type is compared
 * against them to choose the server sort code.
 */
private const val SHOP_SHARE_SORT = "店铺分享次数排序"
private const val CAR_SHARE_SORT = "车辆分享次数排序"

/**
 * Maps the selected label to the request's sort parameter: the car label gives 1, and any other
 * value, including an unset type, gives 0.
 */
private fun ScoreStatisticsState.sortValue(): Int = if (type == CAR_SHARE_SORT) 1 else 0

@Composable
fun ShopManageScoreStatisticsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // The remembered state holds the initialized flag, the sort type, the store id and the
    // displayed list, and every helper below reads or writes it.
    val state = remember { ScoreStatisticsState() }
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("ScoreStatistics") }
    val pickerController = remember { LabelPickerController() }
    val options = remember {
        listOf(
            PickerItem(SHOP_SHARE_SORT, SHOP_SHARE_SORT),
            PickerItem(CAR_SHARE_SORT, CAR_SHARE_SORT)
        )
    }

    // The initialized flag means the setup runs once per state instance, even if the effect is
    // relaunched.
    LaunchedEffect(Unit) {
        if (state.initialized) return@LaunchedEffect
        state.initialized = true
        // asInt accepts numbers, numeric strings and booleans, so a type of 1, "1" or 1.0 selects
        // the car sort, and anything else, including a missing key, selects the shop sort.
        state.type = if (params["type"].asInt(0) == 1) {
            CAR_SHARE_SORT
        } else {
            SHOP_SHARE_SORT
        }
        // The value from lookupStoreId is kept only when it is positive; otherwise
        // loadCurrentStoreId is asked. Both calls run on the IO dispatcher.
        state.storeId = withContext(Dispatchers.IO) { lookupStoreId() }.takeIf { it > 0 } ?: withContext(Dispatchers.IO) {
            loadCurrentStoreId()
        }
        // Must run after storeId is set, because loadRankList returns immediately when storeId is
        // not positive.
        loadRankList(state, scope, logger)
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NavBar(
            title = "分享排名",
            onBackClick = { closePage(onBack) },
        )

        ScoreStatisticsHeader(
            onSortClick = {
                openSortPicker(
                    options = options,
                    pickerController = pickerController,
                    state = state,
                    scope = scope,
                    logger = logger,
                )
            },
        )

        // weight(1f) gives the scrollable list all the height left below the nav bar and header.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The row's position, not any field of the item, supplies the rank number, so the list
            // is shown in the order the server returned.
            state.list.forEachIndexed { index, item ->
                ScoreRankRow(
                    model = item,
                    index = index,
                    onClick = { },
                )
            }
        }
    }

    LabelPicker(controller = pickerController)
}

/**
 * Hides any loading indicator still showing from an in-flight request before leaving the page.
 */
private fun closePage(onBack: () -> Unit) {
    Uni.hideLoading()
    onBack()
}

private fun loadRankList(
    state: ScoreStatisticsState,
    scope: CoroutineScope,
    logger: Logger,
) {
    // Without a positive store id and a logged-in user id, nothing is requested, and the current
    // list and loading state stay as they are.
    if (state.storeId <= 0 || userService.runtimeUserId <= 0L) return
    scope.launch {
        val requestedType = state.type
        Uni.showLoading("加载中")
        val result = withContext(Dispatchers.IO) {
            requestRankList(state.storeId, state.sortValue(), logger)
        }
        // A response for a sort type that is no longer selected is dropped; the request for the
        // current type hides the loading indicator and updates the list.
        if (state.type != requestedType) return@launch
        Uni.hideLoading()
        // On failure, a toast is shown and the previous list is left on screen instead of being
        // cleared.
        if (result.errorMessage.isNotBlank()) {
            Uni.showFailToast(result.errorMessage)
            return@launch
        }
        state.list = result.list
    }
}

private fun openSortPicker(
    options: List<PickerItem>,
    pickerController: LabelPickerController,
    state: ScoreStatisticsState,
    scope: CoroutineScope,
    logger: Logger,
) {
    Uni.hideKeyboard()
    // Finds the picker row matching the current type; if no option matches, indexOfFirst returns
    // -1, which is clamped to the first row.
    val currentIndex = options.indexOfFirst { it.value == state.type }.coerceAtLeast(0)
    pickerController.open(
        LabelPickerOptions(
            data = options,
            value = listOf(currentIndex),
            onChange = { result ->
                val nextType = result.label
                if (nextType.isNotBlank() && nextType != state.type) {
                    state.type = nextType
                    loadRankList(state, scope, logger)
                }
            },
        ),
    )
}

@Composable
private fun ScoreStatisticsHeader(onSortClick: () -> Unit) {
    // Header columns mirror ScoreRankRow: the same 0.9467 width fraction and two 65dp count
    // columns, so the labels sit above their values.
    Row(
        modifier = Modifier
            .fillMaxWidth(0.9467f)
            .height(50.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .width(100.dp)
                .height(50.dp)
                .clickable { onSortClick() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "排序",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
            )
            Image(
                painter = painterResource(R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 3.dp)
                    .size(width = 8.dp, height = 10.dp),
                colorFilter = ColorFilter.tint(colorResource(R.color.color_000000)),
            )
            Spacer(modifier = Modifier.weight(1f))
        }
        // Pushes the two count labels against the right edge, after the fixed 100dp sort button.
        Spacer(modifier = Modifier.weight(1f))
        CountHeaderText("今日店铺分享次数")
        CountHeaderText("今日车辆分享次数")
    }

    HorizontalDivider(
        modifier = Modifier.fillMaxWidth(0.9467f),
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}

@Composable
private fun CountHeaderText(text: String) {
    // The fixed 65dp width and 15dp end padding match CountValueText; if one changes, the other
    // must change with it to keep the columns aligned.
    Text(
        text = text,
        modifier = Modifier
            .width(65.dp)
            .padding(end = 15.dp),
        color = colorResource(R.color.color_000000),
        fontSize = displayService.getFontSize(14f).sp,
        textAlign = TextAlign.End,
        lineHeight = displayService.getFontSize(16f).sp,
    )
}

@Composable
private fun ScoreRankRow(
    model: ScoreRankItemModel,
    index: Int,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth(0.9467f)
            .height(45.dp)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The left 42.67% of the row holds the rank number, which overlays the avatar and nickname
        // at the top-left corner.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.4267f)
                .height(45.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = (index + 1).toString(),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 5.dp, top = 5.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(12f).sp,
            )

            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .padding(start = 20.dp)
                        .size(31.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // A 31dp frame image sits behind a 28dp circular avatar, leaving a ring
                    // visible around the photo.
                    Image(
                        painter = painterResource(R.drawable.portrait_bg),
                        contentDescription = null,
                        modifier = Modifier.size(31.dp),
                        contentScale = ContentScale.Fit,
                    )
                    AsyncImage(
                        model = model.portraitUrl.ifBlank { null },
                        contentDescription = null,
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape),
                        placeholder = painterResource(R.drawable.portrait),
                        error = painterResource(R.drawable.portrait),
                        contentScale = ContentScale.Crop,
                    )
                }

                // The nickname is capped at 105dp and one line, ending in an ellipsis, so long
                // names don't push the count columns.
                Text(
                    text = model.nickname,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .width(105.dp),
                    color = colorResource(R.color.color_454545),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        Spacer(modifier = Modifier.weight(1f))
        // Values are integers already defaulted to 0 by toRankItem, so a missing field shows as
        // "0" followed by the unit.
        CountValueText("${model.shareShop}次")
        CountValueText("${model.shareCar}次")
    }

    HorizontalDivider(
        modifier = Modifier.fillMaxWidth(0.9467f),
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}

@Composable
private fun CountValueText(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .width(65.dp)
            .padding(end = 15.dp),
        color = colorResource(R.color.color_000000),
        fontSize = displayService.getFontSize(14f).sp,
        textAlign = TextAlign.End,
        lineHeight = displayService.getFontSize(16f).sp,
    )
}

internal suspend fun requestRankList(
    storeId: Int,
    sort: Int,
    logger: Logger,
): RankListResult {
    val userId = userService.runtimeUserId
    // Repeats the caller's guard so the function can be called on its own; it returns a default
    // RankListResult without any network call.
    if (userId <= 0L || storeId <= 0) return RankListResult()

    return try {
        val response: Map<String, Any?> = httpManager.post<Map<String, Any?>>(
            "stores/getScoreStatistics",
            mapOf(
                "userId" to userId,
                "storeId" to storeId,
                "sort" to sort,
            ),
        )
        // The code comes from "code" or, failing that, "status". Anything other than 200,
        // including a response with neither key (which yields 0), counts as an error.
        if (response.responseCode() != 200) {
            return RankListResult(errorMessage = response.responseMsg("加载失败"))
        }
        RankListResult(list = parseRankList(response["data"]))
    } catch (error: Exception) {
        logger.error("[ScoreStatistics] get rank list error", error.message)
        RankListResult(errorMessage = "网络异常，请稍后再试")
    }
}

private fun parseRankList(value: Any?): List<ScoreRankItemModel> {
    // toRankItem never returns null, so every extracted row becomes an item, and a row missing
    // fields still appears with default values.
    return extractRows(value).mapNotNull { it.toRankItem() }
}

// Descends through nested "data" objects until a non-empty list of rows is found.
private fun extractRows(value: Any?): List<Map<String, Any?>> {
    // Examples: for {"data":[rowA, rowB]}, the recursion returns the two rows at the second level;
    // for {"data":{"data":[rowA]}}, it returns them at the third. An empty list, a number or a
    // missing key at any level ends the search with an empty list.
    val rows = value.asMapList()
    if (rows.isNotEmpty()) return rows

    val payload = value.asMap() ?: return emptyList()

    return extractRows(payload["data"])
}

/**
 * Missing or unconvertible fields fall back to 0 or the empty string rather than failing the whole
 * row.
 */
private fun Map<String, Any?>.toRankItem(): ScoreRankItemModel {
    return ScoreRankItemModel(
        userId = this["userId"].asLong(),
        nickname = this["nickname"].asString(),
        portraitUrl = this["portraitUrl"].asString(),
        shareShop = this["shareShop"].asInt(),
        shareCar = this["shareCar"].asInt(),
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" wins when present and numeric. For example, {"status":"200"} gives 200, and
    // {"code":500,"status":200} gives 500.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // Checks "msg", then "message", then the default. A blank message, such as {"msg":""}, also
    // falls back to the default.
    return this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> buildList {
            for (i in 0 until this@asMapList.length()) {
                this@asMapList.opt(i).asMap()?.let { add(it) }
            }
        }
        is String -> runCatching {
            val array = JSONArray(this)
            buildList {
                for (i in 0 until array.length()) {
                    array.opt(i).asMap()?.let { add(it) }
                }
            }
        }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // Nested JSONObject and JSONArray values are left as they are; asMap and asMapList convert
        // them when they are reached.
        var value = opt(key)
        // JSONObject.NULL is a sentinel object rather than Kotlin null, so it is replaced here to
        // make the asString, asInt and asLong defaults apply.
        if (value == JSONObject.NULL) {
            value = null
        }
        map[key] = value
    }
    return map
}

private fun Any?.asString(defaultValue: String = ""): String {
    if (this != null && this != JSONObject.NULL) {
        if (this is String) return this
        // Numbers and booleans are stringified, so 12 becomes "12" and true becomes "true". Maps,
        // lists and other objects give the default.
        if (this is Number || this is Boolean) return toString()
    }
    return defaultValue
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

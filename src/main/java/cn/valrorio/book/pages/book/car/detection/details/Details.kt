/*
 * Shows one detection part's result and remark and saves them. Route params become a
 * DetectionDetailsState once per params map. Status taps and remark edits replace its item through
 * setItem. save sends the item off the main thread and, on a 200 code, fires items.status with the
 * type and item, then detection.init with the type, and leaves. overviewAuth decides whether
 * anything can be changed and also hides the save action.
 */
package cn.valrorio.book.pages.book.car.detection.details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.detection.currentUserId
import cn.valrorio.book.pages.book.car.detection.isZhongyunchuangDetection
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import com.alibaba.fastjson.JSON

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 检测详情页（检测项页点一个部位打开）：这个部位的检测结果（正常 / 轻微 / 严重，泡水、火烧只有正常 / 异常）和备注，
 * 保存到 bill/modify/detectionItem 后告诉检测项页（items.status）和车况检测页（detection.init）。
 */
@Composable
fun BookCarDetectionDetailsDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Passed to the save call together with the id from currentUserId().
    val isZhongyunchuang = remember(params) { params.isZhongyunchuangDetection() }
    val scope = rememberCoroutineScope()
    // Keyed on params: a new params map rebuilds the state from scratch and drops unsaved edits.
    val state = remember(params) { mutableStateOf(params.toDetectionDetailsState()) }
    // Held as updated state so the coroutine that finishes after a save calls the onBack of the
    // latest composition.
    val latestOnBack = rememberUpdatedState(onBack)

    fun setItem(item: DetectionDetailItem) {
        state.value = state.value.copy(item = item)
    }

    fun save() {
        val current = state.value
        // isSaving is set before the launch, so a second tap while the request runs returns here
        // instead of sending twice.
        if (current.isSaving) return
        state.value = current.copy(isSaving = true)
        scope.launch {
            Uni.showLoading("保存中...")
            val response = runCatching {
                // current is the snapshot taken at the tap, so edits made while saving are not
                // part of this request.
                withContext(Dispatchers.IO) { saveDetectionItem(current, isZhongyunchuang, currentUserId(), current.item) }
            }.getOrNull()
            Uni.hideLoading()
            // Cleared on the latest state rather than on current, so edits made during the request
            // are kept.
            state.value = state.value.copy(isSaving = false)
            // Null means the call threw; a non-null response with another code is a refusal and
            // shows its msg, or "保存失败" when msg is blank.
            if (response == null) {
                Uni.showFailToast("网络异常，请稍候再试")
                return@launch
            }
            if (response.responseCode() != 200) {
                Uni.showFailToast(response["msg"]?.toString()?.ifBlank { null } ?: "保存失败")
                return@launch
            }
            // The detection page listens for detection.init and reloads when it arrives.
            EventUtil.fire("items.status", mapOf("type" to current.type, "item" to current.item.toPayload()))
            EventUtil.fire("detection.init", mapOf("type" to current.type))
            Uni.showSuccessToast("保存成功")
            latestOnBack.value()
        }
    }

    val current = state.value
    // Read on every recomposition, so it follows each state change.
    val editable = current.overviewAuth()
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = current.item.name.ifBlank { current.pageTitle },
            rightText = if (editable) "保存" else "",
            onRightClick = { save() },
            onBackClick = { latestOnBack.value() },
        )
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            Text(
                text = current.nameType(),
                modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
                color = colorResource(R.color.color_999999),
                fontSize = displayService.getFontSize(13f).sp,
            )
            Row(
                modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Water and fire checks offer only two options; their "异常" button writes "严重", so
                // every type stores its status from the same set of values.
                val waterFire = current.type == "泡水车" || current.type == "火烧车"
                DetailsStatusOption("正常", current.item.status == "正常", editable) { setItem(current.item.copy(status = "正常")) }
                if (!waterFire) {
                    DetailsStatusOption("轻微", current.item.status == "轻微", editable) { setItem(current.item.copy(status = "轻微")) }
                }
                DetailsStatusOption(if (waterFire) "异常" else "严重", current.item.status == "严重", editable) { setItem(current.item.copy(status = "严重")) }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .background(colorResource(R.color.color_FFFFFF))
                    .padding(horizontal = 15.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "备注", modifier = Modifier.padding(end = 15.dp), color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(14f).sp)
                BasicTextField(
                    value = current.item.remarks,
                    onValueChange = { setItem(state.value.item.copy(remarks = it)) },
                    enabled = editable,
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(fontSize = displayService.getFontSize(14f).sp),
                )
            }
        }
    }
}

@Composable
private fun DetailsStatusOption(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // A selected option gets the red border and bold red text; with enabled false, taps are
    // ignored but the look is unchanged.
    Row(
        modifier = Modifier
            .width(80.dp)
            .height(34.dp)
            .border(1.dp, colorResource(if (selected) R.color.color_C40000 else R.color.color_999999), RoundedCornerShape(17.dp))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colorResource(if (selected) R.color.color_C40000 else R.color.color_333333),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/** The part's kind as the page names it (its type and the part). */
internal fun DetectionDetailsState.nameType(): String = type

/** The type the server files the part's result under. */
internal fun DetectionDetailsState.requestType(): String = type

/**
 * Closed bills and pages opened with a non-empty target are read-only; otherwise an overviewAuth
 * param decides when its key is present. A key present with a null value still gives true, because
 * the override then defaults to true.
 */
private fun DetectionDetailsState.overviewAuth(): Boolean {
    if (closed || targetData != null) return false
    return if (hasOverviewAuthOverride) overviewAuthOverride else true
}

/**
 * type defaults to "骨架" when missing or blank; the book map's bookId is used only when positive,
 * else the top-level bookId; an empty target map counts as no target.
 */
private fun Map<String, Any?>.toDetectionDetailsState(): DetectionDetailsState {
    val book = asMap(this["book"])
    val target = asMap(this["target"])?.takeIf { it.isNotEmpty() }
    // Flattens every section's items into one list: [{items:[a,b]}, {items:[c]}] gives [a, b, c];
    // entries that are not maps are dropped at both levels.
    fun items(key: String) = asList(this[key]).mapNotNull { asMap(it) }.flatMap { section -> asList(section["items"]).mapNotNull { asMap(it)?.toDetailItem() } }
    // item and lastItem start equal; without an item param both are an empty DetectionDetailItem.
    val item = asMap(this["item"])?.toDetailItem() ?: DetectionDetailItem()
    return DetectionDetailsState(
        initialized = true,
        type = asString(this["type"]).ifBlank { "骨架" },
        skeletonList = items("skeletonList"),
        facadeList = items("facadeList"),
        interiorList = items("interiorList"),
        waterList = items("waterList"),
        fireList = items("fireList"),
        iptpartList = items("iptpartList"),
        electricalList = items("electricalList"),
        roadtestList = items("roadtestList"),
        item = item,
        lastItem = item,
        billId = asLong(this["billId"]),
        book = DetectionDetailBook(
            bookId = asLong(book?.get("bookId")).takeIf { it > 0L } ?: asLong(this["bookId"]),
            bookRole = asString(book?.get("bookRole")),
            managerRole = asBoolean(book?.get("managerRole")),
        ),
        targetData = target?.let { DetectionDetailTarget(asString(it["name"])) },
        closed = asBoolean(this["closed"]),
        hasOverviewAuthOverride = containsKey("overviewAuth"),
        overviewAuthOverride = this["overviewAuth"]?.let { asBoolean(it) } ?: true,
    )
}

/**
 * Unparseable qimian entries become 0.0, while a missing or unparseable x or y becomes asDouble's
 * default of -100.0.
 */
private fun Map<String, Any?>.toDetailItem(): DetectionDetailItem = DetectionDetailItem(
    id = asLong(this["id"]),
    name = asString(this["name"]),
    status = asString(this["status"]),
    qimian = asList(this["qimian"]).map { asDouble(it, 0.0) },
    imgList = asList(this["imgList"]).map { asString(it) },
    remarks = asString(this["remarks"]),
    x = asDouble(this["x"]),
    y = asDouble(this["y"]),
    videoUrl = asString(this["videoUrl"]),
    uid = asLong(this["uid"]),
    date = asString(this["date"]),
)

/**
 * fastjson's JSON.parseObject also returns a map, so an org.json object comes out as a Map;
 * strings, numbers and null give null.
 */
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value as Map<String, Any?>
    is org.json.JSONObject -> JSON.parseObject(value.toString())
    else -> null
}

/**
 * Anything other than a List or an org.json array, null included, gives an empty list.
 */
private fun asList(value: Any?): List<Any?> = when (value) {
    is List<*> -> value
    is org.json.JSONArray -> JSON.parseArray(value.toString())
    else -> emptyList()
}

private fun asString(value: Any?): String = value?.toString().orEmpty()

/**
 * Numbers convert directly; text is trimmed, parsed as Double and truncated: " 12.9 " gives 12,
 * and "abc" gives 0.
 */
private fun asLong(value: Any?): Long = when (value) {
    is Number -> value.toLong()
    else -> value?.toString()?.trim()?.toDoubleOrNull()?.toLong() ?: 0L
}

/**
 * Null or unparseable input returns -100.0 unless the caller passes its own default.
 */
private fun asDouble(value: Any?, default: Double = -100.0): Double = when (value) {
    is Number -> value.toDouble()
    else -> value?.toString()?.trim()?.toDoubleOrNull() ?: default
}

/**
 * Text counts only as exact "true" or "1" after trimming, so "TRUE" is false; numbers go through
 * toInt, so 2 is true and 0.5 is false.
 */
private fun asBoolean(value: Any?): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value.trim() == "true" || value.trim() == "1"
    else -> false
}

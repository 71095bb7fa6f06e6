/*
 * Edits a car's introduction text: the user can type it, fill it from one of three templates, copy
 * it to the clipboard and save it to the server. The page parameters are parsed once into an
 * IntroduceBill, whose introduce field seeds the editable text. The template buttons build text
 * from the bill's fields, and two of them first fetch price or feature data over the network. A
 * successful save fires refresh events so listeners can reload, then leaves the page; leaving with
 * changed text first asks whether to save. The helpers at the end turn loose Map, JSONObject and
 * string values into typed values, falling back to defaults instead of throwing.
 */
package cn.valrorio.shop.pages.shop.car.introduce

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

/**
 * Shared by the save, new-price and precise-remarks paths to log request failures.
 */
private val introduceLogger = Logger("ShopCarIntroduce")

/**
 * Whole-screen composable. onBack is called after a successful save, after declining to save, on
 * back with unchanged text, and when the parameters are invalid.
 */
@Composable
fun ShopCarIntroducePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so a new parameter map is parsed again while recompositions with the same
    // map reuse the result.
    val pageParams = remember(params) { params.toIntroducePageParams() }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // bill, introduceText and isModify are keyed on pageParams.bill, so they reset when a
    // different bill arrives; isSaving and handlingBack keep their values across that.
    var bill by remember(pageParams.bill) { mutableStateOf(pageParams.bill) }
    var introduceText by remember(pageParams.bill) { mutableStateOf(pageParams.bill.introduce) }
    var isModify by remember(pageParams.bill) { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var handlingBack by remember { mutableStateOf(false) }

    // Every edit path, typing and all three templates, goes through here, so introduceText and
    // bill.introduce stay equal and isModify is set.
    fun applyIntroduceText(value: String) {
        introduceText = value
        bill = bill.copy(introduce = value)
        isModify = true
    }

    // The same payload is fired under four event names, and it carries sbId so a listener can tell
    // which car changed.
    fun triggerRefreshEvents() {
        val event = mapOf("refresh" to true, "sbId" to bill.sbId)
        EventUtil.fire("minishop-refreshCarsInfo", event)
        EventUtil.fire("details-refreshCar", event)
        EventUtil.fire("details-updateInfo", event)
        EventUtil.fire("reloadCars", event)
    }

    // Clears Compose focus and also asks Uni to hide the soft keyboard.
    fun hideInput() {
        focusManager.clearFocus()
        Uni.hideKeyboard()
    }

    // Falls back to shopService's store id when the bill's is not positive; for example,
    // bill.storeId 0 with a service value of 12 posts storeId 12. Both the store id and sbId must
    // be positive, or a toast is shown and nothing is sent.
    fun saveIntroduce() {
        if (isSaving) return
        val storeId = if (bill.storeId > 0) bill.storeId else shopService.getStoreId()
        if (storeId <= 0 || bill.sbId <= 0) {
            Uni.showFailToast("参数异常，请返回重试")
            return
        }
        // The input is hidden before the loading dialog appears, so the keyboard is not left open
        // under it.
        hideInput()
        isSaving = true
        Uni.showLoading("正在保存")
        // The request runs in the composition's scope, so it is cancelled if the page leaves
        // composition.
        scope.launch {
            // runCatching also catches CancellationException, which is why the failure branch
            // checks for it and rethrows.
            runCatching {
                httpManager.post<Map<String, Any?>>(
                    "stores/modify/introduce?",
                    mapOf(
                        "userId" to userService.getRuntimeUserId(),
                        "storeId" to storeId,
                        "sbId" to bill.sbId,
                        "introduce" to introduceText
                    )
                )
            }.onSuccess { result ->
                if (result.responseCode() == 200) {
                    // The bill is updated and isModify cleared before the events fire. The back
                    // prompt compares against pageParams.bill, not this flag.
                    isModify = false
                    bill = bill.copy(introduce = introduceText)
                    EventUtil.fire("stores-details.updateIntroduce", mapOf("value" to introduceText))
                    triggerRefreshEvents()
                    Uni.showSuccessToast("修改成功")
                    onBack()
                } else {
                    // On a non-200 code the message comes from "msg", then "message", then the
                    // default.
                    Uni.showFailToast(result.responseMsg("保存失败"))
                }
            }.onFailure { e ->
                if (e is CancellationException) {
                    // Cancellation hides the dialog and rethrows so the coroutine ends as
                    // cancelled; the lines after the catch block are not reached on this path.
                    Uni.hideLoading()
                    throw e
                }
                introduceLogger.error("[ShopCarIntroduce] save introduce error", e.message)
                Uni.showFailToast("网络异常，请稍候再试")
            }
            // Reached after a success, after a non-200 result and after an ordinary failure.
            Uni.hideLoading()
            isSaving = false
        }
    }

    // Decides by comparing the current text with the introduce the page opened with, not by
    // isModify. For example, typing "abcd" over "abc" and then deleting the "d" leaves at once
    // with no prompt.
    fun handleBackWithConfirm() {
        hideInput()
        // Runs before the guard, so a repeated back press still closes the keyboard while the
        // modal is open.
        if (handlingBack) return
        if (introduceText == pageParams.bill.introduce) {
            onBack()
            return
        }
        // Set before the modal opens so further back presses are ignored; the success callback
        // resets it.
        handlingBack = true
        Uni.showModal(
            content = "需要保存此次修改吗？",
            showCancel = true,
            cancelText = "不保存",
            confirmText = "保存",
            success = { result ->
                handlingBack = false
                if (result.confirm) {
                    // The page closes only if this save succeeds; after a failed save the user
                    // stays on the page with the text intact.
                    saveIntroduce()
                } else if (result.cancel) {
                    // A result that is neither confirm nor cancel leaves the page open and changes
                    // nothing.
                    isModify = false
                    onBack()
                }
            }
        )
    }

    // Template 1 (type 1) uses the feature list, which is empty unless the bill is a precise one
    // with a carId.
    suspend fun applyTemplateOne() {
        val remarks = loadPreciseRemarks(bill)
        applyIntroduceText(buildTemplateIntroduce(bill, type = 1, remarksText = remarks))
    }

    // Template 2 (type 0) uses the fetched guide or new-car price; no remarks are passed, so its
    // last line ends empty.
    suspend fun applyTemplateTwo() {
        val newPrice = requestNewPrice(bill)
        applyIntroduceText(buildTemplateIntroduce(bill, type = 0, newPriceValue = newPrice))
    }

    // Keyed on valid, so it runs once per validity value; an sbId that is not positive shows a
    // toast and closes the page.
    LaunchedEffect(pageParams.valid) {
        if (!pageParams.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }

    DisposableEffect(Unit) {
        onDispose {}
    }

    // Routes the system back gesture through the same confirm logic as the nav bar button.
    BackHandler(enabled = true) {
        handleBackWithConfirm()
    }

    Column(
        modifier = Modifier.fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        NavBar(
            title = "车辆介绍",
            onBackClick = { handleBackWithConfirm() }
        )

        // weight(1f) gives this column the height left below NavBar, and that area scrolls
        // vertically.
        Column(
            modifier = Modifier.fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, end = 15.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(top = 15.dp, bottom = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Templates 1 and 2 suspend on network calls, so they are launched in scope;
                    // template 3 is built synchronously in the click handler.
                    TemplateButton(
                        text = "模板1",
                        onClick = { scope.launch { applyTemplateOne() } }
                    )
                    TemplateButton(
                        text = "模板2",
                        modifier = Modifier.padding(start = 15.dp),
                        onClick = { scope.launch { applyTemplateTwo() } }
                    )
                    TemplateButton(
                        text = "模板3",
                        modifier = Modifier.padding(start = 15.dp),
                        onClick = { applyIntroduceText(buildTemplateIntroduce(bill, type = 2)) }
                    )
                }

                // The copied text is trimmed. Blank text only shows a toast, and any exception
                // from the clipboard call becomes a failure toast.
                TemplateButton(
                    text = "复制",
                    onClick = {
                        val value = introduceText.trim()
                        if (value.isBlank()) {
                            Uni.showToast("暂无可复制内容")
                            return@TemplateButton
                        }
                        runCatching { Uni.setClipboardData(value) }
                            .onSuccess { Uni.showSuccessToast("车辆介绍已复制") }
                            .onFailure { Uni.showFailToast("复制失败") }
                    }
                )
            }

            // Input is capped at 5000 characters here and again inside IntroduceTextArea.
            IntroduceTextArea(
                value = introduceText,
                onValueChange = { value ->
                    applyIntroduceText(value.take(5000))
                }
            )

            // Repeated taps during a save are ignored by the isSaving check in saveIntroduce.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(top = 75.dp)
                    .height(40.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color(0xFFC40000))
                    .clickable { saveIntroduce() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "保存",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Clickable bordered label; clip comes before clickable, so the touch feedback is bounded by the
 * rounded shape.
 */
@Composable
private fun TemplateButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(2.dp))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(2.dp))
            .clickable(onClick = onClick)
            .padding(start = 5.dp, top = 3.dp, end = 5.dp, bottom = 3.dp),
        color = colorResource(R.color.color_333333),
        fontSize = 12.sp,
        lineHeight = 14.sp
    )
}

/**
 * The field grows from 150dp to 450dp tall as text is added. The hint is drawn in the same Box,
 * underneath the inner text field.
 */
@Composable
private fun IntroduceTextArea(
    value: String,
    onValueChange: (String) -> Unit
) {
    val textColor = colorResource(R.color.color_111111)
    val hintColor = colorResource(R.color.color_A9A9A9)
    val contentStyle = TextStyle(color = textColor, fontSize = 13.sp, lineHeight = 15.sp)
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.take(5000)) },
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 150.dp, max = 450.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .padding(8.dp),
        textStyle = contentStyle,
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxWidth()) {
                // isBlank also treats whitespace-only text as empty, so the hint still shows
                // behind spaces or newlines.
                if (value.isBlank()) {
                    Text(
                        text = "请输入车辆介绍",
                        color = hintColor,
                        fontSize = 13.sp
                    )
                }
                innerTextField()
            }
        }
    )
}

/**
 * Type 2 returns fixed text and ignores the bill; types 0, 1 and 3 assemble labelled lines; any
 * other type returns "". For 新车 bills the date and mileage are neither required nor shown in types
 * 0 and 1.
 */
internal fun buildTemplateIntroduce(
    bill: IntroduceBill,
    type: Int,
    remarksText: String = "",
    newPriceValue: String = ""
): String {
    if (type == 2) {
        return "个人家用精品车，平时用车很少很爱惜，一般只是上下班两点一线的使用，车况非常好和新车没有太大差别，每次保养也做的非常仔细，整车非常干净整洁，您买回去就可以直接使用了。二手好车是可遇不可求的，您如果感兴趣，可以先看看实车试驾一下噢。"
    }

    val carSystem = normalizeCarSystem(bill.carSystem)
    val firstLicenceDate = normalizeFirstLicenceDate(bill.firstLicenceDate)
    val motorText = normalizeMotorText(bill)
    val mileageText = normalizeMileage(bill)
    val carColor = bill.carColor.trim()

    // Missing fields only trigger a toast; the text is still built, with those values left blank.
    if (
        carSystem.isBlank() ||
        ((bill.billType != "新车") && (firstLicenceDate.isBlank() || mileageText.isBlank())) ||
        motorText.isBlank() ||
        carColor.isBlank()
    ) {
        Uni.showToast("车辆信息不全")
    }

    // For example, "12.5" becomes "12.50" and is shown as "12.50万元"; a missing price leaves both
    // price texts relying on the bidding price alone.
    val newPrice = normalizeNewPrice(newPriceValue)
    val newPriceText = formatNewPriceText(newPrice)
    val nowPriceText = formatNowPriceText(bill.externalBiddingPrice, newPrice)

    return when (type) {
        // For a 新车 bill the licence-date and mileage lines are left out entirely, so the result
        // has three fewer newlines' worth of fields.
        1 -> "【品牌车型】$carSystem" +
            (if (bill.billType != "新车") {
                "\n【上牌日期】$firstLicenceDate" +
                    "\n【表显里程】$mileageText"
            } else {
                ""
            }) +
            "\n【发变配置】$motorText" +
            "\n【外观内饰】$carColor" +
            "\n【配置简介】$remarksText"
        // Puts the licence date and car system on one line and shows the bidding price with any
        // saving over the new price.
        3 -> "【新到】$firstLicenceDate $carSystem" +
            "\n【特价】$nowPriceText" +
            "\n【里程】$mileageText" +
            "\n【动力】$motorText" +
            "\n【配置】$remarksText"
        // The two price labels change with billType, while the values come from the same
        // formatting helpers either way.
        0 -> "【品牌车型】$carSystem" +
            "\n【${if (bill.billType == "新车") "厂指导价" else "新车含税"}】$newPriceText" +
            "\n【${if (bill.billType == "新车") "我们仅售" else "现在仅售"}】$nowPriceText" +
            (if (bill.billType != "新车") {
                "\n【上牌日期】$firstLicenceDate" +
                    "\n【表显里程】$mileageText"
            } else {
                ""
            }) +
            "\n【发变配置】$motorText" +
            "\n【外观内饰】$carColor" +
            "\n【配置简介】$remarksText"
        else -> ""
    }
}

/**
 * A blank carId returns "" without showing a loading dialog. The endpoint depends on whether the
 * bill is 新车, carType defaults to 私家车, and a non-200 result or any exception yields "".
 */
internal suspend fun requestNewPrice(bill: IntroduceBill): String {
    if (bill.carId.isBlank()) return ""
    Uni.showLoading("加载中")
    return try {
        val url = if (bill.billType == "新车") "car/get/getZhidaojia" else "car/get/newCarPrice"
        val result = httpManager.post<Map<String, Any?>>(
            url,
            mapOf("cheXingId" to bill.carId, "carType" to bill.carType.ifBlank { "私家车" })
        )
        // The loading dialog is hidden on both the success and the exception path before
        // returning.
        Uni.hideLoading()
        if (result.responseCode() == 200) result["data"].asString() else ""
    } catch (e: Exception) {
        Uni.hideLoading()
        introduceLogger.error("[ShopCarIntroduce] request new price error", e.message)
        ""
    }
}

/**
 * Only bills with carInfoType 精准 and a carId are looked up. The code walks data.params and then
 * each item's contents, mapping every entry to a fixed slot.
 */
internal suspend fun loadPreciseRemarks(bill: IntroduceBill): String {
    if (bill.carInfoType != "精准" || bill.carId.isBlank()) return ""
    return try {
        val result = httpManager.post<Map<String, Any?>>("car/search/", mapOf("cheXingId" to bill.carId))
        if (result.responseCode() != 200) return ""
        val data = result["data"].asMap()
        val params = data?.get("params").asMapList()
        // 每个配置项占一个固定槽位，按槽位顺序拼接
        val tags = MutableList(24) { "" }
        params.forEach { mainItem ->
            mainItem["contents"].asMapList().forEach { contentItem ->
                val feature = parseFeatureLabel(contentItem["name"].asString(), contentItem["value"].asString())
                // Unrecognised names come back with index -1 and fail this check, so they are
                // dropped.
                if (feature.index in tags.indices) {
                    tags[feature.index] = feature.label
                }
            }
        }
        // Empty slots are skipped, e.g. ["导航", "", "倒车影像"] gives "导航 倒车影像".
        val remarks = tags.filter { it.isNotBlank() }.joinToString(" ") { it.trim() }.trim()
        // The suffix is added only when at least one feature was found.
        if (remarks.isBlank()) "" else "$remarks 等等配置"
    } catch (e: Exception) {
        introduceLogger.error("[ShopCarIntroduce] load precise remarks error", e.message)
        ""
    }
}

// 按配置项名称映射到槽位；值含"●"表示具备该配置，否则标签为空
private fun parseFeatureLabel(name: String, value: String): FeatureLabel {
    // The first name that matches wins. For the sunroof, a value with ● and "全景天窗" gives "全景天窗",
    // and ● alone gives "电动天窗".
    val enabled = value.contains("●")
    return when {
        name.contains("多功能方向盘") -> FeatureLabel(0, if (enabled) "多功能方向盘" else "")
        name.contains("方向盘换挡") -> FeatureLabel(1, if (enabled) "换挡拨片" else "")
        name.contains("方向盘加热") -> FeatureLabel(2, if (enabled) "方向盘加热" else "")
        name.contains("主/副驾驶座电动调节") -> FeatureLabel(3, if (enabled) "电动调节座椅" else "")
        name.contains("前排座椅功能") -> FeatureLabel(4, if (enabled) "电加热座椅" else "")
        name.contains("GPS导航系统") -> FeatureLabel(5, if (enabled) "导航" else "")
        name.contains("巡航系统") -> FeatureLabel(6, if (enabled) "定速巡航" else "")
        name.contains("驾驶辅助影像") -> FeatureLabel(7, if (enabled) "倒车影像" else "")
        name.contains("天窗类型") -> FeatureLabel(
            8,
            if (!enabled) "" else if (value.contains("全景天窗")) "全景天窗" else "电动天窗"
        )
        name.contains("车窗一键升降功能") -> FeatureLabel(9, if (enabled) "车窗一键升降" else "")
        name.contains("车窗防夹手功能") -> FeatureLabel(10, if (enabled) "车窗防夹手" else "")
        name.contains("感应雨刷功能") -> FeatureLabel(11, if (enabled) "自动感应雨刷" else "")
        name.contains("无钥匙进入功能") -> FeatureLabel(12, if (enabled) "无钥匙进入" else "")
        name.contains("无钥匙启动系统") -> FeatureLabel(13, if (enabled) "无钥匙启动" else "")
        name.contains("发动机启停技术") -> FeatureLabel(14, if (enabled) "发动机启停" else "")
        name.contains("自动泊车入位") -> FeatureLabel(15, if (enabled) "自动停车入位功能" else "")
        name.contains("温度分区控制") -> FeatureLabel(16, if (enabled) "空调温度分区控制" else "")
        name.contains("ISOFIX儿童座椅接口") -> FeatureLabel(17, if (enabled) "有儿童座椅接口" else "")
        name.contains("胎压监测功能") -> FeatureLabel(18, if (enabled) "胎压监测功能" else "")
        name.contains("车身稳定控制") -> FeatureLabel(19, if (enabled) "车身稳定控制系统" else "")
        name.contains("并线辅助") -> FeatureLabel(20, if (enabled) "并线辅助系统" else "")
        name.contains("车道偏离预警系统") -> FeatureLabel(21, if (enabled) "车道偏离预警系统" else "")
        name.contains("可变悬架功能") -> FeatureLabel(22, if (enabled) "可变悬架功能" else "")
        name.contains("中央差速器锁止功能") -> FeatureLabel(23, if (enabled) "中央差速器锁止功能" else "")
        else -> FeatureLabel(-1, "")
    }
}

/**
 * Uses the nested "data" map, else "bill", else the map itself; asMap also accepts a JSON string.
 * Only sbId decides validity, and storeId may be 0 because it is resolved at save time.
 */
private fun Map<String, Any?>.toIntroducePageParams(): IntroducePageParams {
    val src = this["data"].asMap() ?: this["bill"].asMap() ?: this
    val bill = IntroduceBill(
        sbId = src["sbId"].asLong(),
        storeId = src["storeId"].asLong(),
        carId = src["carId"].asString(),
        billType = src["billType"].asString(),
        carType = src["carType"].asString(),
        externalBiddingPrice = src["externalBiddingPrice"].asString(),
        carSystem = src["carSystem"].asString(),
        firstLicenceDate = src["firstLicenceDate"].asString(),
        carMotor = src["carMotor"].asString(),
        carGearbox = src["carGearbox"].asString(),
        vehicleMileage = src["vehicleMileage"].asString(),
        carColor = src["carColor"].asString(),
        carInfoType = src["carInfoType"].asString(),
        introduce = src["introduce"].asString()
    )
    return IntroducePageParams(valid = bill.sbId > 0, bill = bill)
}

private fun normalizeCarSystem(value: String): String {
    // Drops empty tokens and a last token containing 万; for example, "大众 帕萨特 2019款 15.8万" becomes
    // "大众 帕萨特 2019款".
    val parts = value.trim().split(" ")
    return parts.mapIndexedNotNull { index, item ->
        if (item.trim().isEmpty()) {
            null
        } else if (index == parts.lastIndex && item.contains("万")) {
            null
        } else {
            item
        }
    }.joinToString(" ") { it.trim() }
}

/**
 * Values already containing 年 and "新车未上牌" are kept as they are; "2019-05-01" becomes "2019年05月",
 * and a value with no dash is returned unchanged.
 */
private fun normalizeFirstLicenceDate(value: String): String {
    var date = value.trim()
    if (date.isEmpty() || date == "新车未上牌") {
        return date
    }
    if (!date.contains("年")) {
        val parts = date.split("-")
        if (parts.size >= 2) {
            date = parts[0] + "年" + parts[1] + "月"
        }
    }
    return date
}

/**
 * For anything other than 摩托车, the engine text is cut to its first word and the gearbox is reduced
 * to 手动挡 or 自动挡, so an empty gearbox becomes 自动挡. Motorcycles keep both values as given.
 */
private fun normalizeMotorText(bill: IntroduceBill): String {
    var motor = bill.carMotor.trim()
    var gearbox = bill.carGearbox.trim()
    if (motor.isEmpty()) {
        return ""
    }
    if (bill.carType != "摩托车") {
        motor = (motor.split(" ").firstOrNull() ?: "").trim()
        gearbox = if (gearbox.contains("手动")) "手动挡" else "自动挡"
    }
    return if (gearbox.isEmpty()) motor else "$motor $gearbox"
}

/**
 * For example, "3.5" becomes "3.5万公里" for a car and "800" becomes "800公里" for a 摩托车; values that
 * already carry the unit are kept.
 */
private fun normalizeMileage(bill: IntroduceBill): String {
    val mileage = bill.vehicleMileage.trim()
    if (mileage.isEmpty()) {
        return ""
    }
    if (bill.carType == "摩托车") {
        return if (mileage.contains("公里")) mileage else "${mileage}公里"
    }
    return if (mileage.contains("万公里")) mileage else "${mileage}万公里"
}

/**
 * Empty, "0", non-numeric and zero values all give "". Locale.US keeps a dot as the decimal
 * separator.
 */
private fun normalizeNewPrice(value: String): String {
    val price = value.trim()
    if (price.isEmpty() || price == "0") {
        return ""
    }
    val num = price.toDoubleOrNull() ?: return ""
    if (num == 0.0) {
        return ""
    }
    return String.format(Locale.US, "%.2f", num)
}

private fun formatNewPriceText(value: String): String {
    return if (value.isBlank()) "" else "${value}万元"
}

/**
 * For example, new "20.00" and origin "15.5" give a saving of 4.5, so the result is "15.5万
 * 省4.50万元". A higher origin price, or a value that does not parse, gives plain "15.5万元".
 */
private fun formatNowPriceText(originValue: String, newPrice: String): String {
    val origin = originValue.trim()
    if (origin.isEmpty() || origin == "0") {
        return ""
    }
    if (newPrice.isBlank()) {
        return "${origin}万元"
    }
    val newPriceNum = newPrice.toDoubleOrNull() ?: return "${origin}万元"
    val originNum = origin.toDoubleOrNull() ?: return "${origin}万元"
    val save = newPriceNum - originNum
    if (save >= 0) {
        return "${origin}万 省${String.format(Locale.US, "%.2f", save)}万元"
    }
    return "${origin}万元"
}

/**
 * Falls back to "status" when "code" is missing or unparseable; with neither, the result is 0 and
 * callers treat it as a failure.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * A blank message from either key is replaced by the default.
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    return this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }
}

/**
 * Any non-null value becomes its toString, so maps and lists turn into their string forms.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null -> default
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> this.toString()
    }
}

/**
 * Doubles are truncated, and strings such as "12.0" fail toLongOrNull and give the default.
 */
private fun Any?.asLong(default: Long = 0): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: default
        else -> default
    }
}

private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: default
        else -> default
    }
}

/**
 * Map keys are cast to String without being checked; JSONObject and JSON strings are converted
 * into new maps.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            this as Map<String, Any?>
        }
        is JSONObject -> this.toMap()
        is String -> this.parseJsonObject()
        else -> null
    }
}

/**
 * Elements that cannot become maps are dropped instead of failing the whole list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.asMap() }
        is JSONArray -> (0 until this.length()).mapNotNull { this.opt(it).asMap() }
        is String -> this.parseJsonArray()
        else -> emptyList()
    }
}

/**
 * Returns null for text that does not start with "{" or does not parse.
 */
private fun String.parseJsonObject(): Map<String, Any?>? {
    val trimmed = trim()
    if (!trimmed.startsWith("{")) return null
    return runCatching { JSONObject(trimmed).toMap() }.getOrNull()
}

private fun String.parseJsonArray(): List<Map<String, Any?>> {
    val trimmed = trim()
    if (!trimmed.startsWith("[")) return emptyList()
    return runCatching { JSONArray(trimmed).asMapList() }.getOrDefault(emptyList())
}

/**
 * linkedMapOf keeps the keys in the order the JSONObject yields them, and nested values are
 * converted recursively.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

/**
 * JSONObject.NULL becomes null, so asString gives its default rather than the text "null".
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> (0 until value.length()).map { normalizeJsonValue(value.opt(it)) }
        else -> value
    }
}

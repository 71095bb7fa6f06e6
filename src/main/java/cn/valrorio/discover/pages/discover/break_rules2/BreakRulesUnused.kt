package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.services.BreakRulesViolation
import cn.valrorio.discover.services.toBreakRulesResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import cn.valrorio.discover.services.BreakRulesResult
import org.json.JSONObject

private val BreakRulesBannerRed = Color(0xFFD8352A)

private val BreakRulesRed = Color(0xFFC40000)

@Composable
fun DiscoverBreakRules2BreakRulesPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Recomputed only when params changes; the three text fields below are keyed on this result,
    // so new params reset them to the initial values.
    val initial = remember(params) { params.toBreakRulesInitialForm() }
    val scope = rememberCoroutineScope()
    val picker = remember { LabelPickerController() }
    // Defaults to the type with code "02"; first throws if no entry has that code. This state and
    // agreed are not keyed on params, so they keep their value when params change.
    var licenseType by remember { mutableStateOf(licenseTypes.first { it.code == "02" }) }
    var licenseNo by remember(initial) { mutableStateOf(initial.licenseNumber) }
    var vin by remember(initial) { mutableStateOf(initial.vin) }
    var engineNo by remember(initial) { mutableStateOf(initial.engineNumber) }
    var agreed by remember { mutableStateOf(true) }
    var querying by remember { mutableStateOf(false) }
    var recognizing by remember { mutableStateOf(false) }

    fun recognizeDrivingLicense() {
        recognizing = true
        scope.launch {
            runCatching {
                val result = PluginApi.operation.recognDevLicense()
                val data = result?.asJsonObject?.getAsJsonObject("data")
                if (data == null) {
                    Uni.toast("识别返回为空")
                    return@runCatching
                }
                // The first entry of "arra" is used only when it carries a "vehicleE_001" object;
                // otherwise the fields are read straight from "data", so both response shapes fill
                // the same three fields.
                val parsed = data.getAsJsonArray("arra")
                    ?.firstOrNull()
                    ?.asJsonObject
                    ?.takeIf { it.obj("vehicleE_001") != null }
                    ?: data
                // Plate and colour are joined before trimming, so an empty colour leaves just the
                // plate and two empty values give an empty number.
                licenseNo = "${parsed.str("plate")}${parsed.str("color")}".trim()
                vin = parsed.str("franehoid")
                engineNo = parsed.str("encygino")
            }.onFailure { Uni.toast("识别失败") }
            // This runs after runCatching whatever happened, so the recognizing flag is cleared on
            // success, on an empty response and on an exception alike.
            recognizing = false
        }
    }

    fun openTypePicker() {
        // A picked item that is not a LicenseTypeItem leaves the current type unchanged.
        picker.openTypePicker { item -> licenseType = item as? LicenseTypeItem ?: licenseType }
    }

    fun queryBreakRules() {
        if (querying) return
        querying = true
        scope.launch {
            // Validation failures and non-ok responses leave runCatching by an early return, not
            // by throwing, so they show only their own toast; the generic network toast below is
            // only for thrown exceptions.
            val error = runCatching {
                breakRulesRequirementError(licenseNo, vin, engineNo, agreed)?.let { message ->
                    Uni.toast(message)
                    return@runCatching
                }
                // The request plate is the trimmed number followed by the type code, e.g.
                // "京A88888" with type "02" gives "京A8888802". Codes "612" and "615" build the same
                // string for the verification page.
                val plate = "${licenseNo.trim()}${licenseType.code}"
                val res = Api.getAllDatas(
                    plate,
                    Config.enterpriseId,
                    Config.enterpriseAdminId,
                    vin.trim(),
                    engineNo.trim(),
                    "",
                    "",
                )
                // Only ok == 1 counts as success; a blank server message falls back to the generic
                // network text.
                if (res.ok != 1) {
                    Uni.toast(res.msg.ifBlank { "网络错误，请稍后重试" })
                    return@runCatching
                }
                val data = res.data?.asJsonObject
                // A missing "retcode" becomes an empty string, which matches no case and falls
                // through to the generic error toast.
                val code = data?.get("retcode")?.asString.orEmpty()
                val day = data?.get("day")?.asString.orEmpty()
                when (code) {
                    "0" -> onNavigate(
                        "BreakRulesDetails",
                        mutableMapOf<String, Any>().apply {
                            putAll(
                                breakRulesResultPayload(
                                    plate = plate,
                                    licenseNumber = licenseNo,
                                    vin = vin,
                                    engineNumber = engineNo,
                                    licenseType = licenseType,
                                    day = day,
                                ),
                            )
                            put("pop", onNavigate == onNavigate)
                        },
                    )
                    "202001" -> onNavigate(
                        "BreakRulesDetails",
                        mutableMapOf<String, Any>().apply {
                            putAll(
                                breakRulesResultPayload(
                                    plate = plate,
                                    licenseNumber = licenseNo,
                                    vin = vin,
                                    engineNumber = engineNo,
                                    licenseType = licenseType,
                                    day = day,
                                ),
                            )
                            // Codes "202001" and "202002" send the same payload as "0" plus
                            // "popTwo"; "202002" also hides the keyboard before navigating.
                            put("popTwo", true)
                            put("pop", onNavigate == onNavigate)
                        },
                    )
                    "202002" -> {
                        Uni.hideKeyboard()
                        onNavigate(
                            "BreakRulesDetails",
                            mutableMapOf<String, Any>().apply {
                                putAll(
                                    breakRulesResultPayload(
                                        plate = plate,
                                        licenseNumber = licenseNo,
                                        vin = vin,
                                        engineNumber = engineNo,
                                        licenseType = licenseType,
                                        day = day,
                                    ),
                                )
                                put("popTwo", true)
                                put("pop", onNavigate == onNavigate)
                            },
                        )
                    }
                    "404" -> Uni.toast("一汽奔腾不支持查询")
                    "507" -> Uni.toast("积分不足，请先充值积分。")
                    "612" -> onNavigate(
                        "MessageIdentifyingCode",
                        mapOf(
                            "licenceNumber" to "${licenseNo.trim()}${licenseType.code}",
                        ),
                    )
                    "615" -> onNavigate(
                        "MessageIdentifyingCode",
                        mapOf(
                            "licenceNumber" to "${licenseNo.trim()}${licenseType.code}",
                        ),
                    )
                    "900", "902" -> Uni.toast("操作过于频繁，请稍后再试。")
                    "136001", "901", "903", "904", "7011" -> onNavigate("WebPage", mapOf("url" to ""))
                    else -> Uni.toast("网络错误，请稍后重试")
                }
            }.exceptionOrNull()
            if (error != null) Uni.toast("网络错误，请稍后重试")
            // Cleared on every path, including thrown exceptions, so the button always returns
            // from its "querying" label.
            querying = false
        }
    }

    // Hide the soft keyboard when the page first enters composition.
    LaunchedEffect(Unit) {
        Uni.hideKeyboard()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "违章查询",
            onBackClick = onBack,
            rightText = "查询记录",
            rightTextColor = colorResource(R.color.color_333333),
            onClickBack = { onNavigate("DriveFile", mapOf("initialTab" to "TAB_VIOLATION")) },
        )
        // weight(1f) gives the scrolling form all height left between the nav bar and the bottom
        // spacer, so only the form scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 15.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BreakRulesBanner()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(colorResource(R.color.color_FFFFFF))
                    .padding(horizontal = 15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BreakRulesRecognitionRow(recognizing = recognizing, onRecognize = ::recognizeDrivingLicense)
                BreakRulesSelectorRow(
                    label = "车辆类型",
                    value = licenseType.name,
                    onClick = ::openTypePicker,
                )
                // Input is trimmed on every change, so leading and trailing spaces never reach
                // state or the request. A full VIN is 17 characters, which the VIN field's limit
                // matches.
                BreakRulesInputRow(label = "车牌号码", value = licenseNo, hint = "例如：京A88888", maxLength = 10, onValueChange = { licenseNo = it.trim() })
                BreakRulesInputRow(label = "车架号码", value = vin, hint = "输入完整车架号", maxLength = 17, onValueChange = { vin = it.trim() })
                BreakRulesInputRow(label = "发动机号", value = engineNo, hint = "输入发动机号", maxLength = 17, false, onValueChange = { engineNo = it.trim() })
            }
            BreakRulesProtocolRow(
                agreed = agreed,
                onToggle = { agreed = !agreed },
                onOpen = { onNavigate("WebPage", mapOf("url" to "https://www.app-host.example/Agreement/CoReportPrivacyProtocol")) },
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 15.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                BreakRulesButton(
                    text = "查看样例",
                    modifier = Modifier.weight(0.38f),
                    textColor = BreakRulesRed,
                    background = colorResource(R.color.color_FFFFFF),
                    onClick = {
                        onNavigate("WebPage", mapOf("url" to "https://www.app-host.example/m/break_rules.html?r_codes=${""}&data_source=${""}&submit_close_to=${""}&maintan_status=${""}&supplement_msg_back=${""}&lastTime=0224151844&npkey=${"NPKEY_PLACEHOLDER"}&wdata_source=${""}"))
                    },
                )
                // Label and colour follow querying and agreed.
                BreakRulesButton(
                    text = if (querying) "查询中..." else "立即查询（10积分）",
                    modifier = Modifier.weight(0.62f),
                    textColor = Color.White,
                    background = if (agreed && !querying) BreakRulesRed else Color(0xFFC4C4C4),
                    onClick = ::queryBreakRules,
                )
            }
        }
        // Pads the bottom by the navigation bar height so the scrolling area ends above the system
        // bar.
        Spacer(modifier = Modifier.navigationBarsPadding())
        LabelPicker(picker)
    }
}

/**
 * Shows the value above its label, both centred. The caller's modifier comes first, so its width
 * weight applies to the whole rounded tile.
 */
@Composable
private fun BreakRulesSummaryItem(
        label: String,
        value: String,
        modifier: Modifier = Modifier
) {
        Column(
                modifier =
                        modifier.clip(RoundedCornerShape(8.dp))
                                .background(colorResource(id = R.color.color_FFFFFF))
                                .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
                Text(
                        text = value,
                        color = BreakRulesBlue,
                        fontSize = displayService.getFontSize(13f).sp,
                        textAlign = TextAlign.Center
                )
                Text(
                        text = label,
                        color = Color(0xFF999999),
                        fontSize = displayService.getFontSize(12f).sp,
                        modifier = Modifier.padding(top = 6.dp),
                        textAlign = TextAlign.Center
                )
        }
}

/**
 * The index only affects the top gap. The first card gets 12dp to separate it from the summary
 * row, and later cards get 10dp.
 */
@Composable
private fun BreakRulesViolationCard(
        index: Int,
        violation: BreakRulesViolation
) {
        // Modifier order matters here. The first padding is an outer margin outside the clip and
        // the white background. The final padding is the inner 15dp inside that background.
        Column(
                modifier =
                        Modifier.fillMaxWidth()
                                .padding(top = if (index == 0) 12.dp else 10.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(colorResource(id = R.color.color_FFFFFF))
                                .padding(15.dp)
        ) {
                Row(modifier = Modifier.fillMaxWidth()) {
                        // The weighted text column gets only the width left after the unweighted
                        // price column is measured. A long price therefore keeps its full width,
                        // and the address and description wrap or ellipsize instead.
                        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                                Text(
                                        text = violation.address,
                                        color = colorResource(id = R.color.color_333333),
                                        fontSize = displayService.getFontSize(15f).sp,
                                        fontWeight = FontWeight.Bold,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                )
                                Text(
                                        text = "违章时间：${violation.time}",
                                        color = colorResource(id = R.color.color_8B8B8B),
                                        fontSize = displayService.getFontSize(12f).sp,
                                        modifier = Modifier.padding(top = 5.dp)
                                )
                                Row(
                                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                ) {
                                        // Each tag in this row is drawn only when its field is
                                        // non-blank, so a violation with no type, points or
                                        // availability text shows an empty row.
                                        if (violation.type.isNotBlank()) {
                                                Text(
                                                        text = "${violation.type}罚单",
                                                        color = BreakRulesBlue,
                                                        fontSize = displayService.getFontSize(11f).sp,
                                                        modifier =
                                                                Modifier
                                                                        .clip(RoundedCornerShape(2.dp))
                                                                        .background(BreakRulesTagBlue)
                                                                        .padding(
                                                                                horizontal = 8.dp,
                                                                                vertical = 3.dp
                                                                        )
                                                )
                                        }
                                        if (violation.punish.isNotBlank()) {
                                                // The start padding comes before clip and
                                                // background, so the 10dp gap stays outside the pink
                                                // tag.
                                                Text(
                                                        text = "扣${violation.punish}分",
                                                        color = BreakRulesRed,
                                                        fontSize = displayService.getFontSize(14f).sp,
                                                        modifier =
                                                                Modifier
                                                                        .padding(start = 10.dp)
                                                                        .clip(RoundedCornerShape(2.dp))
                                                                        .background(Color(0xFFFFE6E6))
                                                                        .padding(
                                                                                horizontal = 8.dp,
                                                                                vertical = 3.dp
                                                                        )
                                                )
                                        }
                                        // Limited to one line so a long availability note cannot
                                        // push the row taller.
                                        if (violation.available.isNotBlank()) {
                                                Text(
                                                        text = violation.available,
                                                        color = colorResource(id = R.color.color_A9A9A9),
                                                        fontSize = displayService.getFontSize(11f).sp,
                                                        modifier = Modifier.padding(start = 10.dp),
                                                        maxLines = 1,
                                                        overflow = TextOverflow.Ellipsis
                                                )
                                        }
                                }
                                Text(
                                        text = violation.desc,
                                        color = colorResource(id = R.color.color_333333),
                                        fontSize = displayService.getFontSize(13f).sp,
                                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                                // The price is shown as given, with only the ￥ prefix and no
                                // number formatting.
                                Text(
                                        text = "￥${violation.price}",
                                        color = BreakRulesRed,
                                        fontSize = displayService.getFontSize(20f).sp,
                                        fontWeight = FontWeight.Bold
                                )
                                // Blank parts drop out before joining. For example, vio "3" with a
                                // blank subFen gives "违规记3分", and vio "3" with subFen "1" gives
                                // "违规记3分/副分1分". If both are blank the result is "" and the text
                                // below is skipped.
                                val pointText =
                                        listOf(
                                                violation.vio.takeIf { it.isNotBlank() }?.let { "违规记${it}分" } ?: "",
                                                violation.subFen.takeIf { it.isNotBlank() }?.let { "副分${it}分" } ?: ""
                                        )
                                                .filter { it.isNotBlank() }
                                                .joinToString("/")
                                if (pointText.isNotBlank()) {
                                        Text(
                                                text = pointText,
                                                modifier = Modifier.padding(top = 6.dp),
                                                color = colorResource(id = R.color.color_8B8B8B),
                                                fontSize = displayService.getFontSize(11f).sp,
                                                textAlign = TextAlign.End,
                                                maxLines = 2,
                                                overflow = TextOverflow.Ellipsis
                                        )
                                }
                        }
                }
                // This is an exact string match on "否". Any other value, including blank, shows no
                // image.
                if (violation.canProcess == "否") {
                        Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                                horizontalArrangement = Arrangement.End
                        ){
                                // The offset moves the drawn image up 10dp without changing its
                                // layout size, so it overlaps the content above while the row
                                // still reserves 20dp. FillBounds stretches the image to exactly
                                // 80x20dp regardless of its aspect ratio. A null
                                // contentDescription means accessibility services skip the image.
                                Image(
                                        modifier = Modifier
                                            .width(80.dp)
                                            .height(20.dp)
                                            .offset(0.dp, (-10).dp)
                                        ,
                                        painter = painterResource(id = R.drawable.img_issyxg),
                                        contentDescription = null,
                                        contentScale = ContentScale.FillBounds,
                                        alpha = 0.8f
                                )
                        }
                }
        }
}

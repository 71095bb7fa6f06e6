package cn.valrorio.discover.pages.discover.break_rules2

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import kotlinx.coroutines.launch

// Accent red shared by the sample button and the enabled query button.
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
            onBack = onBack,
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

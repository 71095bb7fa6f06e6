/*
 * Builds two Compose screens for a traffic-violation lookup: a form that takes plate type, plate
 * number, VIN and engine number, and a result page that lists the violations found. The form's
 * values live in remembered MutableState holders. These holders are passed to small top-level
 * functions, so the query, the change handlers and the recognition call read and write the same
 * state the UI draws. A query is validated before anything is launched. A coroutine in the
 * screen's scope then checks the points balance and fetches the result on Dispatchers.IO, and
 * hands a successful result to openResult along with onNavigate. The helpers at the end turn
 * loosely typed navigation params (maps, JSONObject or JSON text) into the form's starting values.
 */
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

// Top-level constants for the break-rules pages: route strings, query cost,
// theme colours and the list of licence plate types.
private val BreakRulesRed = Color(0xFFC40000)

/**
 * Each entry pairs a code with the plate type name shown in the type row. The form starts on code
 * "02" through first(), so that entry must stay in the list or opening the form throws
 * NoSuchElementException.
 */
val licenseTypes = listOf(
    LicenseTypeItem("01", "大型汽车号牌"),
    LicenseTypeItem("02", "小型汽车号牌"),
    LicenseTypeItem("03", "使馆汽车号牌"),
    LicenseTypeItem("04", "领馆汽车号牌"),
    LicenseTypeItem("05", "境外汽车号牌"),
    LicenseTypeItem("06", "外籍汽车号牌"),
    LicenseTypeItem("07", "两、三轮摩托车号牌"),
    LicenseTypeItem("08", "轻便摩托车号牌"),
    LicenseTypeItem("09", "使馆摩托车号牌"),
    LicenseTypeItem("10", "领馆摩托车号牌"),
    LicenseTypeItem("11", "境外摩托车号牌"),
    LicenseTypeItem("12", "外籍摩托车号牌"),
    LicenseTypeItem("13", "农用运输车号牌"),
    LicenseTypeItem("14", "拖拉机号牌"),
    LicenseTypeItem("15", "挂车号牌"),
    LicenseTypeItem("16", "教练汽车号牌"),
    LicenseTypeItem("17", "教练摩托车号牌"),
    LicenseTypeItem("18", "试验汽车号牌"),
    LicenseTypeItem("19", "试验摩托车号牌"),
    LicenseTypeItem("20", "临时入境汽车号牌"),
    LicenseTypeItem("21", "临时入境摩托车号牌"),
    LicenseTypeItem("22", "临时行驶车号牌"),
    LicenseTypeItem("23", "警用汽车号牌"),
    LicenseTypeItem("24", "警用摩托号牌"),
    LicenseTypeItem("25", "原农机号牌"),
    LicenseTypeItem("26", "香港入出境车号牌"),
    LicenseTypeItem("27", "澳门入出境车号牌"),
    LicenseTypeItem("51", "大型新能源汽车号牌"),
    LicenseTypeItem("52", "小型新能源汽车号牌"),
)

/**
 * Shown in the query button label, so with 10 the label reads 立即查询（10积分）.
 */
private const val BREAK_RULES_QUERY_COST = 10
private const val BREAK_RULES_RESULT_ROUTE = "pages/discover/break-rules2/result"
private const val BREAK_RULES_RECORDS_ROUTE = "pages/discover/break-rules2/records"
private const val USER_PROTOCOL_ROUTE = "pages/common/protocol/protocol"
private val BreakRulesBannerRed = Color(0xFFD8352A)

// Break-rules query form: plate type, plate, VIN and engine number, the licence OCR row and the
// agreement; the query spends points through queryBreakRules.
@Composable
fun DiscoverBreakRules2BreakRulesPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Recomputed only when a different params map arrives; the text states below are keyed on this
    // value and reset with it.
    val initial = remember(params) { params.toBreakRulesInitialForm() }
    val scope = rememberCoroutineScope()
    val picker = remember { LabelPickerController() }
    // Not keyed on params, so the chosen plate type survives a change of params and always starts
    // at code "02".
    val licenseType = remember { mutableStateOf(licenseTypes.first { it.code == "02" }) }
    // Keyed on initial: when initial changes, the state is rebuilt from it and anything typed so
    // far is dropped.
    val plateNumber = remember(initial) { mutableStateOf(initial.licenseNumber) }
    val vin = remember(initial) { mutableStateOf(initial.vin) }
    val engineNumber = remember(initial) { mutableStateOf(initial.engineNumber) }
    // The agreement starts ticked, so a query is possible without touching the agreement row.
    val agreed = remember { mutableStateOf(true) }
    // Set for the whole run of one query; it switches the button label to 查询中... and greys the
    // button.
    val querying = remember { mutableStateOf(false) }
    val recognizing = remember { mutableStateOf(false) }

    // The key Unit never changes, so this runs once when the page first enters composition.
    LaunchedEffect(Unit) {
        Uni.hideKeyboard()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        NavBar(
            title = "违章查询",
            onBackClick = onBack,
            rightText = "查询记录",
            rightTextColor = colorResource(R.color.color_333333),
            onRightClick = { navigateToRecords(onNavigate) },
        )
        // weight(1f) gives the scrolling body all height left after the NavBar and the bottom
        // Spacer, so those two stay fixed while the form scrolls.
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
            ) {
                // The three text states are passed in so recognition can fill plate, VIN and
                // engine number directly; the row itself stops taking taps while recognizing is
                // set.
                BreakRulesRecognitionRow(getRecognizing(recognizing)) {
                    recognizeDrivingLicense(scope, recognizing, plateNumber, vin, engineNumber)
                }
                // The type row only opens the picker; the picker is given licenseType so the
                // choice is written back into that state.
                BreakRulesSelectorRow("车辆类型", licenseType.value.name) { picker.openTypePicker(licenseType) }
                // The fourth argument is the input's maxLength: 10 for the plate, 17 for VIN and
                // engine number.
                BreakRulesInputRow("车牌号码", plateNumber.value, "例如：京A88888", 10) { onPlateNumberChange(plateNumber, it) }
                BreakRulesInputRow("车架号码", vin.value, "输入完整车架号", 17) { onVinChange(vin, it) }
                // Passes false for showDivider because this is the last row inside the rounded
                // card.
                BreakRulesInputRow("发动机号", engineNumber.value, "输入发动机号", 17, false) { onEngineNumberChange(engineNumber, it) }
            }
            BreakRulesProtocolRow(agreed.value, { toggleAgreed(agreed) }, { navigateToProtocol(onNavigate) })
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 15.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                BreakRulesButton(
                    text = "查看样例",
                    background = colorResource(R.color.color_FFFFFF),
                    textColor = BreakRulesRed,
                    modifier = Modifier.weight(0.38f),
                ) { openSampleResult(onNavigate) }
                // The grey colour is only visual: the click still reaches queryBreakRules, which
                // returns at once when not agreed or already querying.
                BreakRulesButton(
                    text = if (querying.value) "查询中..." else "立即查询（${BREAK_RULES_QUERY_COST}积分）",
                    background = if (agreed.value && !querying.value) BreakRulesRed else Color(0xFFC4C4C4),
                    textColor = Color.White,
                    modifier = Modifier.weight(0.62f),
                ) { queryBreakRules(scope, querying, agreed, plateNumber, vin, engineNumber, licenseType, onNavigate) }
            }
        }
        // The Spacer has no size of its own; navigationBarsPadding gives it the height of the
        // navigation bar inset so the form ends above it.
        Spacer(modifier = Modifier.navigationBarsPadding())
        // Shares the picker controller that the type row opens.
        LabelPicker(picker)
    }
}

/**
 * Validates the form, then launches one coroutine that checks points, runs the lookup and either
 * navigates to the result page or shows a modal.
 */
private fun queryBreakRules(
    scope: CoroutineScope,
    querying: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    plateNumber: MutableState<String>,
    vin: MutableState<String>,
    engineNumber: MutableState<String>,
    licenseType: MutableState<LicenseTypeItem>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Leaves without effect when getFlagB reports the querying state set or getFlagA reports the
    // agreement unset. querying is set below before the launch and cleared in finally, which
    // blocks a second tap while a query runs.
    if (getFlagB(querying) || !getFlagA(agreed)) return
    // Trimmed and upper-cased before checks, so " 京a88888 " is treated as "京A88888".
    val plate = getLicenseNumber(plateNumber).trim().uppercase()
    if (plate.isBlank()) {
        Uni.showToast("请输入车牌号")
        return
    }
    // A one-character plate would leave nothing after the prefix is split off.
    if (plate.length < 2) {
        Uni.showToast("请输入完整车牌号")
        return
    }
    // Either identifier suffices; the query only stops when both are blank.
    if (getVin(vin).isBlank() && getEngineNumber(engineNumber).isBlank()) {
        Uni.showToast("请输入车架号或发动机号")
        return
    }
    // The first character of the plate is sent separately from the rest
    val prefix = plate.take(1)
    // removePrefix drops just the leading character taken above, so "京A88888" gives prefix "京" and
    // plateNo "A88888".
    val plateNo = plate.removePrefix(prefix)
    // Set before the launch so that a tap arriving before the coroutine starts already hits the
    // guard at the top.
    setFlagB(querying, true)
    Uni.hideKeyboard()
    Uni.showLoading("查询中...")
    // The scope comes from rememberCoroutineScope and is cancelled when the page leaves
    // composition; the finally block still runs then.
    scope.launch {
        try {
            // The balance is read before the lookup, so a failed or short balance never reaches
            // queryBreakRulesResult.
            val coin = withContext(Dispatchers.IO) { queryCoinResult() }
            if (!coin.success) {
                Uni.showFailToast(coin.message.ifBlank { "积分查询失败" })
                return@launch
            }
            // A query needs a balance of at least 10 points
            if (coin.balance < 10) {
                Uni.showToast("积分不足，无法查询")
                return@launch
            }
            // The state holders for type, VIN and engine number are passed rather than their
            // values, so whatever they hold when the IO block runs is used.
            val query = withContext(Dispatchers.IO) {
                queryBreakRulesResult(prefix, plateNo, licenseType, vin, engineNumber)
            }
            val result = query.result
            // Both success and a non-null result are needed; otherwise the server message, or 查询失败
            // when it is blank, is shown in a single-button modal.
            if (query.success && result != null) {
                openResult(onNavigate, result)
            } else {
                Uni.showModal(
                    title = "违章信息",
                    content = query.message.ifBlank { "查询失败" },
                    showCancel = false
                )
            }
        } finally {
            // Runs on every exit of the try: the early returns, success, exceptions and
            // cancellation. This means the button and the loading dialog are always released.
            setFlagB(querying, false)
            Uni.hideLoading()
        }
    }
}

/**
 * Opens the records page with an empty parameter map.
 */
private fun navigateToRecords(onNavigate: (String, Map<String, Any?>) -> Unit) {
    onNavigate("pages/discover/break-rules2/records", emptyMap())
}

private fun onPlateNumberChange(plateNumber: MutableState<String>, it: String) {
    setLicenseNumber(plateNumber, it)
}

private fun onVinChange(vin: MutableState<String>, it: String) {
    setVin(vin, it)
}

private fun onEngineNumberChange(engineNumber: MutableState<String>, it: String) {
    setEngineNumber(engineNumber, it)
}

/**
 * Writes back the inverse of the current value, so each tap flips the agreement.
 */
private fun toggleAgreed(agreed: MutableState<Boolean>) {
    setFlagA(agreed, !getFlagA(agreed))
}

private fun navigateToProtocol(onNavigate: (String, Map<String, Any?>) -> Unit) {
    onNavigate("pages/common/protocol/protocol", mapOf("index" to 1))
}

/**
 * Opens the result page with fixed sample data; no points are checked and no lookup runs.
 */
private fun openSampleResult(onNavigate: (String, Map<String, Any?>) -> Unit) {
    openResult(onNavigate, sampleBreakRulesResult())
}

private val BreakRulesBlue = Color(0xFF2F81FF)


private val BreakRulesTagBlue = Color(0xFFD4E7FF)

/**
 * Shows a result passed through navigation params: a header with the query time, three summary
 * tiles, one card per violation and a footer line.
 */
@Composable
fun DiscoverBreakRules2ResultPage(
        params: Map<String, Any?> = emptyMap(),
        onBack: () -> Unit = {}
) {
        // Keyed on params, so the result is parsed once per params map rather than on every
        // recomposition.
        val result = remember(params) { params.toBreakRulesResult() }
        // For prefix "沪" and number "A88888" the title is "沪A88888 查询结果"; when both are blank it
        // is just 查询结果.
        val title =
                (result.licensePrefix + result.licenseNumber).let { plate ->
                        if (plate.isBlank()) "查询结果" else "$plate 查询结果"
                }

        Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F0F0F0))) {
                NavBar(
                        title = title,
                        onBackClick = onBack
                )
                Column(
                        modifier =
                                Modifier.fillMaxWidth()
                                        .weight(1f)
                                        .verticalScroll(rememberScrollState())
                                        .padding(15.dp)
                ) {
                        Column(
                                modifier =
                                        Modifier.fillMaxWidth()
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(Color(0xFFFFF3F1))
                                                .padding(15.dp)
                        ) {
                                // A blank query time is shown as "--".
                                Text(
                                        text = "查询违章时间：${result.queryTime.takeIf { it.isNotBlank() } ?: "--"}",
                                        color = colorResource(id = R.color.color_333333),
                                        fontSize = displayService.getFontSize(14f).sp
                                )
                                Text(
                                        text = "注意：同一时间请勿重复查询，避免重复扣除积分。",
                                        color = BreakRulesRed,
                                        fontSize = displayService.getFontSize(12f).sp,
                                        modifier = Modifier.padding(top = 6.dp)
                                )
                        }

                        Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                                // Each tile appends its unit to the raw value, so a count of 1
                                // shows as "1条" and a totalPrice of "6" as "6元".
                                BreakRulesSummaryItem(
                                        label = "违章条数",
                                        value = "${result.count}条",
                                        modifier = Modifier.weight(1f)
                                )
                                BreakRulesSummaryItem(
                                        label = "扣分总计",
                                        value = "${result.totalScore}分",
                                        modifier = Modifier.weight(1f)
                                )
                                BreakRulesSummaryItem(
                                        label = "罚款合计",
                                        value = "${result.totalPrice}元",
                                        modifier = Modifier.weight(1f)
                                )
                        }

                        // An empty violation list shows a single centred message in place of the
                        // cards.
                        if (result.violations.isEmpty()) {
                                Text(
                                        text = "暂无违章记录",
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                                        color = colorResource(id = R.color.color_8B8B8B),
                                        fontSize = displayService.getFontSize(14f).sp,
                                        textAlign = TextAlign.Center
                                )
                        } else {
                                // The zero-based index goes to the card, which shows it counted
                                // from 1.
                                result.violations.forEachIndexed { index, violation ->
                                        BreakRulesViolationCard(
                                                index = index,
                                                violation = violation
                                        )
                                }
                        }

                        // Shown under the list in every case, including when there are no
                        // violations.
                        Text(
                                text = "没有更多查询单",
                                modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
                                color = colorResource(id = R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(12f).sp,
                                textAlign = TextAlign.Center
                        )
                }
        }
}



@Composable
private fun BreakRulesRecognitionRow(recognizing: Boolean, onClick: () -> Unit) {
    // Fixed 62dp height and the whole row is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(62.dp)
            // The row can't be tapped again while a recognition is running.
            .clickable(enabled = !recognizing, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 36dp box with an 18dp corner radius, so the icon sits in a circle.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFFFFEEEE)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(symbol = "\uec88", iconSize = 20f, iconColor = BreakRulesRed)
        }
        // weight(1f) lets the two text lines take all width between the icon circle and the
        // trailing arrow.
        Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
            Text(
                if (recognizing) "正在识别行驶证" else "拍照识别行驶证",
                fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Medium, color = colorResource(id = R.color.color_333333),
            )
            Text(
                "自动填写车牌号、车架号和发动机号",
                modifier = Modifier.padding(top = 3.dp),
                fontSize = getDisplayService().getFontSize(12f).sp, color = colorResource(id = R.color.color_8B8B8B),
            )
        }
        Icon("\ueac3", iconSize = 14f, iconColor = colorResource(id = R.color.color_A9A9A9))
    }
    BreakRulesDivider()
}


@Composable
private fun BreakRulesBanner() {
    // Fixed 118dp red card, with its text block centred vertically at the start edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(118.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(BreakRulesBannerRed)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "\u5168\u56fd\u8f66\u8f86\u8fdd\u7ae0\u67e5\u8be2",
                color = Color.White,
                fontSize = displayService.getFontSize(22f).sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "\u8986\u76d6\u591a\u5730\u4ea4\u7ba1\u6570\u636e \u00b7 \u67e5\u8be2\u7ed3\u679c\u5b9e\u65f6\u8fd4\u56de",
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFFFFD8D3),
                fontSize = displayService.getFontSize(13f).sp,
            )
        }
    }
}

@Composable
private fun BreakRulesSelectorRow(label: String, value: String, onClick: () -> Unit) {
    // The whole 56dp row is clickable, not just the value text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BreakRulesFieldLabel(label)
        // weight(1f) with one line and ellipsis keeps long type names from pushing the arrow icon
        // off the row.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Icon("\ueab5", 14f, colorResource(R.color.color_A9A9A9), FontWeight.Normal, Modifier.padding(start = 8.dp))
    }
    BreakRulesDivider()
}

@Composable
private fun BreakRulesFieldLabel(label: String) {
    // The fixed 82dp label width lines up the value columns of the selector and input rows.
    Text(
        text = label,
        modifier = Modifier.width(82.dp),
        color = colorResource(id = R.color.color_333333),
        fontSize = getDisplayService().getFontSize(15f).sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * Single-line text row with a fixed-width label. The placeholder is drawn while the value is
 * blank, and an optional divider follows.
 */
@Composable
private fun BreakRulesInputRow(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    showDivider: Boolean = true,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BreakRulesFieldLabel(label)
        // Typing " a b1 " passes "AB1" to onValueChange; a pasted 20-character VIN with maxLength
        // 17 keeps the first 17 characters.
        BasicTextField(
            value = value,
            // Upper-case the input, strip whitespace and cap it at maxLength
            onValueChange = { input ->
                onValueChange(
                    input
                        .uppercase()
                        .filterNot { char -> char.isWhitespace() }
                        .take(maxLength)
                )
            },
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                capitalization = KeyboardCapitalization.Characters
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    // Both the placeholder and the field sit end-aligned in the same Box, so the
                    // placeholder shows where the text will appear until something is typed.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            textAlign = TextAlign.End
                        )
                    }
                    innerTextField()
                }
            }
        )
    }

    // Lets the last row in a card skip its bottom line.
    if (showDivider) {
        BreakRulesDivider()
    }
}


@Composable
private fun BreakRulesDivider() {
    // A 0.5dp full-width line drawn as a filled Box.
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(colorResource(R.color.color_DCDCDC)))
}

// Agreement row: the toggle icon and the leading label both toggle, the protocol link opens the protocol.
@Composable
private fun BreakRulesProtocolRow(checked: Boolean, onToggle: () -> Unit, onProtocol: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Swaps between the checked and unchecked drawables by the checked flag; the icon itself
        // is a 17dp tap target.
        Image(
            painterResource(if (checked) R.drawable.toggle_check else R.drawable.toggle_bg),
            contentDescription = null,
            modifier = Modifier.size(17.dp).clickable(onClick = onToggle)
        )
        Text(
            "使用本服务表明您已同意",
            modifier = Modifier.padding(start = 6.dp).clickable(onClick = onToggle),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp
        )
        Text(
            "《用户协议》",
            modifier = Modifier.clickable(onClick = onProtocol),
            color = BreakRulesRed,
            fontSize = displayService.getFontSize(12f).sp
        )
    }
}

@Composable
private fun BreakRulesButton(
    text: String,
    background: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // clip comes before clickable, so the press ripple stays inside the rounded corners.
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = textColor, fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold)
    }
}


@Composable
private fun BreakRulesSummaryItem(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first so a weight from the Row is applied before the clip and
    // background.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp,
        )
        Text(
            text = value,
            modifier = Modifier.padding(top = 6.dp),
            color = BreakRulesRed,
            fontSize = getDisplayService().getFontSize(18f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun BreakRulesViolationCard(index: Int, violation: BreakRulesViolation) {
    // The outer top padding is placed before clip and background, so it spaces cards apart; the
    // inner 15dp padding is inside the white card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Shows the card's position counted from 1, e.g. index 0 shows 第1条.
        Text(
            text = "第${index + 1}条",
            color = BreakRulesRed,
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
        )
        BreakRulesResultRow(label = "违章时间", value = violation.time)
        // Blank parts are dropped before joining, so "上海" and "上海" give "上海 上海", while a blank
        // city leaves just the province.
        BreakRulesResultRow(
            label = "违章城市",
            value = listOf(violation.province, violation.city)
                .filter { it.isNotBlank() }
                .joinToString(" "),
        )
        BreakRulesResultRow(label = "违章地点", value = violation.address)
        BreakRulesResultRow(label = "违章内容", value = violation.content)
        BreakRulesResultRow(label = "处罚金额", value = "${violation.price}元")
        BreakRulesResultRow(label = "违章扣分", value = "${violation.score}分")
        BreakRulesResultRow(label = "违章编号", value = violation.number)
        BreakRulesResultRow(label = "违章代码", value = violation.legalNumber)
    }
}

@Composable
private fun BreakRulesResultRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(78.dp),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp,
        )
        // Any blank value is shown as "--", so a missing field still keeps its row.
        Text(
            text = value.ifBlank { "--" },
            modifier = Modifier.weight(1f),
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = 19.sp,
        )
    }
}

// Reads plate, VIN and engine number from the bill record, falling back to the driving licence record.
private fun Map<String, Any?>.toBreakRulesInitialForm(): BreakRulesInitialForm {
    // Uses the record under "bill" when it is a map, a JSONObject or JSON text; otherwise the
    // params map itself is read as the bill.
    val bill = asBreakRulesRecord(this["bill"]) ?: this
    // The driving licence record is looked up inside the bill, and a missing or unreadable one
    // becomes an empty map so the fallbacks below return "".
    val drivingLicense = asBreakRulesRecord(bill["drivingLicense"]) ?: emptyMap()
    // Each field takes the first non-blank bill key in order, then the licence keys. For example,
    // a blank licenseNumber with licensePlate "沪A1" gives "沪A1".
    val plate = bill.firstBreakRulesText("licenseNumber", "licensePlate", "carNumber")
        .ifBlank { drivingLicense.firstBreakRulesText("plateNumber", "licenseNumber") }
    val vin = bill.firstBreakRulesText("carVIN", "vin", "frameNumber")
        .ifBlank { drivingLicense.firstBreakRulesText("vin", "carVIN") }
    val engine = bill.firstBreakRulesText("engineNumber", "motorCode", "engineno")
        .ifBlank { drivingLicense.firstBreakRulesText("engineNumber", "engineno") }
    return BreakRulesInitialForm(
        licenseNumber = plate,
        vin = vin,
        engineNumber = engine,
    )
}

/**
 * Fixed sample data for the 查看样例 button; its single violation matches the totals of count 1, score
 * "1" and price "6".
 */
private fun sampleBreakRulesResult(): BreakRulesResult {
    return BreakRulesResult(
        queryTime = "2019-11-16 20:58:11",
        count = 1,
        totalScore = "1",
        totalPrice = "6",
        licensePrefix = "沪",
        licenseNumber = "A88888",
        violations = listOf(
            BreakRulesViolation(
                time = "2019-09-30 21:57:29",
                province = "上海",
                city = "上海",
                address = "开心快乐路路口",
                content = "驾驶机动车违反道路交通信号灯通行",
                score = "1",
                price = "6",
                number = "3201217001492639",
                legalNumber = "16252",
            )
        ),
    )
}

/**
 * Returns the first value that is non-blank after asBreakRulesText, checking keys in the given
 * order. For keys ("a", "b") with a = "  " and b = 12, it returns "12"; with no match it returns
 * "".
 */
private fun Map<String, Any?>.firstBreakRulesText(vararg keys: String): String {
    keys.forEach { key ->
        val value = asBreakRulesText(this[key])
        if (value.isNotBlank()) return value
    }
    return ""
}

// Accepts a map, a JSONObject or a JSON string; anything else yields null.
private fun asBreakRulesRecord(value: Any?): Map<String, Any?>? {
    // Map keys are turned into strings with toString, so a non-string key such as 1 is stored as
    // "1". Nested values are copied unchanged and are parsed again only when looked up through
    // this function.
    return when (value) {
        is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to entry.value }
        is JSONObject -> {
            // Copies every key with opt, so an explicit JSON null is kept as JSONObject.NULL,
            // which asBreakRulesText turns into "".
            buildMap {
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    put(key, value.opt(key))
                }
            }
        }
        is String -> runCatching { asBreakRulesRecord(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

/**
 * Only strings, numbers and booleans give text. Strings are trimmed, 123 becomes "123", 1.5
 * becomes "1.5", and maps, lists or other objects become "".
 */
private fun asBreakRulesText(value: Any?): String {
    return when (value) {
        // Treats a JSON null the same as a Kotlin null, so both fall through to the next key in
        // firstBreakRulesText.
        null, JSONObject.NULL -> ""
        is String -> value.trim()
        is Number, is Boolean -> value.toString()
        else -> ""
    }
}

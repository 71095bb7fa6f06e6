package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.Vin
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.systemService
import cn.valrorio.discover.R
import kotlin.collections.emptyList
import kotlin.collections.emptyMap

private val BatteryRed = Color(0xFFC40000)
private val BatteryOrange = Color(0xFFF68B00)

@Composable
private fun BatteryReportScreen(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // If params carries a "data" entry that asMap accepts, that inner map is the route; otherwise
    // params itself is used. It is recomputed only when params changes.
    val route = remember(params) { asMap(params.get("data")) ?: params }
    var pageVisitId by remember { mutableIntStateOf(0) }
    var hasReported by remember { mutableStateOf(false) }
    var agreed by remember { mutableStateOf(false) }
    var drivingLicense by remember { mutableStateOf("") }
    var vin by remember { mutableStateOf("") }
    var vinVerify by remember { mutableStateOf(true) }
    var vinDialogVisible by remember { mutableStateOf(false) }
    var vinConfirmed by remember { mutableStateOf(false) }
    var licenseProgress by remember { mutableFloatStateOf(0f) }
    var price by remember { mutableStateOf(0.0) }
    // Starts from the current bookId; reloadData replaces it through its callback.
    var pkg by remember { mutableStateOf(DiscoverBatteryPkg(bookService.bookId)) }
    var batteryPayList by remember { mutableStateOf<List<BatteryPayItem>>(emptyList()) }
    var isPaying by remember { mutableStateOf(false) }
    var isQuerying by remember { mutableStateOf(false) }
    var order by remember { mutableStateOf(DiscoverBatteryOrder()) }
    var orderStatus by remember { mutableStateOf("待付款") }
    var orderNo by remember { mutableStateOf("") }
    var sysConfig by remember { mutableStateOf(BatterySystemConfig()) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    var agreeDpAction by remember { mutableFloatStateOf(0f) }
    var agreeDpTime by remember { mutableIntStateOf(100) }
    var vinDpAction by remember { mutableFloatStateOf(0f) }
    var vinDpTime by remember { mutableIntStateOf(100) }

    PromptBlockEffect(rememberPromptBlockOwner("discover-battery-report"), true, "电池报告页面")

    // The shake offsets stay at 0.dp until agreeDpAction or vinDpAction changes; the durations set
    // how fast each step moves.
    val agreeOffset by animateDpAsState(
        targetValue = agreeDpAction.dp,
        animationSpec = tween(durationMillis = agreeDpTime),
        label = "batteryReportAgreeShake"
    )
    val vinOffset by animateDpAsState(
        targetValue = vinDpAction.dp,
        animationSpec = tween(durationMillis = vinDpTime),
        label = "batteryReportVinShake"
    )
    val batteryPageBg = colorResource(R.color.color_F0F0F0)
    val rColorFfffff = colorResource(R.color.color_FFFFFF)
    val rColor000000 = colorResource(R.color.color_000000)
    val rColor8B8B8B = colorResource(R.color.color_8B8B8B)
    val rColorDcdcdc = colorResource(R.color.color_DCDCDC)
    val rColorF0f0f0 = colorResource(R.color.color_F0F0F0)
    val rColorC4c4c4 = colorResource(R.color.color_C4C4C4)
    val rColorDcdcdc2 = colorResource(R.color.color_DCDCDC)

    // Prefill runs again whenever route changes and then overwrites the license and VIN the user
    // entered. A null prefill leaves both untouched.
    LaunchedEffect(route) {
        val prefill = applyRoutePrefill(route)
        if (prefill != null) {
            drivingLicense = prefill.first
            vin = prefill.second
        }
    }
    // A typed VIN is first normalized; only the normalized value is verified.
    LaunchedEffect(vin) { 
        // Writing a changed value back to vin restarts this effect with the new key, so
        // verification runs on the next pass. normalizeVin must return its input unchanged for an
        // already-normalized VIN, or this effect never settles.
        val normalized = normalizeVin(vin)
        if (normalized != vin) {
            vin = normalized
        } else {
            vinVerify = verifyBatteryVin(normalized)
        }
    }
    // Runs once per entry into composition. hasReported keeps the view log to one report for as
    // long as this remembered state lives.
    LaunchedEffect(Unit) {
        reloadData(scope, { sysConfig = it }, { batteryPayList = it }, { price = it }) { pkg = it }
        if (!hasReported) { hasReported = true; systemService.reportBehaviorLog("查看", "电池报告查询") }
        pageVisitId = systemService.visitPage(86)
    }

    // Leaving the screen resets the order fields to their defaults, so a stale order number or
    // status is not kept.
    DisposableEffect(Unit) {
        onDispose {
            isPaying = false
            order = DiscoverBatteryOrder()
            orderStatus = "待付款"
            orderNo = ""
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(batteryPageBg)) {
        NavBar(
        title = "新能源车电池报告查询",
        backgroundColor = rColorFfffff,
        titleColor = rColor000000,
        backIconColor = rColor000000,
        rightText = "查询记录",
        rightTextColor = rColor000000,
        rightTextSize = 16,
            onBack = onBack,
            onRightClick = { onNavigate("discover-battery-report-record", emptyMap()) }
        )
        Box(modifier = Modifier.fillMaxWidth().weight(1f).background(batteryPageBg)) {
            Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 20.dp)) {
                Column(modifier = Modifier.fillMaxWidth().shadow(8.dp, RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp)).background(rColorFfffff)) {
                    Column(modifier = Modifier.fillMaxWidth().padding(start = 25.dp, top = 18.dp, end = 25.dp, bottom = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        LicenseImageBox(
                            drivingLicense,
                            licenseProgress,
                            { drivingLicenseSelectImage(scope, sysConfig) { license, vinText -> drivingLicense = license; vin = vinText } },
                            { licenseProgress = 0f },
                            {
                                // Removing the license clears everything derived from it.
                                // vinVerify goes back to true so no old invalid-VIN state remains,
                                // and the vin effect then checks the empty value again.
                                vin = ""
                                drivingLicense = ""
                                licenseProgress = 0f
                                vinVerify = true
                                vinDialogVisible = false
                                vinConfirmed = false
                            }
                        )
                        // The VIN row and its warning appear only once a license image is present.
                        if (drivingLicense.isNotBlank()) {
                            Text(text = "请仔细核对以下车架号是否正确", modifier = Modifier.fillMaxWidth().padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 8.dp), color = BatteryRed, fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold)
                            // Opening the editor always drops an earlier confirmation, so the user
                            // must confirm again after any edit.
                            VinConfirmRow(vin, vinVerify, vinConfirmed, rColor000000, rColorDcdcdc, rColorC4c4c4, rColorF0f0f0, Modifier.offset(x = vinOffset), { vinConfirmed = false; vinDialogVisible = true })
                        }
                        ProtocolAgreeRow(agreed, rColor8B8B8B, Modifier.offset(x = agreeOffset).padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 8.dp), { agreed = !agreed }, { onNavigate("discover-battery-report-protocol", emptyMap()) })
                    }
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Row(modifier = Modifier.fillMaxWidth().padding(start = 25.dp, end = 25.dp, bottom = 12.dp)) {
                            BatteryActionButton(
                                "充值查询包/设置", BatteryOrange,
                                Modifier.weight(1f).height(42.dp).padding(end = 8.dp),
                                { onNavigate("discover-battery-pkg", mapOf("pkg" to pkg)) }
                            )
                            BatteryQueryButton(
                                pkg.count, buttonText(price),
                                Modifier.weight(1f).height(42.dp).padding(start = 8.dp),
                                {
                                    // isQuerying blocks repeated taps while a query runs. Only the
                                    // completion callback clears it, so that callback must run on
                                    // every outcome, or the button stays inert.
                                    if (!isQuerying) {
                                        isQuerying = true
                                        queryBatteryReport(scope, agreed, drivingLicense, vin, vinVerify, pkg, onNavigate, { errorMsg = it }) {
                                            isQuerying = false
                                        }
                                    }
                                }
                            )
                        }
                        // This badge leads to the same package page as the left button.
                        if (showShihui(pkg)) { Image(painter = painterResource(R.drawable.shihui), contentDescription = null, modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 0.dp, bottom = 0.dp).size(40.dp).clickable { onNavigate("discover-battery-pkg", mapOf("pkg" to pkg)) }, contentScale = ContentScale.Fit) }
                    }
                }
                QueryNoticeCard(rColor000000, rColor8B8B8B, rColorDcdcdc2, Modifier.padding(start = 0.dp, top = 18.dp, end = 0.dp, bottom = 20.dp), { onNavigate("discover-battery-report-notice", emptyMap()) })
            }
            Vin(
                vinDialogVisible = vinDialogVisible,
                vinText = vin,
                vinConfirmButtonText = "确定",
                confirmEnabled = true,
                onVinDialogDismiss = {
                    vinDialogVisible = it
                    if (it) vinConfirmed = false
                },
                onVinTextChange = { vin = it },
                onVinScanResult = { result ->
                    vinDialogVisible = false
                    vin = result.vin
                    vinConfirmed = false
                },
            )
        }
    }
}

/*
 * Shows a car bill built from route parameters: vehicle fields with blank values dropped, then
 * cost, sale and profit sections. Sharing starts from the nav bar's right button and is skipped
 * while sharePreparing is true. The share payload draws the same rows onto a PNG in the app cache
 * and uploads it. The payload is then offered through a share drawer with four targets. Each
 * target runs in the page scope and receives the shared running flag, which the share helpers use
 * to allow one action at a time.
 */
package cn.valrorio.book.pages.book.car.export_car

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.getShareService
import cn.valrorio.common.services.ossService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import coil.compose.AsyncImage

/**
 * 页面：车辆账单
 *
 * 路由参数即 bill/get/export/data 的结果（车辆信息与成本、收入、利润三部分）。
 */
@Composable
fun BookCarExportCarExportCarPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so the map is parsed again only when a new params object arrives. The page
    // body renders this value, while billState is what reaches the share code.
    val bill = remember(params) { readExportBill(params) }
    val scope = rememberCoroutineScope()
    val billState = remember(params) { mutableStateOf<ExportBillData?>(bill) }
    // Read in the share button's click. While it is true, a tap launches nothing.
    val sharePreparing = remember { mutableStateOf(false) }
    val shareActionRunning = remember { mutableStateOf(false) }
    val shareDrawerController = remember { ShareDrawerController() }
    // Box stacks its children, so ShareDrawer, placed after the Column, is drawn above the bill
    // content.
    Box(modifier = Modifier.fillMaxSize()) {
    Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
        NavBar(title = "车辆账单", rightText = "分享", onBackClick = onBack, onRightClick = {
            if (!sharePreparing.value) scope.launch {
                // Drops entries whose value is null, so the !! cannot fail. For example,
                // {billId=7, vin=null} becomes {billId=7}.
                prepareAndOpenShareDrawer(params.filterValues { it != null }.mapValues { it.value!! }, sharePreparing, billState, shareDrawerController, scope, shareActionRunning)
            }
        })
        // weight(1f) gives this column the height left under NavBar, and that region scrolls on
        // its own.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            if (bill.firstImg.isNotBlank()) {
                AsyncImage(model = bill.firstImg, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(200.dp))
            }
            Text(text = "${bill.pinpai} ${bill.chexing}", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(15.dp))
            // Rows with a blank value are omitted. An empty keysCount, for example, leaves out the
            // 钥匙数 row. drawExportBill uses the same labels in the same order, so the image and the
            // page list the same rows.
            listOf(
                "车架号" to bill.vin, "初次上牌" to bill.firstLicenceDate, "出厂日期" to bill.departureDate,
                "发动机/变速箱" to bill.motorGearbox, "过户次数" to bill.transferTimes, "年检到期" to bill.annualInspection,
                "交强险到期" to bill.compulsoryInsurance, "商业险到期" to bill.commercialInsurance, "表显里程" to bill.vehicleMileage,
                "车牌归属地" to bill.licenseAttribution, "车辆所在地" to bill.carLocation, "使用性质" to bill.useProperty,
                "车身颜色" to bill.carColor, "钥匙数" to bill.keysCount
            ).filter { it.second.isNotBlank() }.forEach { (name, value) -> ExportLine(name, value) }
            ExportFinance("成本", bill.cost, FinanceRenderType.Cost)
            ExportFinance("收入", bill.sale, FinanceRenderType.Sale)
            ExportFinance("利润", bill.profit, FinanceRenderType.Profit)
        }
    }
        ShareDrawer(controller = shareDrawerController)
    }
}

/**
 * These accessors read or write through the holder at call time. A caller therefore sees the
 * current value rather than one captured earlier.
 */
internal fun readBill(billDelegate: MutableState<ExportBillData?>): ExportBillData? = billDelegate.value

internal fun writeSharePreparing(sharePreparingDelegate: MutableState<Boolean>, value: Boolean) {
    sharePreparingDelegate.value = value
}

internal fun readShareActionRunning(shareActionRunningDelegate: MutableState<Boolean>): Boolean = shareActionRunningDelegate.value

internal fun writeShareActionRunning(shareActionRunningDelegate: MutableState<Boolean>, value: Boolean) {
    shareActionRunningDelegate.value = value
}

/**
 * The bill drawn as an image (the car, then its costs, sales and profit, as the page lists them), kept in the app's
 * cache and uploaded; null, with a toast, when either fails.
 */
internal suspend fun prepareSharePayload(params: Map<String, Any>, bill: ExportBillData?): ExportSharePayload? {
    // A null bill returns at once, with no loading indicator and no toast.
    if (bill == null) return null
    Uni.showLoading("生成中...")
    // Any throw while drawing, including the missing-activity check, becomes a null path.
    val path = runCatching { withContext(Dispatchers.IO) { drawExportBill(bill) } }.getOrNull()
    // The upload is skipped when drawing failed. An upload exception gives an empty url.
    val url = if (path == null) "" else runCatching { ossService.uploadImage(path).url }.getOrDefault("")
    // Hidden before the checks, so the indicator closes on both the failure and the success
    // return.
    Uni.hideLoading()
    if (path == null || url.isBlank()) {
        Uni.showFailToast("图片生成失败，请重试")
        return null
    }
    // trim removes the joining space when a part is blank. A blank brand with chexing "X" gives
    // "X", and two blanks give "".
    val title = "${bill.pinpai} ${bill.chexing}".trim()
    // For example, a profit money of 1234.5 gives "利润：1234.50元".
    return ExportSharePayload(imageUrl = url, imageLocalPath = path, title = title, summary = "利润：%.2f元".format(bill.profit.money))
}

private fun drawExportBill(bill: ExportBillData): String {
    // Each entry is a label/value pair. A label starting with '#' marks a section header, which is
    // drawn bold and black with the '#' removed.
    val lines = mutableListOf<Pair<String, String>>()
    listOf(
        "车架号" to bill.vin, "初次上牌" to bill.firstLicenceDate, "出厂日期" to bill.departureDate, "发动机/变速箱" to bill.motorGearbox,
        "过户次数" to bill.transferTimes, "年检到期" to bill.annualInspection, "交强险到期" to bill.compulsoryInsurance,
        "商业险到期" to bill.commercialInsurance, "表显里程" to bill.vehicleMileage, "车牌归属地" to bill.licenseAttribution,
        "车辆所在地" to bill.carLocation, "使用性质" to bill.useProperty, "车身颜色" to bill.carColor, "钥匙数" to bill.keysCount
    ).filter { it.second.isNotBlank() }.forEach { lines += it }
    listOf(Triple("成本", bill.cost, FinanceRenderType.Cost), Triple("收入", bill.sale, FinanceRenderType.Sale), Triple("利润", bill.profit, FinanceRenderType.Profit))
        .forEach { (title, section, type) ->
            lines += "#$title" to "%.2f元".format(section.money)
            section.items.forEach { item ->
                val person = when (type) {
                    FinanceRenderType.Cost -> item.payer
                    FinanceRenderType.Sale -> item.payee
                    FinanceRenderType.Profit -> ""
                }
                // The row label joins the non-blank parts with spaces. A blank person and date
                // with name "保养" gives just "保养". The value is the money to two decimals, with no
                // 元 suffix.
                lines += listOf(item.name, person, item.date).filter { it.isNotBlank() }.joinToString(" ") to "%.2f".format(item.money)
            }
        }
    val width = 750
    val lineHeight = 56
    // Height is a 120 px title band, plus 56 px per line, plus a 40 px bottom margin. For example,
    // 10 lines on the 750 px width give 120 + 560 + 40 = 720 px.
    val bitmap = Bitmap.createBitmap(width, 120 + lines.size * lineHeight + 40, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.BLACK; textSize = 36f; isFakeBoldText = true }
    canvas.drawText("${bill.pinpai} ${bill.chexing}".trim(), 30f, 80f, paint)
    paint.textSize = 28f
    lines.forEachIndexed { index, (name, value) ->
        val y = 120f + (index + 1) * lineHeight
        paint.isFakeBoldText = name.startsWith("#")
        paint.color = if (name.startsWith("#")) android.graphics.Color.BLACK else android.graphics.Color.DKGRAY
        canvas.drawText(name.removePrefix("#"), 30f, y, paint)
        // Right-aligns the value. Subtracting the measured text width puts its right edge 30 px
        // from the image edge.
        canvas.drawText(value, width - 30f - paint.measureText(value), y, paint)
    }
    // With no current activity, checkNotNull throws IllegalStateException("no activity").
    // prepareSharePayload turns that into a failed image. mkdirs leaves an existing folder as it
    // is.
    val dir = File(checkNotNull(Uni.currentActivity) { "no activity" }.cacheDir, "export_car").apply { mkdirs() }
    // The bill id plus the current millisecond keeps repeated exports from overwriting each other,
    // e.g. export_car_7_<millis>.png.
    val file = File(dir, "export_car_${bill.billId}_${System.currentTimeMillis()}.png")
    // use closes the stream even if compress throws.
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.absolutePath
}

internal fun openShareDrawer(
    shareDrawerController: ShareDrawerController,
    scope: CoroutineScope,
    shareActionRunningDelegate: MutableState<Boolean>,
    payload: ExportSharePayload,
) {
    // Every item launches in the given scope and receives the same shareActionRunningDelegate, so
    // all four targets share one running flag.
    shareDrawerController.open(
        ShareDrawerOptions(
            title = "分享车辆账单",
            items = listOf(
                ShareDrawerItem("wechat_friend", "微信好友", R.drawable.wx, { scope.launch { shareWechatImageDefault(payload, shareActionRunningDelegate) } }),
                ShareDrawerItem("wechat_moments", "朋友圈", R.drawable.pyq, { scope.launch { shareWechatImageAlternate(payload, shareActionRunningDelegate) } }),
                ShareDrawerItem("wechat_work", "企业微信", R.drawable.wxwork, { scope.launch { shareWxWorkImage(payload, shareActionRunningDelegate) } }),
                ShareDrawerItem("download", "保存图片", R.drawable.download, { scope.launch { downloadShareImage(payload, shareActionRunningDelegate) } })
            )
        )
    )
}

/** The image to WeChat: a chat (shareType 0) or the moments (1); one share at a time. */
internal suspend fun shareWechatImage(payload: ExportSharePayload, shareType: Int, running: Boolean, setRunning: (Boolean) -> Unit) {
    // running is a snapshot taken by the caller. The guard only sees the value as it was when the
    // call was made.
    if (running) return
    setRunning(true)
    try {
        weChatService.shareImage(payload.imageLocalPath, MessageConfig(title = payload.title, description = payload.summary, shareType = shareType))
    } finally {
        // finally clears the flag even when shareImage throws. The exception still propagates to
        // the launching coroutine.
        setRunning(false)
    }
}

internal suspend fun shareWxWork(payload: ExportSharePayload, running: Boolean, setRunning: (Boolean) -> Unit) {
    if (running) return
    setRunning(true)
    try {
        // imageUrl receives the local file path from the payload, not the uploaded url.
        getShareService().share(SharePlatform.WECHAT_WORK, ShareContent(type = ShareType.IMAGE, title = payload.title, summary = payload.summary, imageUrl = payload.imageLocalPath))
    } finally {
        setRunning(false)
    }
}

internal suspend fun onDownloadImage(payload: ExportSharePayload, running: Boolean, setRunning: (Boolean) -> Unit) {
    if (running) return
    setRunning(true)
    // Unlike the two share helpers, this function clears the flag inside the save callbacks, not
    // in a finally block. The flag stays set until one of those callbacks runs.
    Uni.saveImageToPhotosAlbum(payload.imageLocalPath, success = {
        setRunning(false)
        Uni.showSuccessToast("已保存到相册")
    }, fail = {
        setRunning(false)
        Uni.showFailToast("保存失败")
    })
}

@Composable
private fun ExportLine(name: String, value: String) {
    // The label takes all spare width through weight(1f). The value keeps its natural width at the
    // right end.
    Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).padding(15.dp, 10.dp)) {
        Text(text = name, fontSize = 14.sp, color = colorResource(id = R.color.color_999999), modifier = Modifier.weight(1f))
        Text(text = value, fontSize = 14.sp)
    }
}

@Composable
private fun ExportFinance(title: String, section: ExportFinanceSection, type: FinanceRenderType) {
    // For example, a cost section with money 1200 shows "成本：1200.00元".
    Text(text = "$title：%.2f元".format(section.money), fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(15.dp, 12.dp))
    section.items.forEach { item ->
        // Costs are paid by someone, sales received by someone; profit rows carry neither.
        val person = when (type) {
            FinanceRenderType.Cost -> item.payer
            FinanceRenderType.Sale -> item.payee
            FinanceRenderType.Profit -> ""
        }
        ExportLine(listOf(item.name, person, item.date).filter { it.isNotBlank() }.joinToString(" "), "%.2f".format(item.money))
    }
}

private fun readExportBill(params: Map<String, Any?>): ExportBillData {
    // A missing key or a null value both read as "".
    fun text(key: String) = params[key]?.toString().orEmpty()
    return ExportBillData(
        billId = text("billId").toDoubleOrNull()?.toLong() ?: 0L,
        bookId = text("bookId").toDoubleOrNull()?.toLong() ?: 0L,
        pinpai = text("pinpai"), chexing = text("chexing"), firstImg = text("firstImg"), vin = text("vin"),
        firstLicenceDate = text("firstLicenceDate"), departureDate = text("departureDate"), motorGearbox = text("motorGearbox"),
        transferTimes = text("transferTimes"), annualInspection = text("annualInspection"),
        compulsoryInsurance = text("compulsoryInsurance"), commercialInsurance = text("commercialInsurance"),
        vehicleMileage = text("vehicleMileage"), licenseAttribution = text("licenseAttribution"), carLocation = text("carLocation"),
        useProperty = text("useProperty"), carColor = text("carColor"), keysCount = text("keysCount"),
        cost = readFinanceSection(params["cost"]), sale = readFinanceSection(params["sale"]), profit = readFinanceSection(params["profit"])
    )
}

private fun readFinanceSection(value: Any?): ExportFinanceSection {
    // A missing value or one that is not a Map yields a default ExportFinanceSection.
    val section = value as? Map<*, *> ?: return ExportFinanceSection()
    return ExportFinanceSection(
        money = section["money"]?.toString()?.toDoubleOrNull() ?: 0.0,
        items = (section["items"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map {
            ExportFinanceItem(
                name = it["name"]?.toString().orEmpty(),
                money = it["money"]?.toString()?.toDoubleOrNull() ?: 0.0,
                payer = it["payer"]?.toString().orEmpty(),
                payee = it["payee"]?.toString().orEmpty(),
                date = it["date"]?.toString().orEmpty()
            )
        }
    )
}

/*
 * Shows a photo passed in through route params with the VIN recognised from it, lets the user
 * correct that VIN on an overlay keyboard, and passes the gathered data on. toRouteState parses
 * the params once into routeState; the info and location parts are then copied into their own
 * states, which the keyboard edits. Confirming calls submit. submit checks the VIN, builds the
 * recognizeData map and queries the car model on a coroutine. finishAction then either navigates
 * or fires an event and goes back, depending on the route's action. Every piece of mutable state
 * lives in the screen and is handed to these functions as MutableState.
 */
package cn.valrorio.discover.pages.discover.vin_license

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Vin
import cn.valrorio.common.components.VinController
import cn.valrorio.common.constants.LicenseLocationData
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Prefix for error messages logged by submit.
 */
private const val TAG = "[VinLicense]"
/**
 * A blank status in the params falls back to this value. Only this status lets toRouteState
 * replace the location with one derived from the plate.
 */
private const val STATUS_SUCCESS = "success"
private const val CAR_DETAILS_ROUTE = "pages/discover/car_details/car_details"
private const val CAR_MAINTAIN_ROUTE = "pages/discover/car_maintain/car_maintain/car_maintain"
private const val CREATE_CAR_ROUTE = "pages/book/car/create/create"

private val logger = Logger("VinLicense")

/**
 * 车架号识别确认页。
 */
@Composable
fun DiscoverVinLicensePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // DiscoverVinLicenseVinLicensePage and VinLicensePage both delegate here with the same
    // arguments, so all three entry points render the same screen.
    VinLicenseScreen(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun DiscoverVinLicenseVinLicensePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverVinLicensePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun VinLicensePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverVinLicensePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Owns every piece of page state and wires the nav-bar buttons and the keyboard callbacks to
 * submit.
 */
@Composable
private fun VinLicenseScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // The scope is tied to this composition and is cancelled when the page leaves. submit's
    // finally block checks isActive for that reason.
    val scope = rememberCoroutineScope()
    val keyboardController = remember { VinController() }
    val routeState = remember { mutableStateOf(VinLicenseRouteState()) }
    val infoState = remember { mutableStateOf(VinLicenseInfoUi()) }
    val locationState = remember { mutableStateOf(VinLicenseLocationUi()) }
    // Number of quarter turns applied to the photo, always kept in 0..3.
    val rotateIndex = remember { mutableIntStateOf(0) }
    val showVinKeyboard = remember { mutableStateOf(false) }

    // Recomputed only when the VIN text changes. The "确定" click lambda uses the value from the
    // latest composition.
    val vinValid = remember(infoState.value.vin) {
        verifyVinCode(infoState.value.vin)
    }

    // Keyed on params, so a new params map re-parses everything. That resets rotation, reopens the
    // keyboard and discards edits made to infoState and locationState.
    LaunchedEffect(params) {
        // With no params at all, the fail toast is shown and the page waits 300 ms before calling
        // onBack, without parsing anything.
        if (params.isEmpty()) {
            Uni.showFailToast("参数错误")
            delay(300L)
            onBack()
            return@LaunchedEffect
        }

        // The info and location are copied out of routeState, so edits to them never change
        // routeState. routeState keeps img, event and action for submit and finishAction.
        routeState.value = toRouteState(params)
        infoState.value = routeState.value.info
        locationState.value = routeState.value.location
        rotateIndex.intValue = 0
        showVinKeyboard.value = true
        systemService.reportBehaviorLog("查看", "车架号识别")
    }

    val pageBg = colorResource(id = R.color.color_FFFFFF)
    val imageBg = colorResource(id = R.color.color_static_000000)
    val textPrimary = colorResource(id = R.color.color_333333)
    val textHint = colorResource(id = R.color.color_8B8B8B)
    val lineColor = colorResource(id = R.color.color_DCDCDC)
    val successColor = colorResource(id = R.color.color_00C400)
    val errorColor = colorResource(id = R.color.color_C40000)

    // The Vin keyboard is the Box's last child, so it draws above the whole Column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            NavBar(
                title = "确认车架号信息",
                onBackClick = onBack,
                rightButton = {
                    Row(
                        modifier = Modifier.padding(end = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "旋转照片",
                            modifier = Modifier
                                .clickable {
                                    // Cycles 0→1→2→3→0, and the image rotates by index × 90°, for
                                    // example index 3 gives 270°. Only the drawing is rotated; the
                                    // img string sent on in recognizeData is unchanged.
                                    rotateIndex.intValue = (rotateIndex.intValue + 1) % 4
                                }
                                .padding(end = 6.dp),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = textPrimary,
                        )
                        Text(
                            text = "确定",
                            modifier = Modifier
                                .clickable {
                                    // Passes the current info and location snapshots along with
                                    // the states themselves. submit reads routeState and infoState
                                    // again inside its coroutine.
                                    submit(
                                        vinValid = vinValid,
                                        info = infoState.value,
                                        location = locationState.value,
                                        routeState = routeState,
                                        onNavigate = onNavigate,
                                        onBack = onBack,
                                        scope = scope,
                                        showVinKeyboard = showVinKeyboard,
                                        infoState = infoState,
                                    )
                                },
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = textPrimary,
                        )
                    }
                },
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(pageBg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Fixed 4:3 black frame. When img is blank it stays empty and no image request is
                // made.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(4f / 3f)
                        .background(imageBg),
                    contentAlignment = Alignment.Center,
                ) {
                    if (routeState.value.img.isNotBlank()) {
                        AsyncImage(
                            model = routeState.value.img,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer(rotationZ = rotateIndex.intValue * 90f),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }

                // Tapping anywhere in the VIN row reopens the keyboard.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(pageBg)
                        .clickable { showVinKeyboard.value = true },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(62.dp)
                            .padding(start = 12.5.dp, end = 12.5.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "车架号",
                                modifier = Modifier.width(60.dp),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                color = textPrimary,
                            )
                            // A blank VIN shows the placeholder in the hint colour.
                            Text(
                                text = infoState.value.vin.ifBlank { "输入车架号" },
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(start = 10.dp),
                                fontSize = 16.sp,
                                color = if (infoState.value.vin.isBlank()) textHint else textPrimary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }

                        Row(
                            modifier = Modifier.padding(start = 10.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A blank or partial VIN fails verifyVinCode, so the fail icon and red
                            // text show until all 17 valid characters are present.
                            Image(
                                painter = painterResource(
                                    id = if (vinValid) R.drawable.success else R.drawable.fail_icon,
                                ),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                            )
                            Text(
                                text = if (vinValid) "校验通过！" else "请仔细核对！",
                                modifier = Modifier.padding(start = 4.dp),
                                fontSize = 12.sp,
                                color = if (vinValid) successColor else errorColor,
                            )
                        }
                    }

                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = lineColor,
                    )
                }

                Spacer(modifier = Modifier.weight(1f))
            }
        }

        // Each keystroke goes through normalizeVin, so the stored VIN never holds whitespace or
        // lowercase letters.
        Vin(
            controller = keyboardController,
            visible = showVinKeyboard.value,
            value = infoState.value.vin,
            confirmText = "确定",
            onVisibleChange = { showVinKeyboard.value = it },
            onChange = { text ->
                infoState.value = infoState.value.copy(vin = normalizeVin(text))
            },
            onResult = { result ->
                if (result.type == 0) {
                    // A result of type 0 leaves this page for the maintenance route with empty
                    // params, ignoring the entered VIN.
                    onNavigate(CAR_MAINTAIN_ROUTE, emptyMap())
                } else {
                    // The result VIN is normalised before it is stored; for example, " lsv ab "
                    // becomes "LSVAB".
                    infoState.value = infoState.value.copy(vin = normalizeVin(result.vin))
                    // submit receives vinValid re-checked against the VIN just written to
                    // infoState, not the value captured at the last composition.
                    submit(
                        vinValid = verifyVinCode(infoState.value.vin),
                        info = infoState.value,
                        location = locationState.value,
                        routeState = routeState,
                        onNavigate = onNavigate,
                        onBack = onBack,
                        scope = scope,
                        showVinKeyboard = showVinKeyboard,
                        infoState = infoState,
                    )
                }
            },
        )
    }
}

/**
 * An invalid VIN stops here: a toast is shown and the keyboard reopens, with no query and no
 * navigation. Otherwise recognizeData is built synchronously from the info snapshot, and the
 * coroutine then queries with the live infoState and routeState.
 */
private fun submit(
    vinValid: Boolean,
    info: VinLicenseInfoUi,
    location: VinLicenseLocationUi,
    routeState: MutableState<VinLicenseRouteState>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onBack: () -> Unit,
    scope: CoroutineScope,
    showVinKeyboard: MutableState<Boolean>,
    infoState: MutableState<VinLicenseInfoUi>,
) {
    if (!vinValid) {
        Uni.showFailToast("车架号错误，请仔细核对")
        showVinKeyboard.value = true
        return
    }

    // Built before launching, with an empty carSystem placeholder. The query can only replace that
    // one entry.
    val recognizeData = buildRecognizeData(
        info = info,
        location = location,
        img = routeState.value.img,
    )

    // Loading is shown on the scope's context. Both the try and catch paths hide it, so it is
    // hidden whether the query returns or throws.
    scope.launch {
        Uni.showLoading("查询车型...")
        try {
            // The query runs on the IO dispatcher. Execution then resumes on the scope's context,
            // where recognizeData is updated and navigation happens.
            val res = withContext(Dispatchers.IO) {
                queryVin(info = infoState, routeState = routeState)
            }
            // carSystem is filled only when the response code is 200 and asMap gives a non-null
            // data map. Otherwise the empty placeholder from buildRecognizeData stays.
            if (res.responseCode() == 200) {
                val data = res["data"].asMap()
                if (data != null) {
                    recognizeData["carSystem"] = parseCarSystemData(data)
                }
            }
            Uni.hideLoading()
        } catch (error: Exception) {
            Uni.hideLoading()
            // Cancellation is also an Exception, so a cancelled query is logged here too.
            // Afterwards isActive is false and finishAction is skipped.
            logger.error("$TAG vin query failed", error.message)
        } finally {
            // finishAction runs in finally, so navigation or back happens once the query ends,
            // whether it succeeded, returned a non-200 code or threw, unless the page's scope was
            // cancelled; on failure recognizeData keeps the empty carSystem map.
            if (isActive) {
                finishAction(
                    onNavigate = onNavigate,
                    routeState = routeState,
                    onBack = onBack,
                    recognizeData = recognizeData,
                )
            }
        }
    }
}

/**
 * Picks where recognizeData goes, based on the route's action. "车型OCR2" opens car details, "快速上车"
 * opens car creation, and "记账OCR", "车型OCR" and every other action take the same event-then-back
 * path.
 */
private fun finishAction(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    routeState: MutableState<VinLicenseRouteState>,
    onBack: () -> Unit,
    recognizeData: MutableMap<String, Any?>,
) {
    when (routeState.value.action) {
        "车型OCR2" -> {
            // Pulls the VIN out of the nested info map that buildRecognizeData created, so the
            // details page gets it both on its own and inside recognizeData.
            val info = recognizeData["info"].asMap() ?: emptyMap()
            onNavigate(
                CAR_DETAILS_ROUTE,
                mapOf(
                    "car" to recognizeData["carSystem"],
                    "vin" to info["vin"].asString(),
                    "recognizeData" to recognizeData,
                    "title" to "car",
                ),
            )
        }

        "快速上车" -> {
            onNavigate(
                CREATE_CAR_ROUTE,
                mapOf(
                    "recognizeData" to recognizeData,
                    "title" to "录入车辆",
                ),
            )
        }

        "记账OCR", "车型OCR" -> {
            // The event name comes from the route params. When it is blank, nothing is fired and
            // the page just goes back, so the data is not passed on.
            if (routeState.value.event.isNotBlank()) {
                EventUtil.fireSticky(routeState.value.event, recognizeData)
            }
            onBack()
        }

        else -> {
            if (routeState.value.event.isNotBlank()) {
                EventUtil.fireSticky(routeState.value.event, recognizeData)
            }
            onBack()
        }
    }
}

/**
 * Accepts params either wrapped under "data" or flat; for example, {"data": {"img": …}} and
 * {"img": …} are parsed the same way. Each field is read with asString, and a missing info map
 * gives a parsedInfo built from asString of absent keys.
 */
private fun toRouteState(params: Map<String, Any?>): VinLicenseRouteState {
    val payload = params["data"].asMap() ?: params
    val info = payload["info"].asMap().orEmpty()
    // A blank status counts as success, which turns on plate-based location below.
    val status = payload["status"].asString().ifBlank { STATUS_SUCCESS }
    val parsedInfo = VinLicenseInfoUi(
        plateNumber = info["plateNumber"].asString(),
        vehicleType = info["vehicleType"].asString(),
        owner = info["owner"].asString(),
        useCharacter = info["useCharacter"].asString(),
        address = info["address"].asString(),
        model = info["model"].asString(),
        vin = normalizeVin(info["vin"].asString()),
        engineNumber = info["engineNumber"].asString(),
        registerDate = normalizeDateText(info["registerDate"].asString()),
        issueDate = info["issueDate"].asString(),
    )

    // A missing location map gives a default VinLicenseLocationUi.
    val location = payload["location"].asMap()?.let {
        VinLicenseLocationUi(
            province = it["province"].asString(),
            city = it["city"].asString(),
        )
    } ?: VinLicenseLocationUi()
    // img has its "?x-oss-process" suffix removed. When status is not success, the location from
    // the params is kept as given.
    return VinLicenseRouteState(
        status = status,
        img = payload["img"].asString().stripOssProcess(),
        event = payload["event"].asString(),
        action = payload["action"].asString(),
        info = parsedInfo,
        location = if (status == STATUS_SUCCESS) {
            processLocationByPlate(parsedInfo, location)
        } else {
            location
        },
    )
}

/**
 * The result is mutable so submit can later replace "carSystem". type is "drivingLicense" when a
 * plate number is present and "vin" otherwise. registerDate and img go through the same
 * normalisers again, which leaves already-normalised values unchanged.
 */
private fun buildRecognizeData(
    info: VinLicenseInfoUi,
    location: VinLicenseLocationUi,
    img: String,
): MutableMap<String, Any?> = mutableMapOf(
    "type" to if (info.plateNumber.isNotBlank()) "drivingLicense" else "vin",
    "info" to mapOf(
        "plateNumber" to info.plateNumber,
        "vehicleType" to info.vehicleType,
        "owner" to info.owner,
        "useCharacter" to info.useCharacter,
        "address" to info.address,
        "model" to info.model,
        "vin" to info.vin,
        "engineNumber" to info.engineNumber,
        "registerDate" to normalizeDateText(info.registerDate),
        "issueDate" to info.issueDate,
    ),
    "img" to img.stripOssProcess(),
    "location" to mapOf(
        "province" to location.province,
        "city" to location.city,
    ),
    "carSystem" to emptyCarSystem(),
)

/**
 * Has the same twelve keys as parseCarSystemData, so consumers see the same keys whether or not
 * the query filled them.
 */
private fun emptyCarSystem(): Map<String, String> = mapOf(
    "carSystem" to "",
    "carBrandId" to "",
    "carSeriesId" to "",
    "carId" to "",
    "carMotor" to "",
    "carGearbox" to "",
    "bsx" to "",
    "zhidaojia" to "",
    "huanbaobiaozhun" to "",
    "qudongfangshi" to "",
    "huandian" to "",
    "zuowei" to "",
)

/**
 * Copies only these twelve keys from the response data, each read with asString; any other fields
 * in data are dropped.
 */
private fun parseCarSystemData(data: Map<String, Any?>): Map<String, String> = mapOf(
    "carSystem" to data["carSystem"].asString(),
    "carBrandId" to data["carBrandId"].asString(),
    "carSeriesId" to data["carSeriesId"].asString(),
    "carId" to data["carId"].asString(),
    "carMotor" to data["carMotor"].asString(),
    "carGearbox" to data["carGearbox"].asString(),
    "bsx" to data["bsx"].asString(),
    "zhidaojia" to data["zhidaojia"].asString(),
    "huanbaobiaozhun" to data["huanbaobiaozhun"].asString(),
    "qudongfangshi" to data["qudongfangshi"].asString(),
    "huandian" to data["huandian"].asString(),
    "zuowei" to data["zuowei"].asString(),
)

/**
 * Derives the province and city from the plate prefix, using LicenseLocationData. When the plate
 * is too short or its prefix is not in the table, the given location is returned unchanged.
 */
private fun processLocationByPlate(
    info: VinLicenseInfoUi,
    current: VinLicenseLocationUi,
): VinLicenseLocationUi {
    // Covers blank and one-character plates, which have no two-character prefix.
    if (info.plateNumber.length < 2) {
        return current
    }

    // The uppercase step lets a lowercase letter match the table; for example, "粤b12345" becomes
    // "粤B".
    val plate = info.plateNumber.take(2).uppercase()
    // The first table entry whose licencePlate equals the prefix wins. The province always comes
    // from this entry.
    val location = LicenseLocationData.items.firstOrNull { it.licencePlate == plate }
        ?: return current
    var city = location.city

    // 这些车牌前缀覆盖多个城市，需按地址匹配具体城市
    val specialPlates = setOf("粤Z", "新B", "新N", "新Q", "琼C", "琼D")
    val specialCities = listOf(
        "香港", "澳门", "昌吉", "五家渠", "阿克苏", "阿拉尔", "喀什", "图木舒克",
        "琼海", "文昌", "万宁", "定安", "屯昌", "澄迈", "临高", "五指山",
        "东方", "白沙", "昌江", "乐东", "陵水", "保亭", "琼中",
    )

    // For these prefixes, the first entry of specialCities, in list order, that appears anywhere
    // in the address replaces the table city. For example, "琼C" with an address containing "文昌"
    // gives the city "文昌". A blank address, or no listed city found, keeps the table city.
    if (specialPlates.contains(plate) && info.address.isNotBlank()) {
        city = specialCities.firstOrNull { info.address.contains(it) } ?: city
    }

    // The table value "巴音郭愣" is replaced with "巴音郭楞" whenever it is the chosen city.
    if (city == "巴音郭愣") {
        city = "巴音郭楞"
    }

    return VinLicenseLocationUi(
        province = location.province,
        city = city,
    )
}

/**
 * Exactly 17 characters, each a digit or an uppercase letter other than I, O or Q. Lowercase input
 * fails, which is why every stored VIN passes through normalizeVin first. No check digit is
 * tested; for example, "LSVAB1234C5678901" passes.
 */
private fun verifyVinCode(vin: String): Boolean = vin.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$"))

/**
 * Removes all whitespace, including whitespace inside the text, then uppercases.
 */
private fun normalizeVin(value: String): String = value
    .replace(Regex("\\s+"), "")
    .uppercase()

/**
 * Only two forms are kept: "20190305" becomes "2019-03-05", and "2019-03-05" is returned as is.
 * Any other text, such as "2019/03/05" or "2019-3-5", becomes "". The digits are not checked as
 * real month or day values.
 */
private fun normalizeDateText(value: String): String {
    val text = value.trim()
    if (text.isBlank()) {
        return ""
    }
    if (text.matches(Regex("^\\d{8}$"))) {
        return "${text.substring(0, 4)}-${text.substring(4, 6)}-${text.substring(6, 8)}"
    }
    if (text.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) {
        return text
    }
    return ""
}

/**
 * Keeps the text before the first "?x-oss-process"; for example,
 * "pic.jpg?x-oss-process=image/resize" becomes "pic.jpg". Text without the marker, including "",
 * is returned whole, because split always yields at least one element.
 */
private fun String.stripOssProcess(): String = split("?x-oss-process").firstOrNull().orEmpty()

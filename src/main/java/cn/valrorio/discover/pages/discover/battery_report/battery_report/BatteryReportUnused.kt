/*
 * Runs the battery-report VIN query flow. startQueryAction hands its state holders to startQuery,
 * which checks them in a fixed order: a running query, the agreement, the VIN length, then VIN
 * confirmation. After that, checkDuplicateBeforeQuery launches a coroutine that calls
 * checkVinOrder and opens the result page. Every value is passed as a Compose MutableState or
 * primitive state holder and changed only through small getter and setter helpers, so a write here
 * is seen by whatever composable owns the holder. The other internal helpers flip or set those
 * same holders for rotation, input locking and the agreement checkbox.
 */
package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Logger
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
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import cn.valrorio.common.components.VinResult
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.rotate
import coil.compose.AsyncImage
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.services.getCarService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.delay
import cn.valrorio.common.services.shopService
import cn.valrorio.core.services.configService
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Log lines from this flow carry this tag and an extra "[BatteryReport]" prefix in the message.
 */
private val logger = Logger("DiscoverBatteryReport")
private val BatteryRed = Color(0xFFC40000)
private val BatteryOrange = Color(0xFFF68B00)
/**
 * The colors are ARGB. This one has alpha 0x80, so it is a half-transparent black for overlays,
 * while the other four use alpha FF and are fully opaque.
 */
private val OverlayBlack = Color(0x80000000)
private val BatteryWhite = Color(0xFFFFFFFF)
private val BatteryGreen = Color(0xFF279F45)

/**
 * 查询前做重复检测。
 */
private fun checkDuplicateBeforeQuery(
    scope: CoroutineScope,
    vin: MutableState<String>,
    pkg: MutableState<DiscoverBatteryPkg>,
    params: MutableState<Map<String, Any?>>,
    navigate: (String, Map<String, Any?>?) -> Unit,
    drivingLicense: MutableState<String>,
    rotation: MutableFloatState,
    vinConfirmed: MutableState<Boolean>,
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>,
    querying: MutableState<Boolean>,
    payItems: MutableState<List<BatteryPayItem>>,
    amount: MutableState<Double>,
    order: MutableState<DiscoverBatteryOrder?>,
    submitted: MutableState<Boolean>,
    contact: MutableState<String>,
    note: MutableState<String>
) {
    // launch returns at once, so startQuery and the modal callback finish before the request does.
    // Toasts and navigation happen later, inside this coroutine.
    scope.launch {
        val vinValue = normalizeVin(vin.value)
        // The VIN is checked again here, after normalizing, because this runs both straight from
        // startQuery and later from the modal's cancel callback. Any value that is blank or not
        // exactly 17 characters stops before the loading indicator is shown.
        if (vinValue.isBlank() || vinValue.length != 17) {
            // This toast text matches the one in startQuery, so a bad VIN gives the same message
            // whichever path reached it.
            Uni.showToast("请重新使用正确的行驶证照片且勿遮挡")
            return@launch
        }
        // Shown only after the VIN passes. The finally block below depends on that order.
        Uni.showLoading("查询中...")
        try {
            // The package is read once before the request, so the bookId sent to checkVinOrder and
            // the one passed to the result page are the same even if pkg changes meanwhile.
            val book = pkg.value
            val response = checkVinOrder(vinValue, book.bookId)
            // Status 0 is the only success case. Any other status shows the server message. The
            // vinSearchId passed on is null when the response carries no data.
            if (response.status == 0) {
                // Navigation is wrapped in pushIfEnabled along with the page state holders, so the
                // route opens only if that helper runs the block.
                pushIfEnabled(rotation, vinConfirmed, vinInputEnabled, licenseInputEnabled, querying, payItems, amount, order, submitted, contact, note) {
                    navigate(
                        "pages/discover/battery_report/result/result",
                        mapOf("vinSearchId" to response.data?.vinSearchId, "bookId" to book.bookId)
                    )
                }
            } else {
                // Falls back to a generic server-error text when the message is blank.
                Uni.showToast(response.msg.ifBlank { "服务器错误" })
            }
        } catch (e: Exception) {
            // Only the exception message is logged, not its stack trace. Every kind of exception
            // gets the same network toast.
            logger.error("[BatteryReport] checkDuplicateBeforeQuery error", e.message)
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // Loading is hidden in every path that showed it: success, a non-zero status and an
            // exception. The early return above happens before showLoading, so it needs no hide.
            Uni.hideLoading()
        }
    }
}

/**
 * 校验协议、车架号后发起重复检测。
 */
private fun startQuery(
    querying: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    scope: CoroutineScope,
    agreeShakeDuration: MutableIntState,
    agreeShakeX: MutableFloatState,
    vinShakeDuration: MutableIntState,
    vinShakeX: MutableFloatState,
    vin: MutableState<String>,
    vinConfirmed: MutableState<Boolean>,
    pkg: MutableState<DiscoverBatteryPkg>,
    params: MutableState<Map<String, Any?>>,
    navigate: (String, Map<String, Any?>?) -> Unit,
    drivingLicense: MutableState<String>,
    rotation: MutableFloatState,
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>,
    payItems: MutableState<List<BatteryPayItem>>,
    amount: MutableState<Double>,
    order: MutableState<DiscoverBatteryOrder?>,
    submitted: MutableState<Boolean>,
    contact: MutableState<String>,
    note: MutableState<String>
) {
    // Repeat taps are ignored while a query is already running.
    if (isQuerying(querying)) return

    // Both the agreement and the VIN field shake, so attention goes to the checkbox before
    // anything else is validated.
    if (!isAgreementChecked(agreed)) {
        runAgreeShake(scope, agreeShakeDuration, agreeShakeX)
        runVinShake(scope, vinShakeDuration, vinShakeX)
        // The return after this toast stops the VIN check. When the agreement is missing and the
        // VIN is also bad, only this agreement message is shown.
        Uni.showToast("请阅读并同意服务协议")
        return
    }

    // This checks the value vinValue returns, without normalizeVin. A 16-character or blank value
    // stops here and never opens the modal.
    if (vinValue(vin).isBlank() || vinValue(vin).length != 17) {
        Uni.showToast("请重新使用正确的行驶证照片且勿遮挡")
        return
    }

    if (!isVinConfirmed(vinConfirmed)) {
        // The VIN is well-formed but not confirmed. "核对" (confirm) only shakes the VIN field so it
        // can be rechecked. "不核对继续查" (cancel) runs the duplicate check anyway.
        Uni.showModal(
            title = "提示",
            content = "温馨提示：车架号填写错误啦！请核对后再查！",
            showCancel = true,
            cancelText = "不核对继续查",
            confirmText = "核对",
            success = { result ->
                if (result.confirm) {
                    // Confirm leads to no query. The user has to tap the query action again after
                    // fixing the VIN.
                    runVinShake(scope, vinShakeDuration, vinShakeX)
                } else {
                    // The cancel path runs the duplicate check while vinConfirmed is still false.
                    // Format is checked again inside it after normalizing.
                    checkDuplicateBeforeQuery(
                        scope = scope,
                        vin = vin,
                        pkg = pkg,
                        params = params,
                        navigate = navigate,
                        drivingLicense = drivingLicense,
                        rotation = rotation,
                        vinConfirmed = vinConfirmed,
                        vinInputEnabled = vinInputEnabled,
                        licenseInputEnabled = licenseInputEnabled,
                        querying = querying,
                        payItems = payItems,
                        amount = amount,
                        order = order,
                        submitted = submitted,
                        contact = contact,
                        note = note
                    )
                }
            }
        )
        // showModal reports the choice through a callback. Without this return, the duplicate
        // check below would also run right away, before the user answers, and could run twice.
        return
    }

    // Reached only when no query is running, the agreement is checked, the VIN has 17 characters
    // and it is confirmed.
    checkDuplicateBeforeQuery(
        scope = scope,
        vin = vin,
        pkg = pkg,
        params = params,
        navigate = navigate,
        drivingLicense = drivingLicense,
        rotation = rotation,
        vinConfirmed = vinConfirmed,
        vinInputEnabled = vinInputEnabled,
        licenseInputEnabled = licenseInputEnabled,
        querying = querying,
        payItems = payItems,
        amount = amount,
        order = order,
        submitted = submitted,
        contact = contact,
        note = note
    )
}

/**
 * Reads through rotationAngle and writes through setRotationAngle. An angle that starts at 0 stays
 * within 0, 90, 180 and 270, e.g. 180 becomes 270, then 0.
 */
internal fun rotateRotationAngle(rotation: MutableFloatState) {
    // The angle steps by 90° and wraps, e.g. 270 + 90 = 360, and 360 % 360 = 0.
    setRotationAngle(rotation, (rotationAngle(rotation) + 90f) % 360f)
}

/**
 * Unlocks both inputs, the counterpart to the lock that onVinRecognized applies. The VIN flag is
 * set before the license flag.
 */
internal fun enableVinAndLicenseInput(
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>
) {
    setVinInputEnabled(vinInputEnabled, true)
    setLicenseInputEnabled(licenseInputEnabled, true)
}

/**
 * Writes the negation of the current value, so two calls in a row restore the starting state.
 */
internal fun toggleAgreement(agreed: MutableState<Boolean>) {
    setAgreementChecked(agreed, !isAgreementChecked(agreed))
}

/**
 * The entry point other code can call. It does no checks of its own, and every guard lives in
 * startQuery.
 */
internal fun startQueryAction(
    querying: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    scope: CoroutineScope,
    agreeShakeDuration: MutableIntState,
    agreeShakeX: MutableFloatState,
    vinShakeDuration: MutableIntState,
    vinShakeX: MutableFloatState,
    vin: MutableState<String>,
    vinConfirmed: MutableState<Boolean>,
    pkg: MutableState<DiscoverBatteryPkg>,
    params: MutableState<Map<String, Any?>>,
    navigate: (String, Map<String, Any?>?) -> Unit,
    drivingLicense: MutableState<String>,
    rotation: MutableFloatState,
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>,
    payItems: MutableState<List<BatteryPayItem>>,
    amount: MutableState<Double>,
    order: MutableState<DiscoverBatteryOrder?>,
    submitted: MutableState<Boolean>,
    contact: MutableState<String>,
    note: MutableState<String>
) {
    // Arguments are passed by position in startQuery's parameter order. Several neighbors share a
    // type, e.g. vinInputEnabled and licenseInputEnabled are both MutableState<Boolean>, so
    // reordering either list would swap them without any compile error.
    startQuery(
        querying, agreed, scope, agreeShakeDuration, agreeShakeX, vinShakeDuration, vinShakeX,
        vin, vinConfirmed, pkg, params, navigate, drivingLicense, rotation,
        vinInputEnabled, licenseInputEnabled, payItems, amount, order, submitted, contact, note
    )
}

/**
 * Gives both inputs the same value in one call, whether enabled is true or false, unlike
 * enableVinAndLicenseInput, which can only unlock.
 */
internal fun setInputEnabled(
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>,
    enabled: Boolean
) {
    setVinInputEnabled(vinInputEnabled, enabled)
    setLicenseInputEnabled(licenseInputEnabled, enabled)
}

internal fun onVinRecognized(
    vin: MutableState<String>,
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>,
    result: VinResult
) {
    // The VIN is stored already normalized. The unnormalized check in startQuery then sees the
    // same form that checkDuplicateBeforeQuery later sends.
    setVinValue(vin, normalizeVin(result.vin))
    // A recognized VIN locks both inputs. enableVinAndLicenseInput or setInputEnabled unlocks
    // them.
    setVinInputEnabled(vinInputEnabled, false)
    // Both flags end up false no matter their earlier values, so calling this again with a new
    // result leaves the inputs locked.
    setLicenseInputEnabled(licenseInputEnabled, false)
}

/*
 * A Compose screen that collects driving-licence data before a maintenance-record query starts.
 * uploadLicense gets an image URI and then a recognition result, both on Dispatchers.IO, and
 * writes the result into the screen's remembered fields. startQuery runs its checks over those
 * same fields in a fixed order and calls checkDuplicateBeforeQuery only once they pass.
 * onUploadClick checks the maintenance configuration first and then offers camera or album.
 * Recognition must run before a query, because it fills both vin and licenseVin, and startQuery
 * compares those two values.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Logger
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.Vin
import cn.valrorio.common.components.VinResult
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.core.services.configService
import cn.valrorio.discover.R
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.ScrollState
import cn.valrorio.common.utils.Uni
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavController
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.width
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.services.carService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Only the catch block in uploadLicense writes to this logger.
 */
private val logger = Logger("CarMaintainRecord")
private val MaintainRecordRed = Color(0xFFC40000)
private val MaintainRecordOrange = Color(0xFFF68B00)

@Composable
fun CarMaintainRecordScreen(navController: NavController) {

    // Starts as true. When it is false, startQuery stops and shows a dialog instead of continuing
    // through its checks.
    var vinMatch by remember { mutableStateOf(true) }

    // startQuery refuses to run while this is false and counts the refusal in retryCount.
    var consent by loginServiceState.value.consent

    // A non-blank value means a licence has already been loaded. uploadLicense and onUploadClick
    // both return early in that case, so a second upload cannot start while one is held.
    var drivingLicense by remember { mutableStateOf("") }
    var vin by remember { mutableStateOf("") }
    // The VIN exactly as recognition returned it, kept separate from vin, which the user can edit.
    // startQuery compares the two when this one is 17 characters long.
    var licenseVin by remember { mutableStateOf("") }
    var licensePlate by remember { mutableStateOf("") }
    var carOwner by remember { mutableStateOf("") }
    // Cleared on every recognition, because recognition does not supply it. startQuery rejects a
    // blank value, so the user must type it in.
    var carOwnerId by remember { mutableStateOf("") }
    var licenseInfo by remember { mutableStateOf("") }
    // Counts how many times the user pressed the "取消" button in the VIN-mismatch dialog.
    var confirmCount by remember { mutableIntStateOf(0) }

    // Saved with rememberSaveable, so the count survives recreation. It goes up once for each
    // query refused for missing consent.
    var retryCount by rememberSaveable { mutableIntStateOf(0) }

    val scope = rememberCoroutineScope()

    // The checks run in this order: consent, VIN length, similarity to licenseVin, vinMatch,
    // plate, owner, ID. The first check that fails shows its message and returns.
    fun startQuery() {
        if (!consent) {
            retryCount += 1
            Uni.showFailToast("请阅读并同意服务协议")
            return
        }
        // The VIN must be exactly 17 characters. For example, a 16-character VIN stops the query
        // here.
        if (vin.length != 17) {
            Uni.showModal(title = "温馨提示", content = "车架号识别错误：请手动修改下车架号啦，或重新上传更清晰或不反光的行驶证照片", showCancel = false, confirmText = "确定")
            return
        }
        // A licenseVin of any other length, including blank, skips the similarity check entirely.
        if (licenseVin.length == 17) {
            val rate = sameCharRate(vin, licenseVin)
            if (rate < minVinSameRate()) {
                Uni.showModal(title = "温馨提示", content = "请不要马赛克或遮挡照片哦，请重新上传清晰、完整、正确的行驶证照片", showCancel = false, confirmText = "确定")
                return
            }
        }
        // This return happens before the user answers. When the user presses "继续", the callback
        // calls checkDuplicateBeforeQuery directly, and the plate, owner and ID checks below are
        // not run on that path.
        if (vinMatch.not()) {
            // The cancel button ("继续") goes on with the query, the confirm button ("取消") stops it
            Uni.showModal(title = "注意", content = "车架号好像识别错了！建议核对下哦！", cancelText = "继续", confirmText = "取消", showCancel = true, success = { result ->
                if (result.confirm) {
                    confirmCount += 1
                } else if (result.cancel) {
                    checkDuplicateBeforeQuery()
                }
            })
            return
        }
        // Plates shorter than 6 characters are rejected. For example, a 5-character plate stops
        // here.
        if (licensePlate.length < 6) {
            Uni.showModal(title = "温馨提示", content = "请不要马赛克或遮挡照片哦，请重新上传清晰、完整、正确的行驶证照片", showCancel = false, confirmText = "确定")
            return
        }
        // An owner name shorter than 2 characters is rejected.
        if (carOwner.length < 2) {
            Uni.showModal(title = "温馨提示", content = "请不要马赛克或遮挡照片哦，请重新上传清晰、完整、正确的行驶证照片", showCancel = false, confirmText = "确定")
            return
        }
        if (carOwnerId.isBlank()) {
            Uni.showModal(title = "温馨提示", content = "请填写车主身份证号/证件号", showCancel = false, confirmText = "确定")
            return
        }
        checkDuplicateBeforeQuery()
    }

    // onlyTake is passed through to takeLicenseUri. The action sheet passes true for its first
    // item and false for its second.
    fun uploadLicense(onlyTake: Boolean) {
        if (drivingLicense.isNotBlank()) return
        scope.launch {
            try {
                val uploadedUri = withContext(Dispatchers.IO) {
                    takeLicenseUri(onlyTake)
                }
                // A blank URI means nothing was supplied. The coroutine ends quietly, before any
                // loading indicator has been shown.
                if (uploadedUri.isBlank()) {
                    return@launch
                }
                // The loading indicator covers only recognition. It is hidden before the null
                // check, and again in the catch block, so it never stays on screen.
                Uni.showLoading("识别中...")
                val info = withContext(Dispatchers.IO) {
                    recognizeLicense(uploadedUri)
                }
                Uni.hideLoading()
                if (info == null) {
                    Uni.showFailToast("识别失败")
                    return@launch
                }

                // If recognition returns a blank licence value, the uploaded URI is stored
                // instead. This keeps drivingLicense non-blank, so further uploads stay blocked.
                drivingLicense = info.drivingLicense.ifBlank { uploadedUri }
                // The same normalized value goes into both vin and licenseVin. They can only
                // differ after the user edits vin.
                val vinNormalized = normalizeVin(info.vin)
                vin = vinNormalized
                licenseVin = vinNormalized
                licensePlate = info.licensePlate
                carOwner = info.carOwner
                carOwnerId = ""
                licenseInfo = info.toLicenseInfoJson()

                // This only warns the user. The recognized values are kept, and startQuery applies
                // the same length limits again before any query.
                if ((carOwner.length < 2) || (licensePlate.length < 6)) {
                    Uni.showModal(
                        title = "温馨提示",
                        content = "请不要马赛克或遮挡照片哦，请重新上传清晰、完整、正确的行驶证照片",
                        showCancel = false,
                        confirmText = "确定"
                    )
                }
            } catch (error: Exception) {
                // Any exception ends up here, including one from takeLicenseUri, which runs before
                // the indicator is shown. hideLoading is called either way.
                Uni.hideLoading()
                logger.error("[CarMaintainRecord] uploadLicense error", error.message)
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }

    // Uploads are blocked while purchasing is closed, unless the maintenance end date has passed
    fun isUploadBlockedByMaintenance(): Boolean {
        val config = configService.config
        if (config.maintainBuy != "关闭") {
            return false
        }
        // If no tip is configured, the built-in text is used.
        val tip = config.maintainTip.ifBlank { "系统正在维护中，请稍后再试" }
        if (config.maintainDate.isBlank()) {
            Uni.showModal(content = tip, showCancel = false, confirmText = "确定")
            return true
        }
        val maintainTime = parseDateMillis(config.maintainDate)
        if (maintainTime == 0L || maintainTime > System.currentTimeMillis()) {
            Uni.showModal(content = tip, showCancel = false, confirmText = "确定")
            return true
        }
        return false
    }

    // The maintenance check runs before the loaded-licence check, so the maintenance modal can
    // appear even when a licence is already loaded.
    fun onUploadClick() {
        if (isUploadBlockedByMaintenance()) {
            return
        }
        if (drivingLicense.isNotBlank()) {
            return
        }
        // Index 0 takes a photo and index 1 picks from the album. Any other result, such as
        // cancel, does nothing.
        Uni.showActionSheet(
            itemList = listOf("拍照", "从相册选择"),
            cancelText = "取消",
            success = { result ->
                when (result.tapIndex) {
                    0 -> uploadLicense(true)
                    1 -> uploadLicense(false)
                }
            }
        )
    }

}

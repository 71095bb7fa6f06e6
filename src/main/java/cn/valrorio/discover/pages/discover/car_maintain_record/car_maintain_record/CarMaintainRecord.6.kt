package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.configService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("CarMaintainRecord")

@Composable
fun CarMaintainRecordScreen(navController: NavController) {

    var vinMatch by remember { mutableStateOf(true) }

    var consent by loginServiceState.value.consent

    var drivingLicense by remember { mutableStateOf("") }
    var vin by remember { mutableStateOf("") }
    var licenseVin by remember { mutableStateOf("") }
    var licensePlate by remember { mutableStateOf("") }
    var carOwner by remember { mutableStateOf("") }
    var carOwnerId by remember { mutableStateOf("") }
    var licenseInfo by remember { mutableStateOf("") }
    var confirmCount by remember { mutableIntStateOf(0) }

    // Saved across recreation, unlike the recognized license fields above, which reset to empty.
    var retryCount by rememberSaveable { mutableIntStateOf(0) }

    val scope = rememberCoroutineScope()

    fun startQuery() {
        if (!consent) {
            retryCount += 1
            Uni.showFailToast("请阅读并同意服务协议")
            return
        }
        if (vin.length != 17) {
            Uni.showModal_BXRYWIk(title = "温馨提示", content = "车架号识别错误：请手动修改下车架号啦，或重新上传更清晰或不反光的行驶证照片", showCancel = false, confirmText = "确定")
            return
        }
        // licenseVin keeps the recognized value while vin may be edited, so the edited vin must
        // stay close enough to it; skipped when recognition gave no 17-character vin.
        if (licenseVin.length == 17) {
            val rate = sameCharRate(vin, licenseVin)
            if (rate < minVinSameRate()) {
                Uni.showModal_BXRYWIk(title = "温馨提示", content = "请不要马赛克或遮挡照片哦，请重新上传清晰、完整、正确的行驶证照片", showCancel = false, confirmText = "确定")
                return
            }
        }
        if (vinMatch.not()) {
            // The cancel button ("继续") goes on with the query, the confirm button ("取消") stops it
            Uni.showModal_BXRYWIk(title = "注意", content = "车架号好像识别错了！建议核对下哦！", cancelText = "继续", confirmText = "取消", showCancel = true, success = { result ->
                if (result.confirm) {
                    confirmCount += 1
                } else if (result.cancel) {
                    // Continuing here goes straight to the duplicate check, so the plate, owner
                    // and id checks below do not run on this path.
                    checkDuplicateBeforeQuery()
                }
            })
            return
        }
        if (licensePlate.length < 6) {
            Uni.showModal_BXRYWIk(title = "温馨提示", content = "请不要马赛克或遮挡照片哦，请重新上传清晰、完整、正确的行驶证照片", showCancel = false, confirmText = "确定")
            return
        }
        if (carOwner.length < 2) {
            Uni.showModal_BXRYWIk(title = "温馨提示", content = "请不要马赛克或遮挡照片哦，请重新上传清晰、完整、正确的行驶证照片", showCancel = false, confirmText = "确定")
            return
        }
        if (carOwnerId.isBlank()) {
            Uni.showModal_BXRYWIk(title = "温馨提示", content = "请填写车主身份证号/证件号", showCancel = false, confirmText = "确定")
            return
        }
        checkDuplicateBeforeQuery()
    }

    fun uploadLicense(onlyTake: Boolean) {
        if (drivingLicense.isNotBlank()) return
        scope.launch {
            try {
                val uploadedUri = withContext(Dispatchers.IO) {
                    takeLicenseUri(onlyTake)
                }
                // A blank uri ends quietly, without the loading or any toast.
                if (uploadedUri.isBlank()) {
                    return@launch
                }
                Uni.showLoading("识别中...")
                val info = withContext(Dispatchers.IO) {
                    recognizeLicense(uploadedUri)
                }
                Uni.hideLoading()
                if (info == null) {
                    Uni.showFailToast("识别失败")
                    return@launch
                }

                // Falls back to the uploaded uri when recognition returns no image, so
                // drivingLicense is non-blank and further uploads are refused.
                drivingLicense = info.drivingLicense.ifBlank { uploadedUri }
                val vinNormalized = normalizeVin(info.vin)
                vin = vinNormalized
                licenseVin = vinNormalized
                licensePlate = info.licensePlate
                carOwner = info.carOwner
                // A new license always clears the owner id, so it has to be entered again before
                // querying.
                carOwnerId = ""
                licenseInfo = info.toLicenseInfoJson()

                // The recognized values are kept even when too short; startQuery rejects them
                // later.
                if ((carOwner.length < 2) || (licensePlate.length < 6)) {
                    Uni.showModal_BXRYWIk(
                        title = "温馨提示",
                        content = "请不要马赛克或遮挡照片哦，请重新上传清晰、完整、正确的行驶证照片",
                        showCancel = false,
                        confirmText = "确定"
                    )
                }
            } catch (error: Exception) {
                // Hides the loading here too, since the failure may come after showLoading;
                // calling it when nothing is shown is harmless to this flow.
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
        val tip = config.maintainTip.ifBlank { "系统正在维护中，请稍后再试" }
        if (config.maintainDate.isBlank()) {
            Uni.showModal_BXRYWIk(content = tip, showCancel = false, confirmText = "确定")
            return true
        }
        val maintainTime = parseDateMillis(config.maintainDate)
        // A zero parse result counts like a future date, so uploads stay blocked.
        if (maintainTime == 0L || maintainTime > System.currentTimeMillis()) {
            Uni.showModal_BXRYWIk(content = tip, showCancel = false, confirmText = "确定")
            return true
        }
        return false
    }

    fun onUploadClick() {
        if (isUploadBlockedByMaintenance()) {
            return
        }
        if (drivingLicense.isNotBlank()) {
            return
        }
        Uni.showActionSheet(
            itemList = listOf("拍照", "从相册选择"),
            cancelText = "取消",
            success = { result ->
                when (result.tapIndex) {
                    // Index 0 takes a photo only, 1 picks from the album; any other index does
                    // nothing.
                    0 -> uploadLicense(true)
                    1 -> uploadLicense(false)
                }
            }
        )
    }

}

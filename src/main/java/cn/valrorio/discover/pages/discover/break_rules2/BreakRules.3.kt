package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    if (isQuerying(querying) || !isAgreed(agreed)) return
    // Trimmed and upper-cased before validation, so input of only spaces counts as empty.
    val plate = getPlateNumber(plateNumber).trim().uppercase()
    if (plate.isBlank()) {
        Uni.showToast("请输入车牌号")
        return
    }
    if (plate.length < 2) {
        Uni.showToast("请输入完整车牌号")
        return
    }
    // Either identifier is enough; only both blank is rejected.
    if (getVin(vin).isBlank() && getEngineNumber(engineNumber).isBlank()) {
        Uni.showToast("请输入车架号或发动机号")
        return
    }
    // The first character of the plate is sent separately from the rest
    val prefix = plate.take(1)
    // For "ABC123", prefix is "A" and plateNo is "BC123".
    val plateNo = plate.removePrefix(prefix)
    // Set before launching, so a second tap while the request is pending is rejected by the first
    // check.
    setQuerying(querying, true)
    Uni.hideKeyboard()
    Uni.showLoading("查询中...")
    scope.launch {
        try {
            val coin = withContext(Dispatchers.IO) { coinResult() }
            if (!coin.success) {
                Uni.showFailToast(coin.message.ifBlank { "积分查询失败" })
                return@launch
            }
            // A query needs a balance of at least 10 points
            if (coin.balance < 10) {
                Uni.showToast("积分不足，无法查询")
                return@launch
            }
            val query = withContext(Dispatchers.IO) {
                queryResult(prefix, plateNo, licenseType, vin, engineNumber)
            }
            // Held in a local so the null check smart-casts it for openResult.
            val result = query.result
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
            // Runs on every exit, including the early returns for a failed or low balance and any
            // thrown exception, so querying is always cleared and the loading dialog always
            // closes.
            setQuerying(querying, false)
            Uni.hideLoading()
        }
    }
}

private fun navigateToRecords(onNavigate: (String, Map<String, Any?>) -> Unit) {
    onNavigate("pages/discover/break-rules2/records", emptyMap())
}

private fun onPlateNumberChange(plateNumber: MutableState<String>, it: String) {
    setPlateNumber(plateNumber, it)
}

private fun onVinChange(vin: MutableState<String>, it: String) {
    setVin(vin, it)
}

private fun onEngineNumberChange(engineNumber: MutableState<String>, it: String) {
    setEngineNumber(engineNumber, it)
}

private fun toggleAgreed(agreed: MutableState<Boolean>) {
    setAgreed(agreed, !isAgreed(agreed))
}

private fun navigateToProtocol(onNavigate: (String, Map<String, Any?>) -> Unit) {
    onNavigate("pages/common/protocol/protocol", mapOf("index" to 1))
}

private fun openSampleResult(onNavigate: (String, Map<String, Any?>) -> Unit) {
    openResult(onNavigate, sampleBreakRulesResult())
}

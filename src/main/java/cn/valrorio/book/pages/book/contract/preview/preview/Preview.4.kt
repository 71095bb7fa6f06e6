package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Logger
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val previewLogger = Logger("ContractPreviewPage")

/**
 * 仅在步骤 7 且链接未过期时拉取 previewUrl，链接有变化时更新合同。
 */
private suspend fun getPreviewUrlIfNeeded(
    contractState: MutableState<PreviewContractInfo>,
    mapState: MutableState<Map<String, Any?>>,
    inferredLoginState: MutableState<String>,
    fallbackContractId: MutableState<Long>,
    stateStatusState: MutableState<Boolean>,
    expectedCompleted: Boolean = true
) {
    // No request is sent without a positive contract id.
    if (contractState.value.contractId <= 0L) return
    if (contractState.value.step != 7) return
    if (isExpiredNow(contractState)) return
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post("contract/get/previewUrl", mapOf("id" to contractState.value.contractId))
        }
        if (res.responseCode() != 200) return
        val url = res["data"].asPreviewString().trim()
        // A blank or unchanged URL returns early, so applyContract runs only on a real change.
        if (url.isEmpty() || url == contractState.value.contractUrl.trim()) return
        // Works on a copy, so mapState is updated only through applyContract.
        val nextMap = mapState.value.toMutableMap().apply { this["contractUrl"] = url }
        applyContract(
            mapState,
            inferredLoginState,
            contractState,
            fallbackContractId,
            stateStatusState,
            nextMap,
            expectedCompleted
        )
    } catch (e: Throwable) {
        previewLogger.warn("[ContractPreviewPage] getPreviewUrl error", e.message)
    }
}

/**
 * 拉取合同详情，更新步骤（步骤 11 时同时更新合同链接），随后按需拉取 previewUrl。
 */
private suspend fun getStep(
    contractState: MutableState<PreviewContractInfo>,
    mapState: MutableState<Map<String, Any?>>,
    inferredLoginState: MutableState<String>,
    fallbackContractId: MutableState<Long>,
    stateStatusState: MutableState<Boolean>,
    expectedCompleted: Boolean = true
) {
    if (contractState.value.contractId <= 0L) return

    try {
        // Captured before the request so the later check compares against the URL as it was before
        // this refresh.
        val prevUrl = contractState.value.contractUrl.trim()
        val data = withContext(Dispatchers.IO) {
            httpManager.post("contract/get/contractById", mapOf("id" to contractState.value.contractId))
        }
        if (data.responseCode() != 200) return
        val detail = data["data"].asPreviewMap().orEmpty()
        val nextMap = mapState.value.toMutableMap().apply {
            val step = detail["step"].asPreviewInt()
            put("step", step)
            val contractUrl = detail["contractUrl"].asPreviewString()
            // Only step 11 takes the fetched URL, and a blank value never clears the existing one.
            if (step == 11 && contractUrl.isNotBlank()) {
                put("contractUrl", contractUrl)
            }
        }
        applyContract(
            mapState,
            inferredLoginState,
            contractState,
            fallbackContractId,
            stateStatusState,
            nextMap,
            expectedCompleted
        )

        // 合同链接非空且发生变化时置位状态标记。
        val nextUrl = contractState.value.contractUrl.trim()
        // Set the flag only when the refreshed URL is non-empty and differs from the one captured
        // before the request.
        if (contractState.value.contractUrl.trim().isNotEmpty() && nextUrl != prevUrl) {
            stateStatusState.value = true
        }

        // Runs after applyContract so its step-7 check sees the freshly fetched step; it catches
        // and logs its own errors.
        getPreviewUrlIfNeeded(contractState, mapState, inferredLoginState, fallbackContractId, stateStatusState, expectedCompleted)
    } catch (e: Throwable) {
        previewLogger.warn("[ContractPreviewPage] getStep error", e.message)
    }
}

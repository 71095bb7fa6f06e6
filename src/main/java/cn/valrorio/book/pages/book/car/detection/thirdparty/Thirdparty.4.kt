package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun loadReportInfo(
    scope: CoroutineScope,
    report: MutableState<ThirdpartyReport>,
    info: MutableState<ThirdpartyInfo>,
    logger: Logger,
    isZhongyunchuang: Boolean,
    latestOnBack: State<() -> Unit>,
) {
    // A blank token means there is nothing to load, so the function returns before touching info
    // or showing any loading indicator.
    val token = reportValue(report).token
    if (token.isBlank()) {
        return
    }
    // The token is stored in info before the request, so info keeps it even when loading fails.
    setInfo(info, infoValue(info).copy(token = token))
    scope.launch {
        try {
            Uni.showLoading("\u52a0\u8f7d\u4e2d...")
            // The result is cast straight to a Map. Any other shape throws and is handled by the
            // catch below.
            val response = withContext(Dispatchers.IO) { loadReportResponse(isZhongyunchuang, token) } as Map<*, *>
            Uni.hideLoading()
            if (responseCode(response) == 200) {
                setInfo(info, toThirdpartyInfo(response["data"]))
            } else {
                // The dialog's confirm button runs the back callback that is current when the
                // dialog is shown, so a failed load leaves the page.
                showAlertDialog(
                    content = responseMessage(response, "\u62a5\u544a\u52a0\u8f7d\u5931\u8d25"),
                    confirmCallback = latestOnBackValue(latestOnBack),
                )
            }
        } catch (e: Throwable) {
            // The loading indicator was shown before the try step that failed, so it is hidden
            // here too.
            Uni.hideLoading()
            logger.error("[ThirdpartyReport] init failed", e.message ?: "")
            showAlertDialog(
                content = "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5",
                confirmCallback = latestOnBackValue(latestOnBack),
            )
        }
    }
}

private fun saveReport(
    scope: CoroutineScope,
    overviewAuth1: MutableState<Boolean>,
    overviewAuth2: MutableState<Boolean>,
    overviewAuth3: MutableState<Boolean>,
    overviewAuth4: MutableState<Boolean>,
    overviewAuth5: MutableState<Boolean>,
    overviewAuthTip: MutableState<String>,
    canModify: MutableState<Boolean>,
    pdfIndex: MutableIntState,
    pdfName: MutableState<String>,
    pdfPath: MutableState<String>,
    pdfPages: MutableState<List<String>>,
    pdfLink: MutableState<String>,
    pdfState: MutableState<ThirdpartyPdf>,
    modifying: MutableState<Boolean>,
    logger: Logger,
    isZhongyunchuang: Boolean,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
    savedPdf: MutableState<ThirdpartyPdf>,
    report: MutableState<ThirdpartyReport>,
    latestOnBack: State<() -> Unit>,
    pageType: Int,
) {
    // Both checks run before anything else, so a rejected caller changes no state.
    if (!checkOverviewAuth(overviewAuth1, overviewAuth2, overviewAuth3, overviewAuth4, overviewAuth5, overviewAuthTip) ||
        !checkModifyPermission(canModify, "修改检测报告")
    ) {
        return
    }
    val pdf = buildSyncedPdf(pdfIndex, pdfName, pdfPath, pdfPages, pdfLink)
    // pdfState is updated from the form fields even when the upload check below stops the save.
    setPdf(pdfState, pdf)
    // An empty pdf is accepted only while modifying, which lets an existing report be cleared. A
    // first save needs a file or link.
    if (!isModifying(modifying) && pdf.value.isEmpty()) {
        Uni.showToast("请上传第三方检测报告")
        return
    }
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            val response =
                withContext(Dispatchers.IO) {
                    saveReportResponse(isZhongyunchuang, pdf, pageType, billId, bookId)
                } as Map<*, *>
            Uni.hideLoading()
            if (responseCode(response) != 200) {
                Uni.showFailToast(responseMessage(response, "保存失败"))
                // On failure the page stays open so the user can retry.
                return@launch
            }
            Uni.showSuccessToast("保存成功")
            // This records what the server now holds. cancelModify restores from it.
            setSavedPdf(savedPdf, pdf)
            // On page type 1 the change is emitted for this bill. Otherwise -1 is emitted only
            // when a bound report (bindId equal to a nonzero reportId) was cleared to an empty
            // pdf.
            when {
                pageType == 1 -> emitDetectionReportChange(billIdValue(billId))
                reportValue(report).reportId != 0L &&
                    reportValue(report).bindId == reportValue(report).reportId &&
                    pdf.value.isEmpty() -> emitDetectionReportChange(-1L)
            }
            reportBehavior(scope, "上传", "外部检测报告")
            // The one-second pause lets the success toast be seen before navigating back.
            delay(1000L)
            latestOnBackValue(latestOnBack)()
        } catch (e: Throwable) {
            Uni.hideLoading()
            logger.error("[ThirdpartyReport] save failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun cancelModify(
    savedPdf: MutableState<ThirdpartyPdf>,
    pdfName: MutableState<String>,
    pdfPath: MutableState<String>,
    pdfPages: MutableState<List<String>>,
    pdfLink: MutableState<String>,
    editing: MutableState<Boolean>,
    pdfIndex: MutableIntState,
    pdfState: MutableState<ThirdpartyPdf>,
    modifying: MutableState<Boolean>,
) {
    // The form is rolled back to the last saved pdf.
    applyPdf(pdfName, pdfPath, pdfPages, pdfLink, editing, pdfIndex, pdfState, savedPdfValue(savedPdf))
    // This runs after applyPdf, so editing ends up true whatever applyPdf set.
    setEditing(editing, true)
    setModifying(modifying, false)
}

private fun bindReport(
    overviewAuth1: MutableState<Boolean>,
    overviewAuth2: MutableState<Boolean>,
    overviewAuth3: MutableState<Boolean>,
    overviewAuth4: MutableState<Boolean>,
    overviewAuth5: MutableState<Boolean>,
    overviewAuthTip: MutableState<String>,
    report: MutableState<ThirdpartyReport>,
    scope: CoroutineScope,
    logger: Logger,
    billId: MutableState<Long>,
    latestOnBack: State<() -> Unit>,
) {
    if (!checkOverviewAuth(overviewAuth1, overviewAuth2, overviewAuth3, overviewAuth4, overviewAuth5, overviewAuthTip)) {
        return
    }
    // The report counts as bound only while bindId equals reportId. A bindId of 0 with a nonzero
    // reportId therefore offers binding.
    val willBind = reportValue(report).bindId != reportValue(report).reportId
    val actionText = if (willBind) "绑定此报告" else "取消绑定"
    showAlertDialog(
        content = "确定" + actionText + "吗？\n" + if (willBind) {
            "（绑定此报告之后外网客户在店铺中车辆里可以看到此检测报告）"
        } else {
            "（取消绑定此报告之后外网客户看不到此检测报告）"
        },
        showCancel = true,
        confirmCallback = {
            scope.launch {
                bindReportAction(willBind, actionText, logger, billId, report, scope, latestOnBack)
            }
        },
    )
}

private fun deleteReport(
    overviewAuth1: MutableState<Boolean>,
    overviewAuth2: MutableState<Boolean>,
    overviewAuth3: MutableState<Boolean>,
    overviewAuth4: MutableState<Boolean>,
    overviewAuth5: MutableState<Boolean>,
    overviewAuthTip: MutableState<String>,
    canModify: MutableState<Boolean>,
    scope: CoroutineScope,
    logger: Logger,
    isZhongyunchuang: Boolean,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
    latestOnBack: State<() -> Unit>,
) {
    if (!checkOverviewAuth(overviewAuth1, overviewAuth2, overviewAuth3, overviewAuth4, overviewAuth5, overviewAuthTip) ||
        !checkModifyPermission(canModify, "删除检测报告")
    ) {
        return
    }
    showAlertDialog(
        content = "确定删除此报告吗？",
        showCancel = true,
        confirmCallback = {
            scope.launch {
                deleteReportAction(logger, isZhongyunchuang, billId, bookId, scope, latestOnBack)
            }
        },
    )
}

private fun choosePdf(
    overviewAuth1: MutableState<Boolean>,
    overviewAuth2: MutableState<Boolean>,
    overviewAuth3: MutableState<Boolean>,
    overviewAuth4: MutableState<Boolean>,
    overviewAuth5: MutableState<Boolean>,
    overviewAuthTip: MutableState<String>,
    canModify: MutableState<Boolean>,
    scope: CoroutineScope,
    logger: Logger,
    pdfPath: MutableState<String>,
) {
    if (!checkOverviewAuth(overviewAuth1, overviewAuth2, overviewAuth3, overviewAuth4, overviewAuth5, overviewAuthTip) ||
        !checkModifyPermission(canModify, "修改检测报告")
    ) {
        return
    }
    // One file of type application/pdf is requested. An empty selection becomes "" and is ignored.
    Uni.chooseFile(1, "application/pdf") { files ->
        val path = files.firstOrNull() ?: ""
        if (path.isBlank()) {
            return@chooseFile
        }
        scope.launch {
            choosePdfAction(logger, path, pdfPath)
        }
    }
}

private fun deletePdf(
    overviewAuth1: MutableState<Boolean>,
    overviewAuth2: MutableState<Boolean>,
    overviewAuth3: MutableState<Boolean>,
    overviewAuth4: MutableState<Boolean>,
    overviewAuth5: MutableState<Boolean>,
    overviewAuthTip: MutableState<String>,
    canModify: MutableState<Boolean>,
    pdfPath: MutableState<String>,
) {
    if (!checkOverviewAuth(overviewAuth1, overviewAuth2, overviewAuth3, overviewAuth4, overviewAuth5, overviewAuthTip) ||
        !checkModifyPermission(canModify, "修改检测报告")
    ) {
        return
    }
    showAlertDialog(
        content = "确定删除PDF文件吗？",
        showCancel = true,
        confirmCallback = {
            setPdfPath(pdfPath, "")
        },
    )
}

private fun pasteReportLink(
    overviewAuth1: MutableState<Boolean>,
    overviewAuth2: MutableState<Boolean>,
    overviewAuth3: MutableState<Boolean>,
    overviewAuth4: MutableState<Boolean>,
    overviewAuth5: MutableState<Boolean>,
    overviewAuthTip: MutableState<String>,
    canModify: MutableState<Boolean>,
    pdfPath: MutableState<String>,
) {
    if (!checkOverviewAuth(overviewAuth1, overviewAuth2, overviewAuth3, overviewAuth4, overviewAuth5, overviewAuthTip) ||
        !checkModifyPermission(canModify, "修改检测报告")
    ) {
        return
    }
    // A failed clipboard read is treated as empty, so nothing is shown.
    val shareInfo = runCatching { Uni.getClipboardData().trim() }.getOrDefault("")
    if (shareInfo.isBlank()) {
        return
    }
    showAlertDialog(
        "报告链接\n$shareInfo",
        "粘贴",
        "删除",
        true,
        {
            confirmPasteLink(shareInfo, pdfPath)
        },
        {
            dismissPasteLink(pdfPath)
        },
    )
}

private fun thirdpartyServicePath(path: String): String {
    val service = RequestUtils.thirdpartyService()
    // With an empty service the path is "/api/mp/v1/x". With service "/s" it is "/api/mp/s/v1/x".
    return if (service.isEmpty()) "/api/mp/v1/$path" else "/api/mp$service/v1/$path"
}

private fun loadReportResponse(isZhongyunchuang: Boolean, token: String): Any {
    return if (isZhongyunchuang) {
        // Loading always uses the plain /api/mp/v1 prefix, never the third-party service segment.
        RequestUtils.request1("/api/mp/v1/yunchuang_report_detection_report_detail/$token/", 1, emptyMap<String, Any>())
    } else {
        RequestUtils.request1("/api/mp/v1/report-detection-report/detail/$token/", 7, emptyMap<String, Any>())
    }
}

private fun saveReportResponse(
    isZhongyunchuang: Boolean,
    pdf: ThirdpartyPdf,
    pageType: Int,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
): Any {
    return if (isZhongyunchuang) {
        RequestUtils.bodyPostRequest1("/api/mp${RequestUtils.thirdpartyService()}/v1/yunchuang_car_bill_detection_report/", pdf, true)
    } else {
        RequestUtils.bodyPostRequest1(thirdpartyServicePath("car-bill-detection-report/"), pdf, true)
    }
}

private suspend fun bindReportAction(
    willBind: Boolean,
    actionText: String,
    logger: Logger,
    billId: MutableState<Long>,
    report: MutableState<ThirdpartyReport>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
) {
    try {
        Uni.showLoading("请稍候...")
        val result =
            if (willBind) {
                // Binding sends both reportId and billId. Unbinding only needs billId.
                withContext(Dispatchers.IO) {
                    RequestUtils.request1(
                        "/api/mp${RequestUtils.thirdpartyService()}/v1/yunchuang_bind_detection_report/${reportValue(report).reportId}/${billIdValue(billId)}/",
                        1,
                        emptyMap<String, Any>(),
                    )
                }
            } else {
                withContext(Dispatchers.IO) {
                    RequestUtils.request1(
                        "/api/mp${RequestUtils.thirdpartyService()}/v1/yunchuang_unbind_detection_report/${billIdValue(billId)}/",
                        1,
                        emptyMap<String, Any>(),
                    )
                }
            }
        @Suppress("UNCHECKED_CAST")
        val map = result as Map<Any, Any?>
        Uni.hideLoading()
        if (responseCode(map) != 200) {
            Uni.showFailToast(responseMessage(map, actionText + "失败"))
            return
        }
        Uni.showSuccessToast(actionText + "成功")
        // The change is emitted before local state is updated.
        emitDetectionReportChange(billIdValue(billId))
        delay(1000L)
        // The local bind state changes only after a server success. Unbinding resets bindId to 0,
        // so the next tap offers binding again.
        report.value = reportValue(report).copy(bindId = if (willBind) reportValue(report).reportId else 0L)
    } catch (e: Throwable) {
        // On any failure the local bind state is left unchanged.
        Uni.hideLoading()
        logger.error("[ThirdpartyReport] bind failed", e.message ?: "")
        Uni.showFailToast(if (willBind) "绑定失败" else "取消绑定失败")
    }
}

private suspend fun deleteReportAction(
    logger: Logger,
    isZhongyunchuang: Boolean,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
) {
    try {
        Uni.showLoading("请稍候...")
        val result =
            withContext(Dispatchers.IO) {
                // The zhongyunchuang delete path also carries bookId. The other path identifies
                // the report by billId alone.
                if (isZhongyunchuang) {
                    RequestUtils.request1(
                        "/api/mp${RequestUtils.thirdpartyService()}/v1/yunchuang_delete_bill_detection_report/${billIdValue(billId)}/${bookId.value}/",
                        1,
                        emptyMap<String, Any>(),
                    )
                } else {
                    RequestUtils.request1(
                        thirdpartyServicePath("car-bill-detection-report/delete/${billIdValue(billId)}/"),
                        7,
                        emptyMap<String, Any>(),
                    )
                }
            }
        @Suppress("UNCHECKED_CAST")
        val map = result as Map<Any, Any?>
        Uni.hideLoading()
        if (responseCode(map) != 200) {
            // A server-side refusal is shown in a blocking alert, unlike the toast used for
            // exceptions.
            Uni.showAlert(responseMessage(map, "删除失败"), "提示", "确定", null, false, null, null)
            return
        }
        // Listeners are notified with -1 before the page closes.
        emitDetectionReportChange(-1L)
        Uni.showSuccessToast("删除成功")
        delay(1000L)
        latestOnBackValue(latestOnBack)()
    } catch (e: Throwable) {
        Uni.hideLoading()
        logger.error("[ThirdpartyReport] delete failed", e.message ?: "")
        Uni.showFailToast("删除失败")
    }
}

private fun choosePdfAction(
    logger: Logger,
    filePath: String,
    pdfPath: MutableState<String>,
) {
    try {
        // Only the local path is set here. Nothing is uploaded until the report is saved.
        setPdfPath(pdfPath, filePath)
    } catch (e: Throwable) {
        logger.error("[ThirdpartyReport] choose pdf failed", e.message ?: "")
        Uni.showToast("上传失败")
    }
}

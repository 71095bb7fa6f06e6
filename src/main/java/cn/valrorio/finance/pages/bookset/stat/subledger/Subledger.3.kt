package cn.valrorio.finance.pages.bookset.stat.subledger

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerItemData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun loadDates(
    userId: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    isLoadingState: MutableState<Boolean>,
    datesState: MutableState<List<String>>,
    isBusyState: MutableState<Boolean>,
    subledgersState: MutableState<List<SubledgerItemData>>,
    paramState: MutableState<SubledgerParam>,
    onDatesLoaded: ((List<String>) -> Unit)? = null
) {
    // A non-positive bsId falls back to ensureContext; if the user or book set id is still not
    // positive, loading is cleared and no request is sent.
    val currentBsId = bsIdState.longValue.takeIf { it > 0L } ?: ensureContext(bsIdState)
    if (userId <= 0L || currentBsId <= 0L) {
        isLoadingState.value = false
        return
    }
    isLoadingState.value = true
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "finance/voucher/date/get",
                mapOf("uid" to userId, "bsId" to currentBsId)
            )
        }
        // A non-200 code clears loading and keeps the previous dates and list, with no toast.
        if (responseCode(response) != 200) {
            isLoadingState.value = false
            return
        }

        val loadedDates = asStringList(asMap(response["data"])?.get("dates"))
        datesState.value = loadedDates
        // Runs before loadList so a range set by the callback (the last loaded month in
        // initialize) is the one the list loads with.
        onDatesLoaded?.invoke(loadedDates)
        loadList(
            userId,
            logger,
            bsIdState,
            isLoadingState,
            isBusyState,
            subledgersState,
            paramState,
            datesState,
            false
        )
        savePageState(bsIdState, paramState, subledgersState, datesState)
    } catch (error: Exception) {
        logger.error("[StatSubledger] getDate failed", error.message ?: error)
        isLoadingState.value = false
        Uni.showToast("网络异常，请稍后再试")
    }
}

private suspend fun initialize(
    bsIdState: MutableLongState,
    paramState: MutableState<SubledgerParam>,
    subledgersState: MutableState<List<SubledgerItemData>>,
    datesState: MutableState<List<String>>,
    isLoadingState: MutableState<Boolean>,
    isBusyState: MutableState<Boolean>,
    userId: Long,
    logger: Logger
) {
    val contextId = ensureContext(bsIdState)
    val snapshot = SubledgerPageStateCache.get(contextId)
    // A cached snapshot restores the whole page and skips every network call.
    if (snapshot != null) {
        bsIdState.longValue = snapshot.bsId
        paramState.value = snapshot.subledgerParam
        subledgersState.value = snapshot.subledgers
        datesState.value = snapshot.dates
        isLoadingState.value = false
        isBusyState.value = false
        return
    }
    // The current month is the default range until dates arrive; it stays if no dates come back or
    // the last one is blank.
    val month = currentYearMonth()
    paramState.value = SubledgerParam(sdate = month, edate = month)
    loadDates(
        userId,
        logger,
        bsIdState,
        isLoadingState,
        datesState,
        isBusyState,
        subledgersState,
        paramState
    ) { loadedDates ->
        // Default the range to the latest month that has vouchers.
        val latest = loadedDates.lastOrNull() ?: ""
        if (latest.isNotBlank()) {
            paramState.value = paramState.value.copy(sdate = latest, edate = latest)
        }
        // This save runs before loadList; line 60 saves again once the list is loaded.
        savePageState(bsIdState, paramState, subledgersState, datesState)
    }
}

private fun openDatePicker(
    controller: LabelPickerController,
    datesState: MutableState<List<String>>,
    pickerFieldState: MutableState<String>,
    paramState: MutableState<SubledgerParam>,
    scope: CoroutineScope,
    bsIdState: MutableLongState,
    subledgersState: MutableState<List<SubledgerItemData>>,
    userId: Long,
    logger: Logger,
    isLoadingState: MutableState<Boolean>,
    isBusyState: MutableState<Boolean>,
    field: String
) {
    Uni.hideKeyboard()
    val options = toDateOptions(datesState.value)
    // With no dates the picker never opens and the stored field is left unchanged.
    if (options.isEmpty()) {
        return
    }
    pickerFieldState.value = field
    val current = if (field == "sdate") paramState.value.sdate else paramState.value.edate
    // A blank bound starts the picker at the current month.
    val selected = current.ifBlank { currentYearMonth() }
    controller.open(
        LabelPickerOptions(
            options,
            resolvePickerIndexes(selected, options),
            onConfirm = { indexes ->
                val picked = indexes.firstOrNull()?.let { options.getOrNull(it) }
                if (picked != null) {
                    val param = paramState.value
                    // Reads the field stored when the picker opened, not the captured argument;
                    // any value other than "sdate" writes edate.
                    paramState.value = if (pickerFieldState.value == "sdate") {
                        param.copy(sdate = picked.value)
                    } else {
                        param.copy(edate = picked.value)
                    }
                    // onConfirm is not a suspend callback, so the reload is launched in the page
                    // scope.
                    scope.launch {
                        loadList(
                            userId,
                            logger,
                            bsIdState,
                            isLoadingState,
                            isBusyState,
                            subledgersState,
                            paramState,
                            datesState,
                            true
                        )
                    }
                }
            }
        )
    )
}

package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fetches the dates available to this book set, then reloads the rows and saves the page state.
 * Any failure is logged and shown as a toast, and the current state is kept.
 */
private suspend fun StatSubjectsPropertydetailComponentLoadDates(
    userId: Long,
    logger: Logger,
    contextState: MutableLongState,
    paramState: MutableState<PropertyDetailParam>,
    dateListState: MutableState<List<String>>,
    loadingFlag: MutableState<Boolean>,
    rowsState: MutableState<List<PropertyDetailRow>>,
    listState: LazyListState,
    pageInfoState: MutableState<PropertyDetailPageInfo>,
    stateText: MutableState<String>,
    routeDataState: MutableState<PropertyDetailRouteData>,
    refreshFlag: MutableState<Boolean>
) {
    // Nothing is fetched without a positive user id, a positive book set id and a non-blank code.
    val bsId = StatSubjectsPropertydetailComponentEnsureContext(contextState)
    if (userId <= 0 || bsId <= 0) return
    val code = paramState.value.code
    if (code.isBlank()) return

    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                api = "finance/voucher/date/get",
                params = mapOf("uid" to userId, "bsId" to bsId)
            )
        }
        // On a non-200 response the date list is not replaced and no reload runs.
        if (responseCode(response) != 200) return
        val data = asMap(response["data"])
        dateListState.value = asStringList(data?.get("dates"))
        StatSubjectsPropertydetailComponentReload(
            loadingFlag = loadingFlag,
            rowsState = rowsState,
            listState = listState,
            userId = userId,
            logger = logger,
            contextState = contextState,
            paramState = paramState,
            pageInfoState = pageInfoState,
            stateText = stateText,
            routeDataState = routeDataState,
            dateListState = dateListState,
            refreshFlag = refreshFlag,
            loadDates = true
        )
        // Saved after the reload, so the stored snapshot includes the fetched dates and rows.
        StatSubjectsPropertydetailComponentSavePageState(
            contextState = contextState,
            paramState = paramState,
            stateText = stateText,
            routeDataState = routeDataState,
            pageInfoState = pageInfoState,
            rowsState = rowsState,
            dateListState = dateListState
        )
    } catch (exception: Exception) {
        // Falls back to the exception itself when it has no message.
        logger.error("[StatSubjectsPropertydetail] getDate failed", exception.message ?: exception)
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Opens the month picker for the start ("sdate") or end ("edate") of the range. Any other kind
 * leaves the range unchanged on select.
 */
private fun StatSubjectsPropertydetailComponentOpenDatePicker(
    controller: LabelPickerController,
    dateListState: MutableState<List<String>>,
    pickedKindState: MutableState<String>,
    paramState: MutableState<PropertyDetailParam>,
    scope: CoroutineScope,
    contextState: MutableLongState,
    stateText: MutableState<String>,
    routeDataState: MutableState<PropertyDetailRouteData>,
    pageInfoState: MutableState<PropertyDetailPageInfo>,
    rowsState: MutableState<List<PropertyDetailRow>>,
    loadingFlag: MutableState<Boolean>,
    listState: LazyListState,
    userId: Long,
    logger: Logger,
    refreshFlag: MutableState<Boolean>,
    kind: String
) {
    Uni.hideKeyboard()
    val options = toDateOptions(StatSubjectsPropertydetailComponentLambda23(dateListState))
    // With no loaded dates there is nothing to pick, so no picker opens.
    if (options.isEmpty()) return
    // Recorded before opening because onSelect reads the kind from state, not from the captured
    // argument.
    StatSubjectsPropertydetailComponentLambda36(pickedKindState, kind)
    // A blank bound starts the picker at the current year-month.
    val current = when (kind) {
        "sdate" -> StatSubjectsPropertydetailComponentLambda14(paramState).sdate.ifBlank { currentYearMonth() }
        else -> StatSubjectsPropertydetailComponentLambda14(paramState).edate.ifBlank { currentYearMonth() }
    }
    controller.open(
        LabelPickerOptions(
            options,
            resolvePickerIndexes(current, options),
            onSelect = onSelect@{ result ->
                Uni.hideKeyboard()
                // A selection that cannot be mapped back to a year and month is ignored.
                val picked = toPickedYearMonth(result, options) ?: return@onSelect
                val value = "${picked.first}-${padMonth(picked.second)}"
                val currentParam = StatSubjectsPropertydetailComponentLambda14(paramState)
                // Keep the range ordered: the start never passes the end and vice versa.
                val nextParam = when (StatSubjectsPropertydetailComponentLambda35(pickedKindState)) {
                    "sdate" -> {
                        // With edate "2024-03", picking "2024-05" as the start stores "2024-03".
                        val safeSdate = if (compareYearMonth(value, StatSubjectsPropertydetailComponentLambda14(paramState).edate) > 0) {
                            StatSubjectsPropertydetailComponentLambda14(paramState).edate
                        } else value
                        currentParam.copy(sdate = safeSdate)
                    }

                    "edate" -> {
                        val safeEdate = if (compareYearMonth(StatSubjectsPropertydetailComponentLambda14(paramState).sdate, value) > 0) {
                            StatSubjectsPropertydetailComponentLambda14(paramState).sdate
                        } else value
                        currentParam.copy(edate = safeEdate)
                    }

                    else -> currentParam
                }
                // Written first, so the save and the reload both see the new range.
                StatSubjectsPropertydetailComponentLambda15(paramState, nextParam)
                StatSubjectsPropertydetailComponentSavePageState(
                    contextState = contextState,
                    paramState = paramState,
                    stateText = stateText,
                    routeDataState = routeDataState,
                    pageInfoState = pageInfoState,
                    rowsState = rowsState,
                    dateListState = dateListState
                )
                // Reloads with loadDates = false because the date list is already loaded.
                scope.launch {
                    StatSubjectsPropertydetailComponentReload(
                        loadingFlag = loadingFlag,
                        rowsState = rowsState,
                        listState = listState,
                        userId = userId,
                        logger = logger,
                        contextState = contextState,
                        paramState = paramState,
                        pageInfoState = pageInfoState,
                        stateText = stateText,
                        routeDataState = routeDataState,
                        dateListState = dateListState,
                        refreshFlag = refreshFlag,
                        loadDates = false
                    )
                }
            }
        )
    )
}

package cn.valrorio.book.pages.home.components

// Another version of the home stock filter (moved out of StockFilter.kt unchanged, left out of the build): its date-pick
// openers on an editParams lambda, its clear handlers on page/start/end/handlingType/brandId/storeId fields that
// StockFilterParams does not hold, and a second copy of stockDateTypeOptions.

fun stockFilterPickFirstDate(
    params: StockFilterParams,
    editParams: (StockFilterParams.() -> Unit) -> Unit,
    value1: MutableState<String>,
    value2: MutableState<String>,
    pickerExpand: MutableState<String>,
    datePickerVersion: MutableIntState,
    datePickerResetKey: MutableIntState
) {
    // Index 0 opens the shared two-date picker on the first field; stockFilterPickSecondDate
    // passes 1 for the second.
    openDatePickerBothByField(
        params,
        editParams,
        value1,
        value2,
        pickerExpand,
        datePickerVersion,
        datePickerResetKey,
        0
    )
}

fun stockFilterPickSecondDate(
    params: StockFilterParams,
    editParams: (StockFilterParams.() -> Unit) -> Unit,
    value1: MutableState<String>,
    value2: MutableState<String>,
    pickerExpand: MutableState<String>,
    datePickerVersion: MutableIntState,
    datePickerResetKey: MutableIntState
) {
    openDatePickerBothByField(
        params,
        editParams,
        value1,
        value2,
        pickerExpand,
        datePickerVersion,
        datePickerResetKey,
        1
    )
}

/**
 * The edit runs before the reload, so the reload sees the cleared values.
 */
fun stockFilterClearParams(state: MutableIntState) {
    editParams(state, ::stockFilterClearEdit);
    triggerReload(state)
}
/**
 * Restores the filter defaults. Page goes back to 1 so the reload after clearing starts from the
 * first page.
 */
fun stockFilterClearEdit(params: StockFilterParams) {
    params.page = 1;
    params.start = "";
    params.end = "";
    params.handlingType = "all";
    params.brandId = "";
    params.storeId = 0
}

private val stockDateTypeOptions = listOf(DATE_TYPE_IN_DATE, DATE_TYPE_IN_USE_DATE)

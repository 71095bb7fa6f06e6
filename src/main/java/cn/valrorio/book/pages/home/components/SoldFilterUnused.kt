/*
 * Lays out the home sold filter as a column of three rows: a top row with search and four click
 * handlers, a date row, and a row of chosen conditions. All three rows read the current book's
 * soldParams from getBookManagerService. A refresh token rebuilds the chosen list, together with
 * the parent's refreshSignal; clearing the search text or the chosen row bumps the token. Thin
 * private wrappers pass date-picker results and open requests through to onDatePickerBothConfirm
 * and openDatePickerBothByField. Two private composables draw the arrow button and the bordered
 * date box.
 */
package cn.valrorio.book.pages.home.components

// Another version of the home sold filter (moved out of SoldFilter.kt unchanged, left out of the build): its filter bar
// composable with function references to handlers no file holds (onDateFieldClick, sold onFilterClick/onDateTypeClick), its
// date-picker confirm/open wrappers on signatures no file holds, and second copies of the date-type list, button and date box.

@Composable
fun SoldFilter(
    carType: String = "私家车",
    refreshSignal: Long = 0L,
    modifier: Modifier = Modifier,
    onAllProfitModified: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onShowDatePickerBoth: (DatePickerBothConfig) -> Unit = {},
    onHideDatePickerBoth: () -> Unit = {},
    onShowLabelPicker: (LabelPickerOptions) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // A counter used as a remember key below: bumping it forces selectedList to be rebuilt even
    // when soldParams is the same object.
    var refreshToken by remember { mutableIntStateOf(0) }
    val selectedDateType = remember { mutableStateOf("销售日期") }
    val startDate = remember { mutableStateOf("") }
    val endDate = remember { mutableStateOf("") }
    val pickerField = remember { mutableIntStateOf(START_DATE_FIELD) }
    // Read again on each recomposition rather than remembered, so the rows show the book's current
    // soldParams; the same object is also a key of selectedList.
    val soldParams = getBookManagerService().book.soldParams
    // Seeded once from the search text present at first composition; later changes to
    // soldParams.search do not reset it, because this remember has no key.
    var lastSubmittedSearch by remember { mutableStateOf(soldParams.search) }
    // Rebuilt whenever a local change bumps the token or the parent sends a new refresh signal.
    val selectedList = remember(refreshToken, refreshSignal, soldParams) { buildSelectedList(soldParams) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Search edits only act here when the text becomes empty, which bumps refreshToken so the
        // chosen list is rebuilt; non-empty text changes do nothing in this lambda.
        SoldFilterTopRow(
            search = soldParams.search,
            onGetcarPersonClick = ::onGetcarPersonClick,
            onSalePersonClick = ::onSalePersonClick,
            onSortClick = ::onSortClick,
            onFilterClick = ::onFilterClick,
            onSearchTextChange = { value ->
                if (value.isEmpty()) refreshToken += 1
            },
            onSearchFocus = ::onSearchFocus,
            onSearchSubmit = ::onSearchSubmit,
            onSearchBlur = ::onSearchBlur
        )
        // The shown type and dates are derived from soldParams through resolveDateType and the
        // display getters; the two date boxes differ only in the field constant passed to
        // onDateFieldClick.
        SoldFilterDateRow(
            dateType = resolveDateType(soldParams.dateType),
            startDate = getDisplayStartDate(soldParams),
            endDate = getDisplayEndDate(soldParams),
            onDateTypeClick = ::onDateTypeClick,
            onStartDateClick = { onDateFieldClick(START_DATE_FIELD) },
            onEndDateClick = { onDateFieldClick(END_DATE_FIELD) },
            onProfitClick = ::onProfitClick
        )
        // The chosen-conditions row is left out when buildSelectedList returns an empty list, so
        // the column shrinks by one row once every condition is gone.
        if (selectedList.isNotEmpty()) {
            // Clearing here only bumps refreshToken, which re-runs buildSelectedList on the
            // current soldParams; single items are removed through onRemoveSelectedClick.
            SoldFilterSelectedRow(
                selectedList = selectedList,
                loan = soldParams.loan,
                onRemoveClick = ::onRemoveSelectedClick,
                onClearClick = {
                    refreshToken += 1
                }
            )
        }
    }
}

/**
 * Date-type choices; the first entry equals the initial value of selectedDateType.
 */
private val soldDateTypeOptions = listOf(
    "销售日期",
    "收车日期",
    "上牌日期"
)

/**
 * Hands the picker result straight to onDatePickerBothConfirm with the start and end text states
 * and index states, in the same order.
 */
private fun soldFilterDatePickerConfirm(
    startText: MutableState<String>,
    endText: MutableState<String>,
    startIndex: MutableIntState,
    endIndex: MutableIntState,
    result: DatePickerBothResult,
) {
    onDatePickerBothConfirm(startText, endText, startIndex, endIndex, result)
}

private fun soldFilterDatePickerDismiss() {
    // 关闭时无需处理
}

/**
 * Opens the two-date picker on the start field by passing field index 0; openDatePickerBothEnd
 * makes the same call with 1.
 */
private fun openDatePickerBothStart(
    params: SoldFilterParams,
    function: (SoldFilterParams) -> Unit,
    startText: MutableState<String>,
    endText: MutableState<String>,
    labelText: MutableState<String>,
    startIndex: MutableIntState,
    endIndex: MutableIntState,
) {
    openDatePickerBothByField(params, function, startText, endText, labelText, startIndex, endIndex, 0)
}

private fun openDatePickerBothEnd(
    params: SoldFilterParams,
    function: (SoldFilterParams) -> Unit,
    startText: MutableState<String>,
    endText: MutableState<String>,
    labelText: MutableState<String>,
    startIndex: MutableIntState,
    endIndex: MutableIntState,
) {
    openDatePickerBothByField(params, function, startText, endText, labelText, startIndex, endIndex, 1)
}

// A text button with a trailing arrow icon.
@Composable
private fun SoldFilterButton(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = colorResource(id = R.color.color_333333),
    fontWeight: FontWeight? = null,
    contentStartPadding: Dp = 0.dp,
    contentEndPadding: Dp = 0.dp,
    pressedShape: RoundedCornerShape = RoundedCornerShape(0.dp),
    onClick: () -> Unit,
) {
    // The shape clips the pressed highlight from clickablePressed; padding comes after the click
    // modifier, so the padded space is part of the touch target.
    Row(
        modifier = modifier
            .height(35.dp)
            .clip(pressedShape)
            .clickablePressed(Color.Transparent, pressedShape, onClick)
            .padding(start = contentStartPadding, end = contentEndPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One line with an ellipsis when it does not fit; the size goes through
        // displayService.getFontSize so it follows that service's scaling.
        Text(
            text = text,
            color = textColor,
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = fontWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The arrow keeps color_333333 even when the caller changes textColor.
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(10.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
        )
    }
}

// A bordered, clickable box showing a date with auto-sized text and an arrow icon.
@Composable
private fun SoldDateBox(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Background, border and press highlight share the same 4dp rounded shape, so all three line
    // up.
    Row(
        modifier = modifier
            .height(30.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp))
            .border(0.5.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
            .clickablePressed(Color.Transparent, RoundedCornerShape(4.dp), onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the text take the width left beside the arrow. Auto-size steps the font
        // down in 0.5sp steps from the scaled 13 size to the scaled 9 size. Only when the smallest
        // size still does not fit is the text cut with an ellipsis.
        BasicText(
            text = text,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp),
            style = TextStyle(
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(13f).sp,
                textAlign = TextAlign.Center
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(
                minFontSize = displayService.getFontSize(9f).sp,
                maxFontSize = displayService.getFontSize(13f).sp,
                stepSize = 0.5.sp
            )
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.dp, end = 5.dp)
                .size(10.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
        )
    }
}

private val soldDateTypeOptions = listOf("销售日期", "收车日期", "上牌日期")

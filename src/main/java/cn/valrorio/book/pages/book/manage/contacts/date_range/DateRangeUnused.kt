package cn.valrorio.book.pages.book.manage.contacts.date_range

// Other versions of the date range page, moved out of DateRange.kt unchanged and left out of the build:
// - the page's own first handlers, rows, picker and bottom bar (one start/end range with FixedStart/StartQuick fields,
//   startTime/endTime, startKindLabel, submitDateRange, selectorResultInfo: no file holds them);
// - the second page form BookManageContactsDateRangePage(onBack) (rememberInjected: no file holds it), whose handlers the
//   page now runs, and its split list builders (addDateRangeItems, dateRangeItem, thirdSectionItem, top-level
//   openSelector/openDatePicker/setFixedDate: no file holds them).

// Handlers of the first version (replaced in the page by the second version's):
    fun saveDateRange() {
        scope.launch {
            // The page closes only when the save succeeds. On failure it stays open with the
            // edited values.
            val saved = submitDateRange(bookId, pageType, info, logger)
            if (saved) {
                onBack()
            }
        }
    }

    fun closeDatePicker() {
        // Clear the queued field as well as the open one, or the effect above would reopen a
        // picker right after it closes.
        pendingDatePickerField = null
        datePickerField = null
    }

    fun onSelectorConfirm(result: SelectSingleResult) {
        // Ignore a confirm that arrives with no selector field set. A null result from
        // selectorResultInfo leaves info unchanged.
        val field = selectorField ?: return
        selectorResultInfo(field, info, result)?.let { nextInfo ->
            info = nextInfo
        }
    }

    fun fixedValueOf(field: DateRangeField): String =
        if (field == DateRangeField.FixedStart) info.startTime else info.endTime


// List items of the first version:
                    item {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            DateRangeTitle(
                                    title = "可查看账本范围的开始时间",
                                    horizontalPadding = 21.dp,
                                    topPadding = 21.dp
                            )
                            DateRangeSingleSelectRow(
                                value = info.startKindLabel(startDate = "fixnodate"),
                                onClick = {
                                    selectorField = DateRangeField.StartQuick
                                    selectorController.open(
                                        selectedItem = info.startKindLabel(startDate = "fixnodate"),
                                        list = StartDateOptions
                                    )
                                }
                            )
                            // The start kind uses "fixadate" and the end kind uses "fixaday".
                            // These strings must match the values written in the picker's
                            // onConfirm, or the fixed-date row never appears.
                            if (info.startDate == "fixadate") {
                                DateRangeTitle(
                                        title = "选择固定的开始日期",
                                        horizontalPadding = 20.dp,
                                        topPadding = 20.dp
                                )
                                DateRangeSingleSelectRow(
                                    value = info.fixedStartDateDisplay(),
                                    onClick = { pendingDatePickerField = DateRangeField.FixedStart }
                                )
                            }

                            DateRangeTitle(
                                    title = "可查看账本范围的结束时间",
                                    horizontalPadding = 21.dp,
                                    topPadding = 21.dp
                            )
                            DateRangeSingleSelectRow(
                                value = info.endKindLabel(endDate = "fixnodate"),
                                onClick = {
                                    selectorField = DateRangeField.EndQuick
                                    selectorController.open(
                                        selectedItem = info.endKindLabel(endDate = "fixnodate"),
                                        list = EndDateOptions
                                    )
                                }
                            )
                            if (info.endDate == "fixaday") {
                                DateRangeTitle(title = "选择固定的结束日期")
                                DateRangeSingleSelectRow(
                                    value = info.fixedEndDateDisplay(),
                                    onClick = { pendingDatePickerField = DateRangeField.FixedEnd }
                                )
                            }
                        }
                    }
                }


                DateRangeBottomBar(
                        backgroundColor = themeColor,
                        cancelTextColor = Color.White,
                        confirmTextColor = primaryColor,
                        secondaryLineColor = separatorColor,
                        onSave = ::saveDateRange,
                        modifier = Modifier.align(Alignment.BottomCenter)
                )
        datePickerField?.let { field ->
            // 没有固定日期时默认今天
            val initialDate = fixedValueOf(field).ifBlank { currentDateText() }

            Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                val minYearValue = 1999

                // 设置最大年份为当前年+5
                val maxYearValue = LocalDate.now().year + 5

                DatePickerSingle(
                    value = initialDate,
                    minYear = minYearValue,
                    maxYear = maxYearValue,
                    defaultValue = initialDate,
                    showClear = false,
                    onConfirm = { result ->
                        info = if (field == DateRangeField.FixedStart) {
                            // Confirming a start date also forces the start kind to fixed, so the
                            // chosen date is always shown and kept.
                            info.copy(startDate = "fixadate", startTime = result.date)
                        } else {
                            // This must stay "fixaday", the same marker checked for the end row
                            // above.
                            info.copy(endDate = "fixaday", endTime = result.date)
                        }
                        closeDatePicker()
                    },
                    onCancel = ::closeDatePicker,
                    onDismiss = ::closeDatePicker
                )
            }
        }

@Composable
private fun DateRangeTitle(
    title: String,
    horizontalPadding: Dp = 20.dp,
    topPadding: Dp = 20.dp,
) {
    // Title text is lighter in dark mode; 0xFFA0A0A0 is used in dark mode and 0xFF8A8A8A in light
    // mode.
    val isDark = getDisplayService().isDarkMode.collectAsState().value
    val secondaryTextColor = if (isDark) Color(0xFFA0A0A0) else Color(0xFF8A8A8A)
    Text(
            text = title,
            modifier =
                    Modifier.padding(
                            start = horizontalPadding,
                            top = topPadding,
                            bottom = 12.dp
                    ),
            fontSize = 14.sp,
            color = secondaryTextColor
    )
}

@Composable
private fun DateRangeSingleSelectRow(value: String, onClick: () -> Unit) {
    val isDark = getDisplayService().isDarkMode.collectAsState().value
    val primaryTextColor = if (isDark) Color.White else Color(0xFF222222)
    val secondaryTextColor = if (isDark) Color(0xFFA0A0A0) else Color(0xFF8A8A8A)
    val primaryColor = colorResource(R.color.color_FFFFFF)
    // The whole 55dp row is clickable, not only the text.
    Box(
            modifier =
                    Modifier.fillMaxWidth()
                            .padding(horizontal = 20.dp)
                            .padding(bottom = 12.dp)
                            .height(55.dp)
                            .background(primaryColor, RoundedCornerShape(8.dp))
                            .clickable { onClick() },
            contentAlignment = Alignment.CenterStart
    ) {
        // The end padding of 44dp leaves room for the arrow so long values do not run under it.
        Text(
                text = value,
                modifier = Modifier.padding(start = 15.dp, end = 44.dp),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = primaryTextColor
        )
        Text(
                text = "›",
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 21.dp),
                fontSize = 20.sp,
                color = secondaryTextColor
        )
    }
}

@Composable
private fun DateRangeBottomBar(
    backgroundColor: Color,
    cancelTextColor: Color,
    confirmTextColor: Color,
    secondaryLineColor: Color,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bar is split into two equal halves, and only the right half saves. The left half holds
    // just the vertical divider at its right edge.
    Row(modifier = modifier.fillMaxWidth().background(backgroundColor)) {
        Box(modifier = Modifier.weight(1f).height(56.dp)) {
            Box(
                    modifier =
                            Modifier.align(Alignment.CenterEnd)
                                    .width(1.dp)
                                    .fillMaxHeight(0.58f)
                                    .background(secondaryLineColor)
            )
        }
        // This calls the same save as the nav bar's right button.
        Box(modifier = Modifier.weight(1f).height(56.dp).clickable(onClick = onSave)) {
            Text(
                    text = "保存",
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 15.sp,
                    color = confirmTextColor
            )
        }
    }
}


private val StartDateOptions = listOf(
    "不限制",
    "选择固定日期"
)

@Composable
fun BookManageContactsDateRangePage(onBack: () -> Unit) {
    var bookId by remember { mutableLongStateOf(0L) }
    var contactInfo by remember { mutableStateOf(DateRangeContactInfo()) }
    var saveMode by remember { mutableStateOf("保存") }
    var datePickerField by remember { mutableStateOf<DateRangeField?>(null) }
    var pendingField by remember { mutableStateOf<DateRangeField?>(null) }
    var selectorField by remember { mutableStateOf<DateRangeField?>(null) }
    var initializedBySticky by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val logger = rememberInjected<Logger>()
    val selectSingle = rememberInjected<SelectSingleController>()

    fun displayOf(field: DateRangeField): String = contactInfo.fieldValue(field).toDateDisplayLabel()
    fun fixedValueOf(field: DateRangeField): String = contactInfo.fieldValue(field).toFixedDateValue()

    fun validateDate(field: DateRangeField, date: String): Boolean {
        val result = validateDateRange(field, date, contactInfo)
        if (!result.ok) {
            Uni.showToast(result.message)
        }
        return result.ok
    }

    // Clearing pendingField too stops a queued field from reopening after an explicit close.
    fun closeDatePicker() {
        pendingField = null
        datePickerField = null
    }

    fun setFixedDate(field: DateRangeField, date: String) {
        // An invalid date leaves the picker open so the user can pick again.
        if (!validateDate(field, date)) return
        contactInfo = contactInfo.withField(field, "自定义日期-$date")
        closeDatePicker()
    }

    // Choosing a fixed date starts from today's date when it passes validation
    fun selectDateType(field: DateRangeField, option: String) {
        val today = currentDateText()
        val normalizedOption = when {
            field.isStartField() && option == "不限制" -> "不限制"
            field.isStartField() && validateDate(field, today) -> "自定义日期-$today"
            !field.isStartField() && option !in QuickEndOptions && validateDate(field, today) -> "自定义日期-$today"
            else -> option
        }
        // Only write when the value changes, so an unchanged pick does not replace the state.
        if (contactInfo.fieldValue(field) != normalizedOption) {
            contactInfo = contactInfo.withField(field, normalizedOption)
        }
    }

    fun openSelector(field: DateRangeField) {
        val options = if (field.isStartField()) StartDateOptions else EndDateOptions
        // Close any date picker so the selector and a picker are never shown together.
        closeDatePicker()
        selectorField = field
        selectSingle.open(
            SelectSingleOpenParams(
                defaultValue = displayOf(field),
                options = options,
            )
        )
    }

    fun openDatePicker(field: DateRangeField) {
        selectorField = null
        selectSingle.close()
        // Another field's picker is open: close it and keep this field pending
        if (datePickerField != null && datePickerField != field) {
            pendingField = field
            datePickerField = null
            return
        }
        pendingField = null
        datePickerField = field
    }

    fun onSelectorConfirm(result: SelectSingleResult) {
        // Confirmations that arrive with no selector field recorded are ignored.
        val field = selectorField ?: return
        // Prefer the label, since the options are plain labels. Fall back to value, and ignore a
        // blank result while still clearing the selector.
        val value = result.label.ifBlank { result.value }
        if (value.isNotBlank()) {
            selectDateType(field, value)
        }
        selectorField = null
    }

    fun validateBeforeSave(): Boolean {
        val checks = listOf(
            DateRangeField.StockStart,
            DateRangeField.SoldStart,
            DateRangeField.DailyStart,
        )
        // Start fields are checked before end fields, so the start-date message wins when both are
        // incomplete.
        checks.forEach {
            if (displayOf(it) == "选择固定日期" && fixedValueOf(it).isBlank()) {
                Uni.showToast("请选择开始日期")
                return false
            }
        }
        listOf(
            DateRangeField.StockEnd,
            DateRangeField.SoldEnd,
            DateRangeField.DailyEnd,
        ).forEach {
            if (displayOf(it) == "选择固定日期" && fixedValueOf(it).isBlank()) {
                Uni.showToast("请选择结束日期")
                return false
            }
        }
        return true
    }

    fun saveDateRange() {
        if (!validateBeforeSave()) return
        // bookId is checked before the mode, so even the local "选择" path needs a valid book.
        if (bookId <= 0L) {
            Uni.showFailToast("页面参数错误")
            return
        }
        val info = contactInfo
        // In "选择" mode the range is only handed back through a sticky event. Nothing is sent to
        // the server, and no target userId is required.
        if (saveMode == "选择") {
            EventUtil.fireSticky("contact-info.dateRange", info.toRouteMap())
            onBack()
            return
        }
        if (info.userId <= 0L) {
            Uni.showFailToast("页面参数错误")
            return
        }
        scope.launch {
            Uni.showLoading("请稍后...")
            try {
                val params = mapOf(
                    "userId" to getUserService().user.userId,
                    "bookId" to bookId,
                    "targetId" to info.userId,
                    "startDate" to info.startDate,
                    "endDate" to info.endDate,
                    "soldStartDate" to info.soldStartDate,
                    "soldEndDate" to info.soldEndDate,
                    "dailyStartDate" to info.dailyStartDate,
                    "dailyEndDate" to info.dailyEndDate,
                )
                val response = withContext(Dispatchers.IO) {
                    dateRangeResponse(params)
                }
                // Hide the loading indicator before either result toast. The catch path hides it
                // as well.
                Uni.hideLoading()
                if (response.responseCode() == 200) {
                    // On success, both the contact-info and contacts listeners get the same route
                    // map.
                    EventUtil.fireSticky("contact-info.dateRange", info.toRouteMap())
                    EventUtil.fireSticky("contacts.init", info.toRouteMap())
                    Uni.showSuccessToast("保存成功")
                    // Wait so the success toast is visible before leaving the page.
                    delay(1000)
                    onBack()
                } else {
                    Uni.showFailToast(response.responseMessage("保存失败"))
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                Uni.hideLoading()
                throw e
            } catch (e: Exception) {
                logger.error("[BookManageContactsDateRangePage] save date range error", e.message.orEmpty())
                Uni.hideLoading()
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }
}

// Lays out the stock and sold date-range sections, followed by a third section, as lazy list items.
fun LazyListScope.addDateRangeItems(
    color1: Color, color2: Color, color3: Color, color4: Color, color5: Color,
    contactInfo: MutableState<DateRangeContactInfo>,
    controller: SelectSingleController,
    startField: MutableState<DateRangeField>,
    endField: MutableState<DateRangeField>,
    pickerField: MutableState<DateRangeField>
) {
    // Each section is a separate lazy item. Its state reads happen inside the item's own content,
    // so a change to contactInfo recomposes only the items that read it.
    item {
        val displayStart = displayOf(contactInfo, DateRangeField.StockStart)
        val displayEnd = displayOf(contactInfo, DateRangeField.StockEnd)
        // The fixed values are read apart from the display text. The section gets both and uses
        // each for its own purpose.
        val fixedStart = fixedValueOf(contactInfo, DateRangeField.StockStart)
        val fixedEnd = fixedValueOf(contactInfo, DateRangeField.StockEnd)
        // Both sections pass the same start and end labels. Only the title and the hint, receive
        // date versus sale date, tell them apart.
        DateRangeSection(
            title = "库存",
            startLabel = "车辆开始日期",
            endLabel = "车辆结束日期",
            hint = "以收车日期计算",
            displayStart = displayStart,
            displayEnd = displayEnd,
            fixedStart = fixedStart,
            fixedEnd = fixedEnd,
            color1, color2, color3, color4, color5,
            onStartSelect = { openSelector(controller, startField, endField, pickerField, contactInfo, DateRangeField.StockStart) },
            onEndSelect = { openSelector(controller, startField, endField, pickerField, contactInfo, DateRangeField.StockEnd) },
            onStartPick = { openDatePicker(controller, pickerField, endField, startField, DateRangeField.StockStart) },
            onEndPick = { openDatePicker(controller, pickerField, endField, startField, DateRangeField.StockEnd) }
        )
    }
    // This mirrors the stock item, but every callback targets the Sold fields. Copying the stock
    // item without renaming those fields would make the sold controls edit the stock range.
    item {
        val displayStart = displayOf(contactInfo, DateRangeField.SoldStart)
        val displayEnd = displayOf(contactInfo, DateRangeField.SoldEnd)
        val fixedStart = fixedValueOf(contactInfo, DateRangeField.SoldStart)
        val fixedEnd = fixedValueOf(contactInfo, DateRangeField.SoldEnd)
        DateRangeSection(
            title = "已售",
            startLabel = "车辆开始日期",
            endLabel = "车辆结束日期",
            hint = "以销售日期计算",
            displayStart = displayStart,
            displayEnd = displayEnd,
            fixedStart = fixedStart,
            fixedEnd = fixedEnd,
            color1, color2, color3, color4, color5,
            onStartSelect = { openSelector(controller, startField, endField, pickerField, contactInfo, DateRangeField.SoldStart) },
            onEndSelect = { openSelector(controller, startField, endField, pickerField, contactInfo, DateRangeField.SoldEnd) },
            onStartPick = { openDatePicker(controller, pickerField, endField, startField, DateRangeField.SoldStart) },
            onEndPick = { openDatePicker(controller, pickerField, endField, startField, DateRangeField.SoldEnd) }
        )
    }
    item {
        // The third section gets the same controller and field states, so every section shares one
        // selector and picker.
        thirdSectionItem(color1, color2, color3, color4, color5, contactInfo, controller, startField, endField, pickerField)
    }
}

/**
 * 日常记账的起止日期设置项
 */
private fun LazyListScope.dateRangeItem(
    redColor: Color,
    textColor: Color,
    subTextColor: Color,
    placeholderColor: Color,
    cardBg: Color,
    contactInfo: MutableState<DateRangeContactInfo>,
    controller: SelectSingleController,
    selectorField: MutableState<DateRangeField>,
    pickerField: MutableState<DateRangeField>,
    fixedField: MutableState<DateRangeField>,
) {
    // The whole daily start/end section is one lazy-list item, so both rows and their optional
    // fixed-date rows are recomposed and scrolled as a unit.
    item {
        val dailyStartDisplay = displayOf(contactInfo, DateRangeField.DailyStart)
        val dailyEndDisplay = displayOf(contactInfo, DateRangeField.DailyEnd)
        val dailyStartFixedDate = fixedValueOf(contactInfo, DateRangeField.DailyStart)
        val dailyEndFixedDate = fixedValueOf(contactInfo, DateRangeField.DailyEnd)
        // The remember blocks have no keys, so each lambda keeps the controller and state objects
        // from its first composition; passing new instances later will not reach these handlers.
        val onDailyStartClick = remember {
            { openSelector(controller, selectorField, pickerField, fixedField, contactInfo, DateRangeField.DailyStart) }
        }
        val onDailyEndClick = remember {
            { openSelector(controller, selectorField, pickerField, fixedField, contactInfo, DateRangeField.DailyEnd) }
        }
        val onDailyStartPick = remember {
            { openDatePicker(controller, fixedField, pickerField, selectorField, DateRangeField.DailyStart) }
        }
        val onDailyEndPick = remember {
            { openDatePicker(controller, fixedField, pickerField, selectorField, DateRangeField.DailyEnd) }
        }

        // The start and end rows share scopeName and note and differ only in their suffix, display
        // text, fixed value and handlers.
        DateRangeSection(
            scopeName = "日常记账",
            startSuffix = "开始日期",
            endSuffix = "结束日期",
            note = "以支出/收款日期计算",
            startDisplay = dailyStartDisplay,
            endDisplay = dailyEndDisplay,
            startValue = dailyStartFixedDate,
            endValue = dailyEndFixedDate,
            redColor = redColor,
            textColor = textColor,
            subTextColor = subTextColor,
            placeholderColor = placeholderColor,
            cardBg = cardBg,
            onStartClick = onDailyStartClick,
            onEndClick = onDailyEndClick,
            onStartPick = onDailyStartPick,
            onEndPick = onDailyEndPick,
        )
    }
}

/**
 * 清除选中的字段
 */
private fun clearFirstField(state: MutableState<DateRangeField>) {
    // Passing null clears the selection for the given state holder; this and clearSecondField do
    // the same thing and differ only in which state the caller passes.
    setSelectedField(state, null)
}

/**
 * 清除选中的字段
 */
private fun clearSecondField(state: MutableState<DateRangeField>) {
    setSelectedField(state, null)
}

/**
 * 当固定日期选择完成时，更新对应的数据和选择状态
 * @param field 要设置的字段
 * @param result 选择的日期结果
 */
private fun onFixedDatePicked(
    field: DateRangeField,
    contactInfo: MutableState<DateRangeContactInfo>,
    selectorField: MutableState<DateRangeField>,
    pickerField: MutableState<DateRangeField>,
    result: DatePickerSingleResult
) {
    // Only result.date is used from the picker result; the field, contact info and both selection
    // states are handed on so setFixedDate can store the date and update the selection together.
    setFixedDate(contactInfo, selectorField, pickerField, field, result.date)
}


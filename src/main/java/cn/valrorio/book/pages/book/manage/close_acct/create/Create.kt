package cn.valrorio.book.pages.book.manage.close_acct.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.utils.Uni

import java.time.LocalDate

/**
 * Each of these strings is also the picker type id that the confirm handler gets back through
 * dateType. Only the daily block reuses its id as the visible category label; the stock and sold
 * blocks show shorter labels.
 */
private const val CLOSE_ACCT_DAILY_DATE_TYPE = "日常记账"
private const val CLOSE_ACCT_STOCK_DATE_TYPE = "库存车辆"
private const val CLOSE_ACCT_SOLD_DATE_TYPE = "已售车辆"
/**
 * Field index handed to the picker as activeDateField: 0 is the start date and 1 is the end date.
 */
private const val CLOSE_ACCT_START_DATE_FIELD = 0
private const val CLOSE_ACCT_END_DATE_FIELD = 1

/** 账本管理-封账新建/修改页。 */
@Composable
fun BookManageCloseAcctCreatePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Parsed once per params map. Re-parsing on every recomposition would rebuild the state object
    // and reset the unsaved-changes baseline keyed on it.
    val initialState = remember(params) { params.toCloseAcctInitialState() }
    // Invalid params end the page before any other state is created. The toast and onBack run
    // inside LaunchedEffect because calling them during composition would repeat them on every
    // recomposition.
    if (!initialState.valid) {
        LaunchedEffect(params) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
        return
    }

    val scope = rememberCoroutineScope()
    val bgColor = colorResource(R.color.color_F0F0F0)
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val blackColor = colorResource(R.color.color_000000)
    val grayColor = colorResource(R.color.color_8B8B8B)
    val tipColor = Color(0xFFC40000)

    // Both states are keyed on the parsed values, so navigating here with different params starts
    // fresh instead of keeping the previous edit.
    val bookId = remember(initialState.bookId) { mutableLongStateOf(initialState.bookId) }
    val info = remember(initialState.info) { mutableStateOf(initialState.info) }
    // One picker is shared by all three date blocks. showDatePicker loads the type, the current
    // start and end dates and the active field before opening it.
    val pickerShowing = remember { mutableStateOf(false) }
    val dateType = remember { mutableStateOf(CLOSE_ACCT_DAILY_DATE_TYPE) }
    val startDate = remember { mutableStateOf("") }
    val endDate = remember { mutableStateOf("") }
    val activeDateField = remember { mutableIntStateOf(CLOSE_ACCT_START_DATE_FIELD) }
    val submitting = remember { mutableStateOf(false) }
    // Captured once so the placeholder text stays stable across recompositions. monthValue has no
    // leading zero, so the third month renders as 3, not 03.
    val today = remember { LocalDate.now() }
    val titlePlaceholder = remember(today) { "填写标题  (例如：${today.year}年${today.monthValue}月封账)" }
    // A non-blank id means an existing record is being edited. That switches the titles and the
    // button text, and gives the right nav button its unseal text.
    val isUnsealMode = info.value.id.isNotBlank()

    // Compares the edited info against the state taken from initialState, so a back press with
    // edits can trigger the nav bar's confirm.
    val unsaved = rememberHasUnsavedChanges(
        info.value,
        key = initialState
    )

    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(bgColor)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(bgColor)
        ) {
            val navTitle = if (isUnsealMode) "修改封账" else "新建封账"
            // The nav bar's save and the bottom button both go through confirmSave with the same
            // submitting flag.
            NavBar(
                title = navTitle,
                onBackClick = onBack,
                rightTextColor = colorResource(R.color.color_333333),
                rightTextSize = 16,
                rightPlainText = if (isUnsealMode) "解封" else "",
                onRightClick = {
                    confirmUnseal(scope, submitting, bookId, onBack, info)
                },
                showUnsavedConfirm = unsaved,
                onSaveClick = {
                    confirmSave(info, scope, submitting, bookId, onBack)
                }
            )

            // weight(1f) lets only the form area scroll, while the nav bar stays fixed above it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(whiteColor)
                        .padding(top = 15.dp, bottom = 15.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    SectionTitle("一、封账标题", blackColor)
                    TitleInput(
                        value = info.value.name,
                        placeholder = titlePlaceholder,
                        blackColor = blackColor,
                        grayColor = colorResource(R.color.color_8B8B8B),
                        bgColor = bgColor,
                        onValueChange = { info.value = info.value.copy(name = it) }
                    )
                }

                HorizontalDivider(thickness = 0.5.dp, color = dividerColor)

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(whiteColor)
                        .padding(top = 15.dp, bottom = 15.dp)
                ) {
                    SectionTitle("二、封账日期范围", blackColor, modifier = Modifier.padding(bottom = 15.dp))

                    DateRangeBlock(
                        number = "1、",
                        categoryLabel = CLOSE_ACCT_DAILY_DATE_TYPE,
                        label = "封账日期范围(收支日期)",
                        data = info.value.daily,
                        tipColor = tipColor,
                        blackColor = blackColor,
                        grayColor = grayColor,
                        bgColor = bgColor,
                        onStartClick = {
                            showDatePicker(
                                type = CLOSE_ACCT_DAILY_DATE_TYPE,
                                field = CLOSE_ACCT_START_DATE_FIELD,
                                info = info,
                                dateType = dateType,
                                startDate = startDate,
                                endDate = endDate,
                                activeDateField = activeDateField,
                                pickerShowing = pickerShowing
                            )
                        },
                        onEndClick = {
                            showDatePicker(
                                type = CLOSE_ACCT_DAILY_DATE_TYPE,
                                field = CLOSE_ACCT_END_DATE_FIELD,
                                info = info,
                                dateType = dateType,
                                startDate = startDate,
                                endDate = endDate,
                                activeDateField = activeDateField,
                                pickerShowing = pickerShowing
                            )
                        }
                    )

                    InnerDivider(dividerColor)

                    DateRangeBlock(
                        number = "2、",
                        categoryLabel = "库存",
                        label = "车辆封账日期范围(收车日期)",
                        data = info.value.stock,
                        tipColor = tipColor,
                        blackColor = blackColor,
                        grayColor = grayColor,
                        bgColor = bgColor,
                        onStartClick = {
                            showDatePicker(
                                type = CLOSE_ACCT_STOCK_DATE_TYPE,
                                field = CLOSE_ACCT_START_DATE_FIELD,
                                info = info,
                                dateType = dateType,
                                startDate = startDate,
                                endDate = endDate,
                                activeDateField = activeDateField,
                                pickerShowing = pickerShowing
                            )
                        },
                        onEndClick = {
                            showDatePicker(
                                type = CLOSE_ACCT_STOCK_DATE_TYPE,
                                field = CLOSE_ACCT_END_DATE_FIELD,
                                info = info,
                                dateType = dateType,
                                startDate = startDate,
                                endDate = endDate,
                                activeDateField = activeDateField,
                                pickerShowing = pickerShowing
                            )
                        }
                    )

                    InnerDivider(dividerColor)

                    DateRangeBlock(
                        number = "3、",
                        categoryLabel = "已售",
                        label = "车辆封账日期范围(销售日期)",
                        data = info.value.sold,
                        tipColor = tipColor,
                        blackColor = blackColor,
                        grayColor = grayColor,
                        bgColor = bgColor,
                        onStartClick = {
                            showDatePicker(
                                type = CLOSE_ACCT_SOLD_DATE_TYPE,
                                field = CLOSE_ACCT_START_DATE_FIELD,
                                info = info,
                                dateType = dateType,
                                startDate = startDate,
                                endDate = endDate,
                                activeDateField = activeDateField,
                                pickerShowing = pickerShowing
                            )
                        },
                        onEndClick = {
                            showDatePicker(
                                type = CLOSE_ACCT_SOLD_DATE_TYPE,
                                field = CLOSE_ACCT_END_DATE_FIELD,
                                info = info,
                                dateType = dateType,
                                startDate = startDate,
                                endDate = endDate,
                                activeDateField = activeDateField,
                                pickerShowing = pickerShowing
                            )
                        }
                    )
                }

                CloseAcctTips(tipColor)

                // Extra bottom space so the last tips can scroll clear of BottomAction, which
                // overlays this column.
                Spacer(Modifier.height(200.dp))
            }
        }

        // Placed in the outer Box rather than the scrolling column, so it stays pinned to the
        // bottom edge.
        BottomAction(
            text = if (isUnsealMode) "修改封账" else "确定封账",
            tipColor = tipColor,
            dividerColor = dividerColor,
            onClick = {
                confirmSave(info, scope, submitting, bookId, onBack)
            },
            modifier = Modifier.align(Alignment.BottomCenter)
        )

        // The picker is composed only while open, so its configuration is rebuilt each time from
        // the current dateType and dates.
        if (pickerShowing.value) {
            // Exactly one type is passed and the type switch is hidden. The result therefore
            // always belongs to the block that opened the picker.
            DatePickerBoth(
                typeList = listOf(dateType.value),
                dateTypes = listOf(
                    DatePickerBothDateTypeConfig(
                        type = dateType.value,
                        pattern = "yyyy-MM-dd"
                    )
                ),
                defaultType = dateType.value,
                minYear = 1999,
                maxYear = LocalDate.now().year + 1,
                singleStartTime = startDate.value,
                singleEndTime = endDate.value,
                activeDateField = activeDateField.value,
                showTypeSwitch = false,
                onConfirm = { result ->
                    confirmDatePickerBoth(startDate, endDate, activeDateField, dateType, info, result)
                },
                onCancel = { pickerShowing.value = false }
            )
        }
    }

}

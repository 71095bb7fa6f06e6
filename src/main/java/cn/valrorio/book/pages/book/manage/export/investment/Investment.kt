package cn.valrorio.book.pages.book.manage.export.investment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

private const val EXPORT_RECORD_ROUTE = "pages/book/manage/export/record/record"

private const val EXPORT_TOKEN_API = "bill/generate/excel/token"

private const val PAY_TYPES_API = "accountBook/get/payTypes"

private const val EXPORT_INVESTMENT_API = "accountBook/export/investmentExcel"

private const val DATE_START_LIMIT = "1999-01-01"

private val InvestmentBillTypes = listOf(
    InvestmentBillType("全部", "全部"),
    InvestmentBillType("车辆账单", "车辆记账"),
    InvestmentBillType("日常账单", "日常记账")
)

@Composable
fun BookManageExportInvestmentPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BookManageExportInvestmentPage") }
    val scope = rememberCoroutineScope()
    val controller = remember { DatePickerController() }
    val accountController = remember { LabelPickerController() }
    // Computed once per composition. The first value seeds the start date and the second seeds the
    // end date.
    val monthRange = remember { currentMonthRange() }

    // Keyed on params so a new route map rebuilds the state. The effect below also reassigns it
    // when params change.
    val routeState = remember(params) { mutableStateOf(toInvestmentExportRouteState(params)) }
    // Not keyed, so it keeps the first bookId until the effect copies in a valid one. Invalid or
    // non-positive ids never overwrite it.
    val bookId = remember { mutableLongStateOf(routeState.value.bookId) }
    // "全部" is the default selection and equals the first entry of InvestmentBillTypes.
    val billType = remember { mutableStateOf("全部") }
    val dateType = remember { mutableStateOf("记账日期") }
    val startDate = remember { mutableStateOf(monthRange.first) }
    val endDate = remember { mutableStateOf(monthRange.second) }
    val account = remember { mutableStateOf("全部") }
    val payTypes = remember { mutableStateOf<List<String>>(emptyList()) }
    // Starts at zero and is handed to confirmExport with the other selections.
    val exportFileId = remember { mutableLongStateOf(0L) }
    // Which end of the range the date picker is currently editing
    val dateField = remember { mutableStateOf(DateField.START) }

    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val panelColor = colorResource(R.color.color_FFFFFF)
    val fieldBackgroundColor = colorResource(R.color.color_F0F0F0)
    val primaryColor = colorResource(R.color.color_000000)
    val secondaryColor = colorResource(R.color.color_333333)
    val tertiaryColor = colorResource(R.color.color_606060)
    val borderColor = colorResource(R.color.color_DCDCDC)
    val accentColor = colorResource(R.color.color_C40000)
    val white = colorResource(R.color.color_FFFFFF)

    // Runs again whenever params change. Pay types are loaded only for a valid route with a bookId
    // above zero. Anything else shows a toast and leaves the page without loading.
    LaunchedEffect(params) {
        routeState.value = toInvestmentExportRouteState(params)
        if (routeState.value.valid && routeState.value.bookId > 0L) {
            bookId.value = routeState.value.bookId
            loadPayTypes(scope, bookId, payTypes, logger, account, routeState.value.bookId)
        } else {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        Column(modifier = Modifier.fillMaxSize().background(backgroundColor)) {
            NavBar(
                title = "导出账本流水",
                rightText = "导出记录",
                rightTextSize = 16,
                onBack = onBack,
                onRightClick = {
                    onNavigate(EXPORT_RECORD_ROUTE, buildMap { put("bookId", bookId.value) })
                },
            )
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).background(backgroundColor)
            ) {
                AccountRow(
                    account = account.value,
                    panelColor = panelColor,
                    fieldBackgroundColor = fieldBackgroundColor,
                    primaryColor = primaryColor,
                    secondaryColor = secondaryColor,
                    onClick = {
                        openAccountPicker(accountController, payTypes, account)
                    }
                )
                SectionTitle("导出账单类型", tertiaryColor)
                BillTypeRow(billType.value, panelColor, secondaryColor) { billType.value = it }
                SectionTitle("导出账单日期", tertiaryColor)
                DateRangeWithTypeRow(
                    dateType = dateType.value,
                    startDate = startDate.value,
                    endDate = endDate.value,
                    panelColor = panelColor,
                    textColor = secondaryColor,
                    borderColor = borderColor,
                    onToggle = {
                        toggleDateType(dateType)
                    },
                    onStart = {
                        dateField.value = DateField.START
                        controller.open(DateField.START.name, startDate.value, DATE_START_LIMIT, endDate.value)
                    },
                    onEnd = {
                        dateField.value = DateField.END
                        controller.open(DateField.END.name, endDate.value, startDate.value, "2099-12-31")
                    }
                )
                Box(modifier = Modifier.fillMaxWidth().padding(top = 125.dp), contentAlignment = Alignment.Center) {
                    ExportButton(
                        accentColor = accentColor,
                        white = white,
                        onClick = {
                            confirmExport(
                                scope = scope,
                                bookId = bookId,
                                logger = logger,
                                billType = billType,
                                dateType = dateType,
                                startDate = startDate,
                                endDate = endDate,
                                account = account,
                                exportFileId = exportFileId,
                            )
                        }
                    )
                }
            }
        }
        // Declared last inside the Box so the pickers draw on top of the page content.
        LabelDatePicker(state = controller)
        LabelPicker(state = accountController)
    }
}

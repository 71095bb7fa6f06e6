package cn.valrorio.book.pages.book.manage.contacts.date_range

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
            } catch (e: Exception) {
                logger.error("[BookManageContactsDateRangePage] save date range error", e.message.orEmpty())
                Uni.hideLoading()
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }
}

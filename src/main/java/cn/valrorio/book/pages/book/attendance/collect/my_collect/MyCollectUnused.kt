/*
 * Provides month paging and navigation helpers for the personal attendance collect page, plus a
 * dialog whose body depends on setType. The month buttons shift the shown date by one month from
 * nowDate, falling back to today's date text when it is blank, and hand the new full date to
 * getData in a coroutine. The record openers pass the selected target's user id, or userId when
 * the target has no positive id. The dialog keeps no state of its own: the caller owns the
 * selected result, receives changes through onResultChange and acts on onConfirm or onCancel.
 */
package cn.valrorio.book.pages.book.attendance.collect.my_collect
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookContactService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.PickerResult
import cn.valrorio.core.services.getHttpManager
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.State
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.services.displayService
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.material3.HorizontalDivider
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun BookAttendanceCollectMyCollectMyCollectPage(pageContext: PageContext) {
    // The logger is rebuilt only when pageContext changes.
    val logger = remember(pageContext) { Logger(pageContext) }

    // Moves back one month from nowDate.fullDate, or from currentDateText() when that is blank,
    // and passes on only the fullDate of the computed date.
    fun pre() {
        val newDate = getMyCollectCalendarDate(
            dateValue = nowDate.fullDate.ifBlank { currentDateText() },
            addCount = -1L,
            unit = MyCollectDateUnit.MONTH,
        ).fullDate
        // getData suspends, so it is launched, and pre returns before any data arrives.
        scope.launch { getData(newDate) }
    }

    fun next() {
        // Works the same as pre, with a step of plus one month.
        val newDate = getMyCollectCalendarDate(
            dateValue = nowDate.fullDate.ifBlank { currentDateText() },
            addCount = 1L,
            unit = MyCollectDateUnit.MONTH,
        ).fullDate
        scope.launch { getData(newDate) }
    }

    // Falls back to the current user when no target user is selected.
    fun openAskoffRecords() {
        // A target user id of 0 or below falls back to userId; with no target chosen, for example,
        // the records for userId open.
        navigator(
            "pages/book/attendance/askoff/records/records",
            mapOf("targetId" to (target.userId.takeIf { it > 0L } ?: userId)),
        )
    }

    fun openRouteRecords(date: String = currentDateText()) {
        // A blank date argument is replaced by currentDateText(), so an omitted date and an empty
        // date both open today's route records, with the same target rule as above.
        navigator(
            "pages/book/attendance/route/route/route",
            mapOf("date" to date.ifBlank { currentDateText() }, "targetId" to (target.userId.takeIf { it > 0L } ?: userId)),
        )
    }

    suspend fun hasRouteRecords(date: String): Boolean {
        // Without a positive user id and a positive book id, no request is sent and the answer is
        // false.
        if (userId <= 0L || currentBook.bookId <= 0L) return false
        return try {
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "attendance/get/routeRecords",
                    mapOf("userId" to userId, "bookId" to currentBook.bookId, "date" to date),
                )
            }
            // True only when the response code is 200 and the unwrapped data holds at least one
            // record row. Any thrown error yields false, so a failed call reads the same as a day
            // with no records.
            response.responseCode() == 200 && response["data"].unwrapData().toRecordRows().isNotEmpty()
        } catch (_: Throwable) {
            false
        }
    }

    suspend fun openApprovalPage(approval: Map<String, Any?>) {
        // Navigation errors are caught here and logged with their message, and the user sees a
        // short failure toast; nothing reaches the caller.
        try {
            navigator("pages/book/attendance/approval/approval", approval)
        } catch (e: Throwable) {
            logger.error("[CollectMyCollect] open approval page error", e.message ?: "")
            Uni.showToast("打开失败")
        }
    }

}

// Attendance record and approval loaders for the collect page, plus the patch-clock opener.
// Used here, declared elsewhere in this file:
//   private fun Map<String, Any>.responseCode(): Int
//   private fun Map<String, Any>.responseMsg(fallback: String): String
//   private fun Any?.unwrapData(): Any?
//   suspend fun openApprovalPage(navigateState, logger, map)

@Composable
private fun MyCollectStatusDialog(
    setType: String,
    result: String,
    onResultChange: (String) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // In dark mode both the normal text color and the red text color become white.
    val isDarkMode = isSystemInDarkTheme()
    val textColor = if (isDarkMode) Color.White else colorResource(R.color.color_000000)
    val redColor = if (isDarkMode) Color.White else colorResource(R.color.color_C40000)
    // Dismissing the dialog by back press or by an outside tap runs the same onCancel as the
    // cancel button.
    Dialog(onDismissRequest = onCancel) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colorResource(R.color.color_FFFFFF)),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A setType of "0" selects the parking status title and body; every other value
                // selects the second layout.
                Text(
                    if (setType == "0") "停车状态处理" else "代开设置",
                    color = textColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                if (setType == "0") {
                    Text("请选择本驾车记录的停车状态", color = textColor, fontSize = displayService.getFontSize(13f).sp)
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // Each option row is clickable across its half of the width as well as
                        // through its RadioButton, and both report "1" or "2" through
                        // onResultChange. The radio shows as selected only when result matches
                        // exactly.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { onResultChange("1") }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = result == "1", onClick = { onResultChange("1") })
                            Text("停车运行(其他车)", color = textColor, fontSize = displayService.getFontSize(13f).sp)
                        }
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { onResultChange("2") }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = result == "2", onClick = { onResultChange("2") })
                            Text("停车熄火", color = textColor, fontSize = displayService.getFontSize(13f).sp)
                        }
                    }
                } else {
                    // Any other setType shows the red notice and MyCollectCardCertTypeSelector
                    // without a divider; result plays no part in this branch.
                    Text("请选确定人，车辆锁车后才能代开", color = redColor, fontSize = displayService.getFontSize(13f).sp)
                    MyCollectCardCertTypeSelector(showDivider = false)
                }
                // The two buttons share the width equally with a 20 dp gap, placed 50 dp below the
                // options.
                Row(
                    modifier = Modifier
                        .padding(top = 50.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    Button(
                        onClick = onCancel,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.color_898989)),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("取消", color = textColor, fontSize = displayService.getFontSize(15f).sp)
                        }
                    }
                    // onConfirm takes no value, so the caller must read the choice from the result
                    // it passed in.
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.color_2979FF)),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("确定", color = textColor, fontSize = displayService.getFontSize(15f).sp)
                        }
                    }
                }
            }
        }
    }
}

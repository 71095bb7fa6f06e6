/*
 * Holds the state and actions for approving or rejecting a leave request, plus two card
 * composables that lay out the request and the applicant as label and value rows. An agree or
 * reject tap goes through onHandleClick, which checks the record id and asks for confirmation in a
 * modal; only a confirmed choice reaches requestHandle. requestHandle checks the in-flight flag,
 * the record id and the user id, then sends the result on the IO dispatcher. On success it shows a
 * toast, waits a second and leaves through the latest back handler. That handler starts as the
 * navigation's and is replaced by the one taken from the object UniPage hands to its lambda.
 */
package cn.valrorio.book.pages.book.attendance.askoff.approval
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import cn.valrorio.common.services.getUserService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ImageThumb
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import java.math.RoundingMode
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle
import kotlin.text.isBlank
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.services.getBookService
import cn.valrorio.core.services.getHttpManager
import org.json.JSONArray
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import org.json.JSONObject

@Composable
fun BookAttendanceAskoffApprovalApprovalPage(textAlignCenter: String = "center", arguments: Map<String, Any?>? = null, navigation: UniNavigation = Uni.getCurrentPage()) {
    // Holds the request being handled; both handlers treat an id of 0 or below as a missing
    // record.
    var askoff by remember { mutableStateOf(AskoffInfo()) }
    var managers by remember { mutableStateOf(emptyList<AskoffManager>()) }
    // Set while a submission runs. The finally block clears it on every exit path, including a
    // failed response code and a thrown error.
    var submitting by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Starts as the navigation's back handler and is swapped by the UniPage lambda below. Because
    // it is state, the swap reaches latestOnBack through rememberUpdatedState.
    var currentOnBack by remember { mutableStateOf(navigation::onBack) }
    // The coroutine below always calls the most recent back handler
    val latestOnBack by rememberUpdatedState(currentOnBack)

    UniPage {
        currentOnBack = it::onBack

    }

    fun requestHandle(result: String) {
        // A second call while a request is running returns silently, without a toast.
        if (submitting) return
        if (askoff.id <= 0L) {
            Uni.showToast("请假记录不存在")
            return
        }
        if (getUserService().user.userId <= 0L) {
            Uni.showToast("用户信息异常，请重新登录")
            return
        }
        coroutineScope.launch {
            submitting = true
            Uni.showLoading()
            try {
                // The request runs off the main thread and passes both the result text and the
                // whole askoff record to approvalResponse.
                val response = withContext(Dispatchers.IO) {
                    approvalResponse(result, askoff)
                }
                // A code other than SUBMIT_SUCCESS_CODE shows the server message, or the fallback
                // text, and returns from the coroutine. The finally block still hides the loading
                // dialog and clears the flag.
                if (response.responseCode() != SUBMIT_SUCCESS_CODE) {
                    Uni.showToast(response.messageText("处理失败"))
                    return@launch
                }
                // The toast prefixes the result, so an agree shows 已同意 and a reject shows 已拒绝.
                Uni.showToast("已" + result)
                // Waits one second so the toast can be read before the page closes.
                delay(1000)
                latestOnBack()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                Uni.showToast("网络异常，请稍后再试")
            } finally {
                Uni.hideLoading()
                submitting = false
            }
        }
    }

    fun onHandleClick(result: String) {
        if (askoff.id <= 0L) {
            Uni.showToast("请假记录不存在")
            return
        }
        // The modal text wraps the result; an agree, for example, asks 确定同意吗？. The id check above
        // avoids asking about a missing record.
        Uni.showModal(
            title = "提示",
            contentText = "确定" + result + "吗？",
            showCancel = true,
            confirmText = "确定",
            cancelText = "取消",
        ) {
            // Cancelling the modal ends the flow with no request.
            if (it.confirm) {
                requestHandle(result)
            }
        }
    }

    fun onReasonChanged(value: String) {
        // Input beyond ASKOFF_REASON_MAX_LENGTH characters is cut off rather than rejected. The
        // record is replaced by a copy so the state change is observed.
        askoff = askoff.copy(reason = value.take(ASKOFF_REASON_MAX_LENGTH))
    }

    fun onAgreeClick() {
        onHandleClick("同意")
    }

    fun onRejectClick() {
        onHandleClick("拒绝")
    }

}


@Composable
internal fun AskoffInfoCard(info: AskoffInfo) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 15.dp, start = 15.dp, end = 15.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.color_ffffff))
            .padding(bottom = 15.dp),
    ) {
        AskoffInlineRow(stringResource(R.string.applicant), info.applicant.userName)
        // When center is true the start and end times show hours and minutes; otherwise they show
        // only the date.
        val pattern = if (info.center) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd"
        AskoffInlineRow(
            stringResource(R.string.startTime),
            DateTimeFormatter.ofPattern(pattern).format(info.startDateTime),
        )
        AskoffInlineRow(
            stringResource(R.string.endTime),
            DateTimeFormatter.ofPattern(pattern).format(info.endDateTime),
        )
        // After the type name, the duration is rounded half-up to one decimal and followed by the
        // day label in parentheses. For example, 1.25 shows as 1.3 and 0.5 stays 0.5.
        AskoffInlineRow(
            stringResource(R.string.askoffInfo),
            "${info.overtyp.overtypName}(${
                info.duration.setScale(
                    1,
                    RoundingMode.HALF_UP,
                )
            }${stringResource(R.string.day)})",
        )
        // The apply time always shows seconds, whatever center holds.
        AskoffInlineRow(
            stringResource(R.string.applyTime),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(info.crteDttm),
        )
        AskoffBlockRow(stringResource(R.string.reason), info.rsn)
        // The image row appears only when there is at least one image. A tap hides the keyboard
        // first, then previews the whole list starting at the tapped index.
        if (info.imgList.size > 0) AskoffImgRow(info.imgList) { i ->
            Uni.hideKeyboard()
            Uni.previewImage(info.imgList, i)
        }
    }
}

@Composable
internal fun AskoffUserCard(user: AskoffUser) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 15.dp, start = 15.dp, end = 15.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.color_ffffff))
            .padding(bottom = 15.dp),
    ) {
        // The organisation, duty and job rows always show, even when blank. The gender, age and
        // job number rows are skipped when blank or not positive.
        Portrait(user, 50)
        AskoffInlineRow(stringResource(R.string.orgName), user.orgName)
        AskoffInlineRow(stringResource(R.string.duty), user.duty)
        AskoffInlineRow(stringResource(R.string.job), user.job)
        if (user.gender.isNotBlank()) AskoffInlineRow(stringResource(R.string.gender),
            genderText(user.gender))
        if (user.age > 0) AskoffInlineRow(stringResource(R.string.age), user.age.toString())
        if (user.jobNo.isNotBlank()) AskoffInlineRow(stringResource(R.string.jobNo), user.jobNo)
    }
}

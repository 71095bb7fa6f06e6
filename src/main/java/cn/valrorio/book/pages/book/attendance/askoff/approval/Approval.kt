/*
 * Shows one leave request for approval and sends the approver's agree or refuse decision. The
 * route params are parsed leniently into an AskoffInfo, and its groupId (taken from the route or,
 * when missing, from the attendance settings request) is used to fetch the group's managers. The
 * askoff status, the book role and that manager list decide whether the remark editor and the
 * bottom buttons appear. The remark typed in the editor is kept inside the askoff state and sent
 * with the decision through handleAskoffApprovalAction, which closes the page after success. The
 * helpers below turn loosely typed maps, JSON objects, arrays and strings into the values the page
 * needs, falling back to empty or zero values instead of throwing.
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

private const val API_GET_SETTING = "attendance/get/setting"
private const val API_HANDLE_ASKOFF = "attendance/handle/askoff"
private const val API_MANAGER_LIST = "attendance/group/manager/list"

// === 外部路由入口 ===

@Composable
fun Approval(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }) {
    // Forwards to the full page with its default modifier; the wrappers below differ only in name,
    // so any of them can serve as a route entry.
    BookAttendanceAskoffApprovalApprovalPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun AttendanceAskoffApprovalApprovalPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }) {
    BookAttendanceAskoffApprovalApprovalPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookAttendanceAskoffApprovalApprovalPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }) {
    BookAttendanceAskoffApprovalApprovalPage(params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Page state lives here: askoff holds the parsed request and the remark being edited, and managers
 * holds the group's manager list. The layout stacks the nav bar, a weighted scroll area with the
 * status badge overlaid at its top centre, and, only when canApprove holds, an action bar fixed
 * below the scroll area.
 */
@Composable
fun BookAttendanceAskoffApprovalApprovalPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Wrapped with rememberUpdatedState so the effect and the delayed close after a decision call
    // the newest onBack, even if the caller passes a new lambda while a request is in flight.
    val latestOnBack by rememberUpdatedState(onBack)
    // Starts as a default AskoffInfo, so the card renders empty fields until the effect fills it.
    var askoff by remember { mutableStateOf(AskoffInfo()) }
    var managers by remember { mutableStateOf<List<AskoffManager>>(emptyList()) }
    val submitting = remember { mutableStateOf(false) }
    // A pending request can be handled by book admins or by a manager of its group.
    val canApprove = remember(askoff.status, managers, bookManagerService.book.bookRole, userService.user.userId) {
        // Recomputed only when a remember key changes. The role check trims the book role and
        // accepts the exact string 管理员, or manager in any case; otherwise the current user must
        // appear in the filtered manager list. A request whose status is not 0 never shows the
        // editor or buttons.
        askoff.status == 0 && (
            bookManagerService.book.bookRole.trim() == "管理员" ||
                bookManagerService.book.bookRole.trim().lowercase() == "manager" ||
                managers.any { it.userId == userService.user.userId }
            )
    }
    // Keyed on params, so a new route map reruns parsing and the manager fetch. A route without a
    // usable askoff shows a toast and leaves the page at once.
    LaunchedEffect(params) {
        params.toAskoffRouteState().let { route ->
            if (!route.valid) {
                Uni.showToast("参数错误")
                latestOnBack()
            } else {
                // Set before the network calls so the card appears while the group id and managers
                // are still loading; until managers arrive, only the book role can make canApprove
                // true.
                askoff = route.askoff
                // ensureGroupId returns 0 when it finds no group, and getManagers then returns an
                // empty list without sending a request.
                managers = getManagers(ensureGroupId(route.groupId))
            }
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "申请请假",
            onBackClick = latestOnBack
        )
        // Weight 1f gives this box the height left between the nav bar and the action bar, so the
        // buttons stay in place while the details scroll.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AskoffInfoCard(info = askoff)
                if (canApprove) {
                    // Each edit is written back into askoff through copy, and the decision
                    // handlers read the remark from there.
                    AskoffApprovalRemarkEditor(
                        value = askoff.remarks,
                        onChange = { askoff = askoff.copy(remarks = it) }
                    )
                }
                Spacer(modifier = Modifier.height(100.dp))
            }
            // Drawn after the scroll column inside the same Box, so the badge overlays the card's
            // top and does not scroll with it.
            if (askoff.shouldShowStatusImage()) {
                Image(
                    painter = painterResource(askoff.statusImageRes()),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .size(70.dp)
                )
            }
        }
        if (canApprove) {
            // Each tap launches a request in the composition's scope with the askoff value current
            // at click time, remark included; the two buttons differ only in isApprove.
            AskoffBottomActions(
                onAgree = {
                    scope.launch {
                        handleAskoffApprovalAction(
                            askoff = askoff,
                            isApprove = true,
                            remarks = askoff.remarks ?: "",
                            onBack = latestOnBack,
                            amountDisplay = ""
                        )
                    }
                },
                onRefuse = {
                    scope.launch {
                        handleAskoffApprovalAction(
                            askoff = askoff,
                            isApprove = false,
                            remarks = askoff.remarks ?: "",
                            onBack = latestOnBack,
                            amountDisplay = ""
                        )
                    }
                }
            )
        }
    }
}

const val ASKOFF_REASON_MAX_LENGTH = 500
/**
 * The response code that handleAskoffApprovalAction treats as success; the other requests compare
 * against the literal 200.
 */
const val SUBMIT_SUCCESS_CODE = 200

// The card that summarises one leave request.
@Composable
private fun AskoffInfoCard(info: AskoffInfo) {
    // The top row pairs the asker's portrait, name and phone with the day count, followed by the
    // date range, creation time and reason. The approval remark and the approver row appear only
    // when status is not 0, and the thumbnail strip only when the request has images.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
                Portrait(
                    info.asker,
                    40
                )
                Column(
                    modifier = Modifier.padding(start = 7.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = info.asker.name,
                        color = colorResource(R.color.color_000000),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        text = info.asker.phone,
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // daysText drops the decimal part for whole days, so 2.0 shows as 2 and 1.5 as 1.5.
            Text(
                text = "请假：${info.daysText()}天",
                color = colorResource(R.color.color_C40000),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        AskoffInlineRow("请假日期范围:", "${info.startDate} ~ ${info.endDate}")
        // textOrNone trims the value and swaps a blank one for a fixed placeholder, so the row
        // never renders empty.
        AskoffBlockRow("提交申请时间:", info.createTime.textOrNone())
        AskoffBlockRow("请假原因:", info.reason.textOrNone())
        if (info.status != 0) {
            AskoffBlockRow("审批备注:", info.remarks.textOrNone())
        }
        if (info.imgList.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().height(65.dp).padding(start = 15.dp, top = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Thumbnails load through thumbUrl, but a tap previews the unmodified imgList
                    // starting at this index.
                    info.imgList.forEachIndexed { index, token ->
                        ImageThumb(
                            src = token.thumbUrl(),
                            modifier = Modifier.clickable { onImageClick(info, index) },
                            imageWidth = 50.dp,
                            imageHeight = 50.dp,
                            objectFit = ContentScale.Fit
                        )
                    }
                }
            }
        }
        if (info.status != 0) {
            Text(
                text = "审批人",
                modifier = Modifier.padding(start = 15.dp, top = 15.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = 14.sp,
            )

            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 10.dp, bottom = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Portrait(
                    info.approver,
                    30
                )
                Text(
                    text = info.approver.name,
                    modifier = Modifier.padding(start = 7.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // approvalTime comes from the approvalTime key or, when that is blank, from
                // approvalDate in parseAskoff.
                Text(
                    text = info.approvalTime,
                    modifier = Modifier.padding(start = 12.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Label on the left, value right-aligned in the remaining width and cut with an ellipsis after two
 * lines.
 */
@Composable
private fun AskoffInlineRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = 14.sp,
            maxLines = 1,
        )
        Text(
            text = value,
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            color = colorResource(R.color.color_000000),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * Label above value; the value spans the full width and wraps with no line limit, which suits free
 * text such as the reason.
 */
@Composable
private fun AskoffBlockRow(label: String, value: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp),
    ) {
        Text(
            text = label,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = 14.sp,
            maxLines = 1,
        )
        Text(
            text = value,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            color = colorResource(R.color.color_000000),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
            lineHeight = 22.sp,
        )
    }
}

/**
 * size is in dp. The frame image fills the box and the photo is 3dp smaller, so for size 40 the
 * photo is 37dp with a corner radius of 18dp (37 / 2 in integer division), which makes it round. A
 * blank portrait falls back to the bundled default image.
 */
@Composable
private fun Portrait(user: AskoffUser, size: Int) {
    Box(
        modifier = Modifier.size(size.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
        // The portrait is drawn slightly smaller than its background frame
        if (user.portrait.isBlank()) {
            Image(
                painter = painterResource(R.drawable.default_portrait),
                contentDescription = null,
                modifier = Modifier
                    .size((size - 3).dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            ImageThumb(
                user.portrait,
                imageWidth = (size - 3).dp,
                imageHeight = (size - 3).dp,
                imageBorderRadius = ((size - 3) / 2).dp,
            )
        }
    }
}

/**
 * Holds no state of its own: the text comes in as value and every change goes out through
 * onChange. The inner box is 92% of the width and takes its height from approvalRemarksHeightDp,
 * so it grows with the text, and the field scrolls when the content is taller than that.
 */
@Composable
private fun AskoffApprovalRemarkEditor(
    value: String,
    onChange: (String) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 15.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(value.approvalRemarksHeightDp().dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .padding(10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                textStyle = TextStyle(
                    color = colorResource(R.color.color_000000),
                    fontSize = 15.sp,
                    lineHeight = 22.sp
                ),
                decorationBox = { innerTextField ->
                    // Placeholder while no remark has been entered
                    if (value.isBlank()) {
                        Text(
                            text = "审批人备注",
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = 15.sp
                        )
                    }
                    innerTextField()
                }
            )
        }
    }
}

/**
 * navigationBarsPadding keeps the buttons above the system navigation bar; the equal weights split
 * the width evenly around a 15dp gap.
 */
@Composable
private fun AskoffBottomActions(
    onRefuse: () -> Unit,
    onAgree: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .navigationBarsPadding()
            .padding(horizontal = 15.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AskoffActionButton(
            text = "拒绝",
            background = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.weight(1f),
            onClick = onRefuse
        )
        Spacer(Modifier.width(15.dp))
        AskoffActionButton(
            text = "同意",
            background = colorResource(R.color.color_C40000),
            modifier = Modifier.weight(1f),
            onClick = onAgree
        )
    }
}

/**
 * A corner radius of 21dp is half of the 42dp height, which gives the button pill-shaped ends. The
 * caller's modifier comes first, so its weight applies before the fixed height.
 */
@Composable
private fun AskoffActionButton(text: String, background: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier.height(42.dp).clip(RoundedCornerShape(21.dp)).background(background).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(text, color = colorResource(R.color.color_save_text), fontSize = 17.sp, fontWeight = FontWeight.Bold) }
}

// Sends the approver's decision on the leave request; the page closes a second after it succeeds.
private suspend fun handleAskoffApprovalAction(
    askoff: AskoffInfo,
    isApprove: Boolean,
    remarks: String,
    onBack: () -> Unit,
    amountDisplay: String
) {
    // The chosen word is both sent as the result field and reused in the success toast.
    val result = if (isApprove) "同意" else "拒绝"
    // Shown before the try, so the finally block hides it on every path, including the early
    // return and the exception branch.
    Uni.showLoading()
    try {
        // Only the post runs on Dispatchers.IO; the toasts, the delay and onBack run back on the
        // caller's dispatcher.
        val response = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                "attendance/handle/askoff",
                mapOf("id" to askoff.id, "userId" to getUserService().user.userId, "remarks" to remarks, "result" to result)
            )
        }
        // responseCode reads code and then status, so a reply that carries only status 200 also
        // passes.
        if (response.responseCode() != SUBMIT_SUCCESS_CODE) {
            Uni.showToast(response.messageText("处理失败"))
            return
        }
        Uni.showToast("已$result")
        // Keeps the page open for one second so the toast can be seen; the loading indicator is
        // hidden only after this wait and onBack.
        delay(1000)
        onBack()
    } catch (_: Exception) {
        // Any exception from the request or from reading its reply lands here and leaves the page
        // open.
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

private fun onImageClick(info: AskoffInfo, index: Int) {
    Uni.previewImage(info.imgList, index)
}

/**
 * A positive route id is returned with no request. Otherwise it needs a positive current user id
 * and book id and asks the settings endpoint with groupId 0; a non-200 reply, a missing or
 * non-positive id, or any exception gives 0.
 */
private suspend fun ensureGroupId(routeGroupId: Long): Long {
    if (routeGroupId > 0L) return routeGroupId
    val userId = getUserService().user.userId
    val bookId = getBookService().bookId
    if (userId <= 0L || bookId <= 0L) return 0L
    return try {
        val response = getHttpManager().post("attendance/get/setting", mapOf("userId" to userId, "bookId" to bookId, "groupId" to 0L)) as Map<String, Any?>
        if (response.responseCode() != 200) return 0L
        val data = response.responseData()
        // The group id may sit directly in the data or inside its "setting" object.
        data?.firstLong("groupId")?.takeIf { it > 0L } ?: data?.mapValue("setting")?.firstLong("groupId")?.takeIf { id -> id > 0L } ?: 0L
    } catch (e: Exception) {
        0L
    }
}

/**
 * Returns an empty list for any non-positive id, a non-200 reply or an exception, so callers never
 * see a failure. Records are kept only with a positive userId and either a truthy manager flag or
 * a role equal to 管理员 or to manager in any case: {userId: 7, role: "Manager"} is kept, while
 * {userId: 0, manager: true} is dropped.
 */
private suspend fun getManagers(groupId: Long): List<AskoffManager> {
    val userService = getUserService()
    val userId = userService.user.userId
    val bookId = getBookService().bookId
    if (userId <= 0L || bookId <= 0L || groupId <= 0L) return emptyList()
    return try {
        val result = getHttpManager().post("attendance/group/manager/list", mapOf("userId" to userId, "bookId" to bookId, "groupId" to groupId)) as Map<String, Any?>
        if (result.responseCode() != 200) return emptyList()
        result["data"].asRecordList().map { it.toAskoffManager() }.filter { it.userId > 0L && (it.manager || it.role == "管理员" || it.role.lowercase() == "manager") }
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Accepts a params map that carries everything directly, or one that nests it under param as a
 * map, a JSONObject or JSON object text. The route is valid only if the parsed askoff is not
 * empty; a missing groupId becomes 0.
 */
private fun Map<String, Any?>.toAskoffRouteState(): AskoffRouteState {
    val payload = this["param"].asMap() ?: this
    val askoffMap = payload["askoff"]
    val askoff = parseAskoff(askoffMap)
    return AskoffRouteState(askoff = askoff, groupId = payload["groupId"].asLong(), valid = !askoff.isEmpty())
}

/**
 * Missing or unparsable input yields a default AskoffInfo. A wrapper with a non-null data entry is
 * unwrapped first. Several fields accept alternative keys: id or askoffId, remarks or remark, and
 * imgList or img.
 */
private fun parseAskoff(value: Any?): AskoffInfo {
    val map = value.unwrapData().asMap() ?: return AskoffInfo()
    return AskoffInfo(id = map.firstLong("id", "askoffId"), asker = parseUser(map["asker"]), approver = parseUser(map["approver"]), startDate = map.firstString("startDate"), endDate = map.firstString("endDate"), reason = map.firstString("reason"), remarks = map.firstString("remarks", "remark"), days = map.firstDouble("days"), status = map.firstInt("status"), imgList = parseImageList(map["imgList"] ?: map["img"]), createTime = map.firstString("createTime"), approvalTime = map.firstString("approvalTime").ifBlank { map.firstString("approvalDate") })
}
/**
 * Unwraps the same way as parseAskoff. The name tries name, nickname and then userName, skipping
 * blank values; the portrait tries portrait, portraitUrl and then avatar.
 */
private fun parseUser(value: Any?): AskoffUser {
    val map = value.unwrapData().asMap() ?: return AskoffUser()
    return AskoffUser(userId = map.firstLong("userId", "id"), name = map.firstString("name", "nickname", "userName"), portrait = map.firstString("portrait").ifBlank { map.firstString("portraitUrl").ifBlank { map.firstString("avatar") } }, phone = map.firstString("phone", "mobile"))
}
/**
 * Lists and JSON arrays pass each item through resolveImageUrl and drop blanks and duplicates. A
 * string in brackets is parsed as a JSON array, where a parse error gives an empty list; any other
 * string is split on commas, so " a.jpg, b.jpg,,a.jpg" becomes [a.jpg, b.jpg]. A map is searched
 * for a nested imgList or img, or else read as one image record.
 */
private fun parseImageList(value: Any?): List<String> = when (value) {
    null -> emptyList()
    is List<*> -> value.mapNotNull { resolveImageUrl(it)?.takeIf(String::isNotBlank) }.distinct()
    is JSONArray -> value.toListValue().mapNotNull { resolveImageUrl(it)?.takeIf(String::isNotBlank) }.distinct()
    is String -> {
        val trimmed = value.trim()
        when {
            trimmed.isBlank() -> emptyList()
            trimmed.startsWith("[") && trimmed.endsWith("]") -> runCatching { parseImageList(JSONArray(trimmed)) }.getOrDefault(emptyList())
            else -> trimmed.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        }
    }
    else -> value.asMap()?.let { map ->
        when {
            map["imgList"] != null -> parseImageList(map["imgList"])
            map["img"] != null -> parseImageList(map["img"])
            else -> listOfNotNull(resolveImageUrl(map).takeIf { !it.isNullOrBlank() })
        }
    } ?: emptyList()
}

// Approval helpers: loose map and JSON value conversions, text and count helpers,
// and small state accessors for the approval page.

private fun resolveImageUrl(value: Any?): String {
    // A string is only trimmed. A map or JSON object gives its first non-blank url, src, path or
    // image value. Anything else, such as a number, gives an empty string, which callers filter
    // out.
    return when (value) {
        is String -> value.trim()
        else -> {
            val map = value.asMap() ?: return ""
            map.firstString("url", "src", "path", "image").trim()
        }
    }
}

/**
 * manager goes through asBoolean, so 1, "true" and 是 all count as set.
 */
private fun Map<String, Any?>.toAskoffManager(): AskoffManager {
    val portrait = firstString("portrait").ifBlank {
        firstString("portraitUrl", "avatar")
    }
    return AskoffManager(
        userId = firstLong("userId", "id"),
        manager = this["manager"].asBoolean(),
        role = firstString("role", "roleName", "bookRole"),
        portrait = portrait,
        name = firstString("name", "nickname", "userName")
    )
}

/**
 * True only when every listed field still holds its default. remarks and approvalTime are not
 * checked, so a record with only a remark still counts as empty and the route is rejected.
 */
private fun AskoffInfo.isEmpty(): Boolean =
    id <= 0L &&
        days == 0.0 &&
        status == 0 &&
        startDate.isBlank() &&
        endDate.isBlank() &&
        asker.name.isBlank() &&
        approver.name.isBlank() &&
        reason.isBlank() &&
        createTime.isBlank() &&
        imgList.isEmpty()

/**
 * Values up to 0.0001 above a whole number count as whole, so 3.00005 shows as 3. A value just
 * below, such as 2.99999, keeps its full decimal text, because floor gives 2.
 */
private fun AskoffInfo.daysText(): String {
    val wholeDays = floor(days)
    return if (abs(days - wholeDays) < 0.0001) {
        wholeDays.toLong().toString()
    } else {
        days.toString()
    }
}

/**
 * Status 1 maps to the pass badge, 2 to the refuse badge, and anything else, including pending 0,
 * to the approval badge.
 */
private fun AskoffInfo.statusImageRes(): Int =
    when (status) {
        1 -> R.drawable.pass_icon
        2 -> R.drawable.refuse_icon
        else -> R.drawable.approval
    }

/**
 * Any other status code draws no badge, even though statusImageRes has a fallback for it.
 */
private fun AskoffInfo.shouldShowStatusImage(): Boolean =
    status == 0 || status == 1 || status == 2

private fun String.textOrNone(): String =
    trim().ifBlank { "\u65e0。" }

/**
 * Only http and https URLs get the fixed style query appended; other paths pass through trimmed,
 * and blank input becomes an empty string.
 */
private fun String.thumbUrl(): String {
    val raw = trim()
    if (raw.isBlank()) return ""
    return if (raw.startsWith("http://") || raw.startsWith("https://")) {
        "$raw?x-oss-process=style/suoluetu"
    } else {
        raw
    }
}

// Estimates the remark box height: CJK characters count as one unit, others as half,
// with 20 units per wrapped line.
private fun String.approvalRemarksHeightDp(): Int {
    // Each newline-separated line counts as at least one wrapped line, even when it is empty.
    val lineCount = split('\n').sumOf { line ->
        val textLength = line.sumOf { char ->
            if (char.toString().matches(Regex("[\\u4E00-\\u9FA5]"))) 1.0 else 0.5
        }
        if (textLength == 0.0) 1 else ceil(textLength / 20.0).toInt()
    }
    // Each line adds 28, each gap between lines adds 5, and 50 is added on top; the sum is then
    // halved, with a floor of 100. An empty remark is 1 line, giving 78 and so 100; four lines
    // give 177, still 100; five give 210 and so 105. The box therefore grows only from the fifth
    // line on.
    val height = lineCount * 28 + (lineCount - 1) * 5 + 50
    return if (height < 200) 100 else height / 2
}

/**
 * code is used when it reads as an int; otherwise status is tried, then 0. For {code: "x", status:
 * 200} the result is 200.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt(0))
}

private fun Map<String, Any?>.responseData(): Map<String, Any?>? {
    return this["data"].asMap()
}

/**
 * Returns the first non-blank of msg, message or errMsg, or else the caller's fallback text.
 */
private fun Map<String, Any?>.messageText(default: String): String {
    return firstString("msg", "message", "errMsg").ifBlank { default }
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return this[key].asMap()
}

/**
 * Keys are tried in order and blank values are skipped, so {name: "", nickname: "Li"} read with
 * keys name and nickname gives Li. Numbers and booleans become their text.
 */
private fun Map<String, Any?>.firstString(vararg keys: String): String {
    keys.forEach { key ->
        val value = this[key].asString()
        if (value.isNotBlank()) return value
    }
    return ""
}

// MIN_VALUE / NaN mark a key whose value could not be converted.
private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    // A present key whose value cannot be read, such as "abc", is skipped like a missing one; a
    // boolean reads as 1 or 0. With no readable key the result is 0.
    keys.forEach { key ->
        val value = this[key].asLong(Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0L
}

/**
 * Follows the same key order and skipping rule as firstLong and returns 0 when nothing is
 * readable.
 */
private fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    keys.forEach { key ->
        val value = this[key].asInt(Int.MIN_VALUE)
        if (value != Int.MIN_VALUE) return value
    }
    return 0
}

/**
 * Uses NaN as the not-read marker; "1.5" gives 1.5, and the result is 0.0 when nothing is
 * readable.
 */
private fun Map<String, Any?>.firstDouble(vararg keys: String): Double {
    keys.forEach { key ->
        val value = this[key].asDouble(Double.NaN)
        if (!value.isNaN()) return value
    }
    return 0.0
}

/**
 * Peels one level only: a map whose data entry is non-null yields that entry, and any other value
 * is returned as given.
 */
private fun Any?.unwrapData(): Any? {
    val map = asMap()
    return if (map != null && map["data"] != null) map["data"] else this
}

/**
 * Every accepted form ends as a String-keyed map whose JSONObject and JSONArray values become maps
 * and lists and whose JSONObject.NULL becomes null. A string is parsed as JSON object text; a
 * blank or unparsable string gives null, as does any other type.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) ->
            key.toString() to normalizeJsonValue(value)
        }
        is JSONObject -> toMap()
        is String -> this.trim().ifEmpty { null }?.let { text ->
            runCatching { JSONObject(text).toMap() }.getOrNull()
        }
        else -> null
    }
}

/**
 * Elements that cannot become maps are dropped instead of failing the whole list. A string is
 * parsed as a JSON array, with an error giving an empty list; a single map or JSONObject becomes a
 * one-element list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { index ->
            opt(index).asMap()
        }
        is String -> runCatching { JSONArray(this).asRecordList() }.getOrDefault(emptyList())
        is Map<*, *> -> listOfNotNull(asMap())
        is JSONObject -> listOf(toMap())
        else -> emptyList()
    }
}

/**
 * A linked map keeps the keys in the order keys() yields them.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index ->
        normalizeJsonValue(opt(index))
    }
}

/**
 * JSONObject.NULL is the marker org.json uses for an explicit JSON null; mapping it to null lets
 * the as helpers fall back to their defaults.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

/**
 * Any other type, including maps and lists, gives the default rather than its toString text.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Numbers are truncated by toLong, so 2.9 becomes 2, while a decimal string such as "2.9" does not
 * parse and gives the default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Strings must hold whole numbers, so "3.0" gives the default while the number 3.0 gives 3.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

private fun Any?.asDouble(default: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: default
        is Boolean -> if (this) 1.0 else 0.0
        else -> default
    }
}

/**
 * A number is true when its toInt value is non-zero, so 0.5 counts as false. Strings are trimmed
 * and lowercased and then matched against fixed true and false words in English and Chinese; any
 * other text gives the default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "是", "开启" -> true
            "0", "false", "否", "关闭" -> false
            else -> default
        }
        else -> default
    }
}

private val State<() -> Unit>.bookApichange: () -> Unit
    get() = value

private var MutableState<AskoffInfo>.info: AskoffInfo
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<List<AskoffManager>>.managerArray: List<AskoffManager>
    get() = value
    set(value) {
        this.value = value
    }

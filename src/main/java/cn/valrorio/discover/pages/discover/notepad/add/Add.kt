/*
 * Builds the Compose screen that creates or edits one note, along with the helpers it calls. A
 * single MutableState holding a NotepadFormState drives everything: the text inputs, date picker,
 * alarm switch and period chips each replace it with a copy, and the save, delete, image and share
 * paths read it when they run. Requests run in coroutines from the page's remembered scope, switch
 * to Dispatchers.IO, and are wrapped in Uni loading and toast calls. A note with a positive id is
 * fetched again from the server whenever params change, and only such a note shows the share and
 * delete actions.
 */
package cn.valrorio.discover.pages.discover.notepad.add

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.services.menusService
import cn.valrorio.common.components.DateTimePicker
import cn.valrorio.common.components.DateTimePickerController
import cn.valrorio.common.components.DateTimePickerMode
import cn.valrorio.common.components.DateTimePickerOptions
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.components.ShareDrawerTopSlot
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import kotlin.jvm.internal.Ref
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.asStringList
import cn.valrorio.discover.services.responseCode
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Internal so other files in this package can log under the same tag.
 */
internal val logger = Logger("DiscoverNotepadAdd")

/**
 * Used for the save button text and the highlighted reminder period chip.
 */
internal val NotepadRed = Color(0xFFC40000)

// At most 20 images per note (chooseImagesEffect keeps the first 20).
private const val MAX_IMAGES = 20

/**
 * Each chip's Int is the value stored in form.period and sent as "period"; a chip is drawn in
 * NotepadRed when it equals form.period.
 */
private val periodOptions = listOf(
    PeriodOption("单次提醒", 0),
    PeriodOption("每年提醒", 1),
    PeriodOption("每月提醒", 2),
    PeriodOption("每日提醒", 3),
)

/**
 * Notepad edit page: a new note, or the one passed as "notepad" by the list (read again from the
 * server by its id). Saves through accountBook/add/notepad and deletes through the delete request.
 */
@Composable
fun DiscoverNotepadAddPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Save, delete, upload and share coroutines all launch here, so they are cancelled when the
    // page leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on params, so a new params map rebuilds the form. A "notepad" map seeds it; without
    // one, the form is blank and dated today.
    val form = remember(params) {
        mutableStateOf(params["notepad"].asMap()?.toNotepadFormState() ?: NotepadFormState(date = today()))
    }
    // Drives the period explanation dialog drawn at the bottom of the Box.
    val showPeriodTip = remember { mutableStateOf(false) }
    val datePicker = remember { DateTimePickerController() }
    val shareDrawer = remember { ShareDrawerController() }
    // Starts empty and is filled on the first share; it holds the expiry label the drawer shows
    // and the share request sends.
    val lastShareExpires = remember { mutableStateOf("") }
    val shareData = remember { mutableStateOf(NotepadShareData()) }
    // A Ref holder is used so the lambda stored in it can pass itself to refreshShareExpires. The
    // lambda is reassigned on every recomposition while callers keep the same holder.
    val openShareDrawer = remember { Ref.ObjectRef<(NotepadShareData) -> Unit>() }
    // The share drawer names how long the link lasts; a tap on it makes the link again for the next period the server offers.
    openShareDrawer.element = { share ->
        shareDrawer.open(
            ShareDrawerOptions(
                topSlot = share.dates.takeIf { it.isNotEmpty() }?.let { dates ->
                    ShareDrawerTopSlot(title = "分享链接有效期", description = lastShareExpires.value, onClick = {
                        val next = dates.getOrNull((dates.indexOf(lastShareExpires.value) + 1) % dates.size).orEmpty()
                        if (next.isNotBlank()) {
                            // The next expiry is picked by index with wraparound. With dates [a,
                            // b, c] and current b, indexOf gives 1 and next is c. From c, (2 + 1)
                            // % 3 wraps to a. A label not in the list gives -1, which selects a.
                            shareDrawer.close()
                            // The new label is stored before the request launches, so the drawer
                            // shows it when it is next opened.
                            lastShareExpires.value = next
                            scope.launch { refreshShareExpires(next, form, openShareDrawer, shareData) }
                        }
                    })
                },
                items = listOf(
                    ShareDrawerItem("share_wechat_friend", "微信好友", R.drawable.wx, {
                        // The friend and moments items differ only by shareType = 1; both send the
                        // same link, title, summary and thumbnail.
                        scope.launch { weChatService.shareWeb(share.link, MessageConfig(title = share.title, description = share.summary, thumb = share.imageUrl)) }
                    }),
                    ShareDrawerItem("share_wechat_moments", "朋友圈", R.drawable.pyq, {
                        scope.launch { weChatService.shareWeb(share.link, MessageConfig(title = share.title, description = share.summary, thumb = share.imageUrl, shareType = 1)) }
                    }),
                    ShareDrawerItem("share_copy_link", "复制链接", R.drawable.copy, {
                        // Copying is synchronous and needs no request, so it is not launched in
                        // the scope.
                        Uni.setClipboardData(share.link)
                        Uni.showToast("已复制到剪贴板")
                    })
                )
            )
        )
    }

    // First the last expiry is looked up, but only while the label is blank. Then a link is
    // requested for the current form, and the drawer opens with the result.
    fun share() {
        scope.launch {
            // The link lasts as long as the one the user shared last (accountBook/get/lastShareExpires).
            if (lastShareExpires.value.isBlank()) {
                // The expiry is read from data.value when data is a map, otherwise from data
                // itself. A thrown request or a non-success code hands null to asString, and the
                // lookup is tried again on the next share for as long as the label stays blank.
                lastShareExpires.value = runCatching { withContext(Dispatchers.IO) { lastShareExpiresRequest() } }.getOrNull()
                    ?.takeIf { isSuccessCode(responseCode(it)) }?.get("data").let { it.asMap()?.get("value") ?: it }.asString()
            }
            Uni.showLoading("正在生成分享链接")
            // runCatching turns a thrown request into null, so network errors and bad codes reach
            // the same failure branch below.
            val response = runCatching { withContext(Dispatchers.IO) { shareNotepad(lastShareExpires, form) } }.getOrNull()
            Uni.hideLoading()
            val next = toShareData(response?.get("data"))
            // A success code without a link still counts as a failure.
            if (response == null || !isSuccessCode(responseCode(response)) || next.link.isBlank()) {
                Uni.showFailToast(response?.get("msg").asString().ifBlank { "生成分享链接失败" })
                return@launch
            }
            // Stored before the drawer opens, so later expiry refreshes can build on it.
            shareData.value = next
            // The holder is assigned on every composition above, so it is set by the time a share
            // completes; the safe call only skips opening if it is not.
            openShareDrawer.element?.invoke(next)
        }
    }

    // Runs once per params value, and a new note (id ≤ 0) skips the fetch. On a success code, the
    // server copy replaces the whole form, including anything typed before it arrived. Errors are
    // only logged.
    LaunchedEffect(params) {
        val id = form.value.id
        if (id <= 0L) return@LaunchedEffect
        runCatching { withContext(Dispatchers.IO) { readNotepad(id) } }
            .onSuccess { response ->
                response["data"].asMap()?.takeIf { isSuccessCode(responseCode(response)) }?.let {
                    form.value = it.toNotepadFormState()
                }
            }
            .onFailure { error -> logger.error("[DiscoverNotepadAdd] read error", error.message) }
    }

    // One picker serves both dates in YMDHM mode. The note date passes the yyyy-MM-dd format and
    // the alarm passes none; the confirmed label goes into whichever field was targeted.
    fun openDate(target: DateDialogTarget) {
        val alarm = target == DateDialogTarget.AlarmDate
        datePicker.open(
            DateTimePickerOptions(
                mode = DateTimePickerMode.YMDHM,
                value = if (alarm) form.value.alarmDate else form.value.date,
                format = if (alarm) null else "yyyy-MM-dd",
                onConfirm = { picked ->
                    form.value = if (alarm) form.value.copy(alarmDate = picked.label) else form.value.copy(date = picked.label)
                },
            )
        )
    }

    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxSize()) {
            // A positive id marks a saved note, which switches the title and sets the right-hand
            // share text.
            NavBar(
                title = if (form.value.id > 0L) "笔记" else "新记笔记",
                navBackgroundColor = colorResource(R.color.color_FFFFFF),
                titleColor = colorResource(R.color.color_333333),
                backIconColor = colorResource(R.color.color_333333),
                onBackClick = onBack,
                rightText = if (form.value.id > 0L) "分享" else "",
                onRightClick = { share() },
            )
            // Modifier order shapes the card. Outer padding leaves a 15dp gap, the background
            // paints the rounded white card, and inner padding spaces the content from its edge;
            // verticalScroll first lets the whole card scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(15.dp)
                    .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(6.dp))
                    .padding(15.dp),
            ) {
                // Every keystroke copies the whole form; name and content are the only fields the
                // typed text touches.
                NotepadInput(form.value.name, "请输入标题", Modifier.fillMaxWidth(), bold = true) {
                    form.value = form.value.copy(name = it)
                }
                NotepadInput(form.value.content, "请输入内容", Modifier.fillMaxWidth().padding(top = 10.dp).heightIn(min = 120.dp)) {
                    form.value = form.value.copy(content = it)
                }
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Attached images are shown in list order as 60dp cropped tiles.
                    form.value.imgList.forEach { img ->
                        AsyncImage(
                            model = img,
                            contentDescription = null,
                            modifier = Modifier.size(60.dp).clip(RoundedCornerShape(2.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // The add tile disappears once the list holds MAX_IMAGES entries, so no picker
                    // can open with a zero count.
                    if (form.value.imgList.size < MAX_IMAGES) {
                        Box(
                            modifier = Modifier
                                .size(60.dp)
                                .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(2.dp))
                                .clickable { chooseImages(scope, form) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(text = "+", color = colorResource(R.color.color_8B8B8B), fontSize = 24.sp)
                        }
                    }
                }
                // A blank date shows a placeholder instead of an empty value.
                NotepadRow("日期", form.value.date.ifBlank { "请选择" }) { openDate(DateDialogTarget.NoteDate) }
                Row(
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = "提醒", modifier = Modifier.weight(1f), color = colorResource(R.color.color_000000), fontSize = fontSize(15f))
                    // Switching off keeps alarmDate in the form; buildSavePayload sends it blank
                    // while toAlarm is false.
                    Switch(checked = form.value.toAlarm, onCheckedChange = { form.value = form.value.copy(toAlarm = it) })
                }
                // The alarm time and period rows are composed only while the alarm is on.
                if (form.value.toAlarm) {
                    NotepadRow("提醒时间", form.value.alarmDate.ifBlank { "请选择" }) { openDate(DateDialogTarget.AlarmDate) }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The question-mark label is the only way to open the period explanation
                        // dialog.
                        Text(
                            text = "提醒周期 ?",
                            modifier = Modifier.clickable { showPeriodTip.value = true },
                            color = colorResource(R.color.color_000000),
                            fontSize = fontSize(15f),
                        )
                        periodOptions.forEach { option ->
                            Text(
                                text = option.label,
                                modifier = Modifier
                                    .padding(start = 8.dp)
                                    .clickable { form.value = form.value.copy(period = option.value) },
                                color = if (form.value.period == option.value) NotepadRed else colorResource(R.color.color_8B8B8B),
                                fontSize = fontSize(13f),
                            )
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().height(50.dp).background(colorResource(R.color.color_FFFFFF))) {
                // Delete needs a server id, so new notes show the save button alone, filling the
                // row.
                if (form.value.id > 0L) {
                    BottomButton("删除", colorResource(R.color.color_000000), Modifier.weight(1f)) {
                        Uni.showModal(content = "确定删除此笔记吗？", cancelText = "取消", confirmText = "删除") { result ->
                            if (result.confirm) {
                                // Loading is shown synchronously in the modal callback, and then
                                // the delete is launched with the same scope and onBack.
                                Uni.showLoading("正在删除")
                                scope.launch { deleteNotepadEffect(form, onBack, scope) }
                            }
                        }
                    }
                }
                // Validation happens inside submitNotepad, so the button itself never checks the
                // form.
                BottomButton("保存", NotepadRed, Modifier.weight(1f)) { submitNotepad(scope, form, onBack) }
            }
        }
        // Drawn after the Column inside the Box, so the picker and drawer layer above the page.
        DateTimePicker(datePicker)
        ShareDrawer(controller = shareDrawer)
        // The dialog exists only while the flag is true; both dismissing and the confirm button
        // clear it.
        if (showPeriodTip.value) {
            AlertDialog(
                onDismissRequest = { showPeriodTip.value = false },
                confirmButton = {
                    TextButton(onClick = { showPeriodTip.value = false }, content = ComposableSingletonsAddKt.lambda1730731047)
                },
                title = ComposableSingletonsAddKt.lambda4479936,
                text = ComposableSingletonsAddKt.lambda1605645983,
            )
        }
    }
}

/**
 * Bold title above gray body text, sized in fixed sp rather than through fontSize.
 */
@Composable
internal fun TipParagraph(title: String, content: String) {
    Column {
        Text(text = title, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = colorResource(R.color.color_333333))
        Text(text = content, fontSize = 14.sp, color = colorResource(R.color.color_8B8B8B))
    }
}

/**
 * A borderless field whose placeholder reuses the same style in gray while the value is empty.
 * inner() is always called, so the cursor and typed text still draw. bold switches the size from
 * 15 to 16 and the weight to bold.
 */
@Composable
private fun NotepadInput(value: String, placeholder: String, modifier: Modifier, bold: Boolean = false, onChange: (String) -> Unit) {
    val style = TextStyle(
        color = colorResource(R.color.color_000000),
        fontSize = fontSize(if (bold) 16f else 15f),
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    )
    BasicTextField(value = value, onValueChange = onChange, modifier = modifier, textStyle = style) { inner ->
        if (value.isEmpty()) {
            Text(text = placeholder, style = style.copy(color = colorResource(R.color.color_A9A9A9)))
        }
        inner()
    }
}

/**
 * The label takes the remaining width and the value sits at the right end; the whole 50dp row is
 * the tap target.
 */
@Composable
private fun NotepadRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(50.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, modifier = Modifier.weight(1f), color = colorResource(R.color.color_000000), fontSize = fontSize(15f))
        Text(text = value, color = colorResource(R.color.color_8B8B8B), fontSize = fontSize(14f))
    }
}

/**
 * Fills whatever slot the weight gives it, so two buttons split the bar evenly.
 */
@Composable
private fun BottomButton(text: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(modifier = modifier.fillMaxSize().clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(text = text, color = color, fontSize = fontSize(16f), fontWeight = FontWeight.Bold)
    }
}

/**
 * The base size goes through displayService.getFontSize before conversion to sp.
 */
private fun fontSize(size: Float) = displayService.getFontSize(size).sp

/**
 * Uses the default locale and the current time, formatted the same way as the picker's note date.
 */
private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

/**
 * The remaining count is computed when the tile is tapped. With 17 images, up to 3 more are
 * requested, and the same 3 is passed on to chooseImagesEffect.
 */
private fun chooseImages(scope: CoroutineScope, form: MutableState<NotepadFormState>) {
    val remain = MAX_IMAGES - form.value.imgList.size
    Uni.chooseImage(count = remain) { uris ->
        Uni.showLoading("正在上传")
        scope.launch { chooseImagesEffect(uris, remain, form) }
    }
}

/**
 * The keyboard is hidden first. Saving is refused only when both title and content are blank, so
 * images alone cannot be saved.
 */
private fun submitNotepad(scope: CoroutineScope, form: MutableState<NotepadFormState>, onBack: () -> Unit) {
    Uni.hideKeyboard()
    if (form.value.name.isBlank() && form.value.content.isBlank()) {
        Uni.showToast("请输入笔记内容")
        return
    }
    Uni.showLoading("正在保存")
    scope.launch {
        // The request runs on IO; the result callbacks run back in the launching coroutine, where
        // the Uni calls, delay and onBack are made.
        runCatching { withContext(Dispatchers.IO) { saveNotepad(form) } }
            .onSuccess { response ->
                Uni.hideLoading()
                // A non-success code shows the server's msg, or a fixed fallback when msg is
                // blank.
                if (!isSuccessCode(responseCode(response))) {
                    Uni.showFailToast(asString(response["msg"]).ifBlank { "保存失败" })
                    return@onSuccess
                }
                // Counts are refreshed in a separate IO coroutine, so the toast and navigation do
                // not wait for them.
                refreshBookMenuCounts(scope)
                Uni.showSuccessToast("保存成功")
                // The one-second pause keeps the success toast on screen before the page closes.
                delay(1000)
                onBack()
            }
            .onFailure { error ->
                Uni.hideLoading()
                logger.error("[DiscoverNotepadAdd] save error", error.message)
                Uni.showFailToast("网络异常，请稍候再试")
            }
    }
}

/**
 * Both 200 and 0 count as success; any other code is a failure.
 */
internal fun isSuccessCode(code: Int): Boolean = code == 200 || code == 0

internal fun refreshBookMenuCounts(scope: CoroutineScope) {
    val bookId = bookService.getBookId()
    // A non-positive id means no book is selected, so there are no counts to refresh.
    if (bookId <= 0L) return
    // Fire-and-forget: nothing waits on the result or handles its errors here.
    scope.launch(Dispatchers.IO) {
        menusService.refreshCounts(bookId)
    }
}

// The form as the add and share requests send it; a share also carries its expiry.
internal fun buildSavePayload(form: MutableState<NotepadFormState>, shareExpiresTime: String? = null): Map<String, Any?> {
    // The form is read once, so every field in the payload comes from the same snapshot.
    val value = form.value
    // alarmDate is sent blank whenever the alarm is off, and shareExpiresTime is added only when
    // given, so plain saves leave it out.
    return mapOf(
        "userId" to userService.runtimeUserId,
        "bookId" to bookService.bookId,
        "id" to value.id,
        "name" to value.name,
        "content" to value.content,
        "imgList" to value.imgList,
        "date" to value.date,
        "toAlarm" to value.toAlarm,
        "alarmDate" to if (value.toAlarm) value.alarmDate else "",
        "period" to value.period,
    ) + if (shareExpiresTime != null) mapOf("shareExpiresTime" to shareExpiresTime) else emptyMap()
}

/**
 * Missing or non-map data gives an empty map, so each field falls back to its converter applied to
 * null. The link is taken from link, then href, then url, and the first non-null one wins.
 */
internal fun toShareData(data: Any?): NotepadShareData {
    val map = data.asMap().orEmpty()
    return NotepadShareData(
        link = (map["link"] ?: map["href"] ?: map["url"]).asString(),
        title = map["title"].asString(),
        summary = map["summary"].asString(),
        imageUrl = map["imageUrl"].asString(),
        dates = map["dates"].asStringList(),
    )
}

/**
 * The id comes from id or notepadId, and the alarm flag from toAlarm or isAlarm; the second key is
 * used only when the first is null.
 */
private fun Map<String, Any?>.toNotepadFormState(): NotepadFormState = NotepadFormState(
    id = (this["id"] ?: this["notepadId"]).asLong(),
    name = this["name"].asString(),
    content = this["content"].asString(),
    imgList = this["imgList"].asStringList(),
    date = this["date"].asString(),
    alarmDate = this["alarmDate"].asString(),
    period = this["period"].asInt(),
    toAlarm = (this["toAlarm"] ?: this["isAlarm"]).asBoolean(),
)

/*
 * Renders and edits a bill's vehicle introduction and shares it as a link. CarIntroduce holds the
 * text in local state and caps it at MAX_INTRODUCE_LENGTH. Every edit path first checks one
 * readonly flag, then writes the text to local state, to billService.bill and to the caller's
 * change callback. The header buttons load server templates or custom texts; long-pressing a
 * custom button opens its edit page. Share taps pass through onShareClick, which shares directly,
 * saves and then shares, or only saves. requestShareIntro fetches link data, and the loosely typed
 * helpers at the end of the file parse it into CarIntroduceShareData. openShareDrawer then shows
 * WeChat, system and copy-link actions. The chosen link expiry is shared MutableState: it is
 * loaded from the server once and replaced after each successful requestShare.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.R
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.components.ShareDrawerTopSlot
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.getShareService
import cn.valrorio.common.services.getWeChatService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.alpha
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.FormatUtil
import java.util.Locale
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewmodel.compose.viewModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry composable for the block; most parameters default to values read from billService at
 * composition time. isCreateBill is true when the bill has no positive id yet. canModifyBasicInfo,
 * canModifyInfo and overviewAuth combine into one readonly flag that gates every edit path.
 * shareDrawerController decides whether this composable hosts its own drawer or drives one owned
 * by the caller.
 */
@Composable
fun CarIntroduce(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    carIntroduce: String = billService.bill.carIntroduce,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    isCreateBill: Boolean = billService.bill.billId <= 0L,
    isModifyBill: Boolean = false,
    shareDrawerController: ShareDrawerController? = null,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onCarIntroduceChange: (String) -> Unit = { introduce ->
        billService.bill.apply { this.carIntroduce = introduce }
        billService.touch()
    },
    onPermissionDenied: () -> Unit = { billService.showPermissionDeniedToast() },
) {
    // Coroutines for template loading, custom-text loading and share requests run in this scope,
    // so Compose cancels them when CarIntroduce leaves the composition.
    val scope = rememberCoroutineScope()
    // Wrapped in rememberUpdatedState so lambdas created earlier, and coroutines still running,
    // call the callback from the latest recomposition rather than the first one.
    val navigate by rememberUpdatedState(onNavigate)
    val introduceChange by rememberUpdatedState(onCarIntroduceChange)
    // Remembered so the same controller survives recomposition; it is created even when the
    // caller's controller is used instead.
    val internalDrawerController = remember { ShareDrawerController() }
    val drawerController = shareDrawerController ?: internalDrawerController
    // The drawer is only hosted here when the caller does not provide its own controller.
    val showInternalDrawer = shareDrawerController == null
    // Starts as "30天" until loadLastShareExpires replaces it. It is kept as MutableState rather
    // than plain var so that onShareClick, requestShare and the drawer's expiry slot can read and
    // write it outside composition.
    val lastShareExpiresState = remember { mutableStateOf("30天") }
    var lastShareExpires by lastShareExpiresState
    // Empty until a share request succeeds; openShareDrawer and the share actions read href,
    // title, summary, imageUrl and dates from whatever this holds at tap time.
    val selectedCardDataState = remember { mutableStateOf(CarIntroduceShareData()) }

    // Created once; the effect below follows a new carIntroduce until the user has edited the
    // text locally.
    val introduceState = remember { mutableStateOf(carIntroduce) }
    var introduce by introduceState
    // Set to true by every local change. The same state is passed to onShareClick as
    // localModified, so a local edit forces a save before sharing. A successful save resets it to
    // false, which lets the LaunchedEffect follow outside changes of carIntroduce again.
    val introduceEditedState = remember { mutableStateOf(false) }
    var introduceEdited by introduceEditedState
    // All three permissions are needed. For example, canModifyBasicInfo and canModifyInfo true but
    // overviewAuth false gives readonly true, so typing, templates and custom slots only call
    // onPermissionDenied.
    val canModifyAll = canModifyBasicInfo && canModifyInfo && overviewAuth
    val readonly = !canModifyAll
    // Read once per composition and passed to CarIntroduceContent, which uses its carType to
    // decide whether the two template buttons appear.
    val bill = billService.bill

    // Replaces the whole text with the template that billService returns for index; it does not
    // append. The readonly check runs before the coroutine starts, so a denied tap never reaches
    // the service.
    fun applyTemplate(index: Int) {
        if (readonly) {
            onPermissionDenied()
            return
        }
        scope.launch {
            // The template is truncated before any state is written; a 2500-character template
            // keeps only its first 2000 characters.
            val next = billService.getIntroduceTemplate(index).take(MAX_INTRODUCE_LENGTH)
            introduce = next
            introduceEdited = true
            // The bill is written before introduceChange runs, so the bill already holds the new
            // text even when a caller-supplied callback does not store it.
            billService.bill.carIntroduce = next
            introduceChange(next)
        }
    }

    // Follow outside changes of the introduce until the user has edited it locally.
    LaunchedEffect(carIntroduce) {
        // Both conditions are needed: an unchanged value needs no write, and once the user has
        // edited locally an outside value is ignored so it cannot overwrite unsaved typing.
        if (introduce != carIntroduce && !introduceEdited) {
            introduce = carIntroduce
        }
    }

    // Keyed on Unit, so this runs once per entry into the composition. The current value is passed
    // as the fallback, so any failure keeps "30天".
    LaunchedEffect(Unit) {
        lastShareExpires = loadLastShareExpires(lastShareExpires)
    }

    // The drawer is placed in the same Box as the content, so when hosted here it is laid out over
    // the block from the top-start corner.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        CarIntroduceContent(
            detail = bill,
            value = introduce,
            disabled = readonly,
            onHeaderClick = {
                if (readonly) {
                    onPermissionDenied()
                }
            },
            onInput = { next ->
                if (readonly) {
                    onPermissionDenied()
                } else {
                    // Typing and pasting are capped the same way as templates; pasting 2100
                    // characters stores only the first 2000.
                    introduce = next.take(MAX_INTRODUCE_LENGTH)
                    introduceEdited = true
                    billService.bill.carIntroduce = introduce
                    introduceChange(introduce)
                }
            },
            onModelClick = { index -> applyTemplate(index) },
            onCustomClick = { index ->
                if (readonly) {
                    onPermissionDenied()
                } else {
                    scope.launch {
                        // Slot 1 is stored as type 1 and slot 2 as type 0, as the introduce page
                        // (opened by a long press) keeps them.
                        val next = loadCustomIntroduce(if (index == 1) 1 else 0).take(MAX_INTRODUCE_LENGTH)
                        // A blank custom text leaves the current introduction untouched and sets
                        // no edited flag, unlike a template, which always replaces it.
                        if (next.isBlank()) return@launch
                        introduce = next
                        introduceEdited = true
                        billService.bill.carIntroduce = next
                        introduceChange(next)
                    }
                }
            },
            onCustomLongClick = { index ->
                if (readonly) {
                    onPermissionDenied()
                } else {
                    // The slot number 1 or 2 is passed unchanged as "index"; no bookId is added on
                    // this path.
                    navigate(ROUTE_CUSTOM_INTRODUCE, mapOf("index" to index))
                }
            },
            onCopyClick = { copyIntroduce(introduceState) },
            onShareClick = {
                onShareClick(
                    isCreateBill, billService, isModifyBill, scope, introduceEditedState,
                    lastShareExpiresState, selectedCardDataState, drawerController
                )
            },
        )
        // Hosted only for the internal controller; with an outside controller, the caller must
        // place its own ShareDrawer for open() to show anything.
        if (showInternalDrawer) {
            ShareDrawer(controller = drawerController)
        }
    }
}

/**
 * Upper bound, in characters, applied on every write path in this file.
 */
private const val MAX_INTRODUCE_LENGTH: Int = 2000

/**
 * Route opened by a long press on a custom button; onIntroduceNavigate uses the same path as a
 * literal.
 */
private const val ROUTE_CUSTOM_INTRODUCE: String = "pages/book/car/introduce/introduce"
/**
 * Scene codes sent as MessageConfig.shareType; the drawer items pass the same numbers, 0 for the
 * friend item and 1 for the moments item.
 */
private const val WX_SCENE_SESSION: Int = 0
private const val WX_SCENE_TIMELINE: Int = 1

/**
 * Every error log in this file goes through this tag and also prefixes its message with
 * "[CarIntroduce]".
 */
private val logger = Logger("CarIntroduce")


/**
 * Returns true when editing is allowed. Otherwise it shows the tip first and returns false, so
 * callers can write `if (!checkModifyPermission(...)) return`.
 */
private fun checkModifyPermission(readonly: Boolean, showTip: () -> Unit): Boolean {
    if (!readonly) return true
    showTip()
    return false
}

// The introduction text is capped at 2000 characters.
private fun updateIntroduce(
    service: BillService,
    readonly: Boolean,
    showReadonlyTip: () -> Unit,
    introduceText: MutableState<String>,
    hasRecognized: MutableState<Boolean>,
    currentOnChange: State<(String) -> Unit>,
    text: String,
    force: Boolean = false
) {
    // force = true skips both the permission check and the tip; appendIntroduce relies on this.
    if (!force && !checkModifyPermission(readonly, showReadonlyTip)) return

    val next = text.take(MAX_INTRODUCE_LENGTH)
    // Returns without side effects when both local state and the bill already hold the text. This
    // keeps markModified and the change callback from firing on repeated identical input.
    if (introduceText.value == next && service.bill.carIntroduce == next) return

    introduceText.value = next
    service.bill.carIntroduce = next
    service.markModified()

    // The flag passed in here is the caller's local-modified state (applyTemplate passes
    // localModified), so any real change marks the text as edited.
    hasRecognized.value = true
    currentOnChange.value.invoke(next)
}

/**
 * Trims text, skips blank input, and joins it to the current text with one newline. For example,
 * current "A" and text "  B " give "A\nB"; when current is blank, the result is just "B". The
 * merge is written with force = true.
 */
internal fun appendIntroduce(
    introduceText: MutableState<String>,
    service: BillService,
    readonly: Boolean,
    showReadonlyTip: () -> Unit,
    hasRecognized: MutableState<Boolean>,
    currentOnChange: State<(String) -> Unit>,
    text: String
) {
    val t = text.trim()
    if (t.isBlank()) return

    val current = introduceText.value
    val merged = if (current.isBlank()) t else "$current\n$t"
    updateIntroduce(service, readonly, showReadonlyTip, introduceText, hasRecognized, currentOnChange, merged, force = true)
}

/**
 * Reads the state at call time and trims it. Blank text returns silently without a toast, and any
 * Throwable from the clipboard shows the failure toast.
 */
private fun copyIntroduce(introduceText: MutableState<String>) {
    val text = introduceText.value.trim()
    if (text.isBlank()) return
    try {
        Uni.setClipboardData(text)
        Uni.showToast("车辆介绍已复制")
    } catch (e: Throwable) {
        logger.error("[CarIntroduce] copy introduce failed", e.message ?: "")
        Uni.showFailToast("复制失败，请稍后再试")
    }
}

/**
 * Unlike copyIntroduce, a blank link shows a toast instead of returning silently.
 */
private fun copyShareLink(shareData: MutableState<CarIntroduceShareData>) {
    val href = shareData.value.href.trim()
    if (href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    try {
        Uni.setClipboardData(href)
        Uni.showToast("分享链接已复制")
    } catch (e: Throwable) {
        logger.error("[CarIntroduce] copy share link failed", e.message ?: "")
        Uni.showFailToast("复制失败，请稍后再试")
    }
}

/**
 * The href check runs synchronously before launching. Title, summary and thumb are read from
 * shareData inside the coroutine, so they reflect the state when the coroutine runs. A false
 * result and an Exception both end in the same failure toast.
 */
private fun shareWechat(scope: CoroutineScope, shareData: MutableState<CarIntroduceShareData>, scene: Int) {
    val href = shareData.value.href.trim()
    if (href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    scope.launch {
        try {
            val wechat = getWeChatService()
            val ok = wechat.shareWeb(
                href,
                MessageConfig(
                    title = shareData.value.title,
                    description = shareData.value.summary,
                    thumb = shareData.value.imageUrl,
                    shareType = scene
                )
            )
            if (!ok) Uni.showFailToast("分享失败，请稍后再试")
        } catch (e: Exception) {
            logger.error("[CarIntroduce] share wechat failed", e.message ?: "")
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }
}

/**
 * Used by the enterprise-WeChat drawer item. The share call is synchronous here, and any Throwable
 * it raises becomes the failure toast.
 */
private fun shareBySystem(shareData: MutableState<CarIntroduceShareData>) {
    val href = shareData.value.href.trim()
    if (href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    try {
        getShareService().share(
            SharePlatform.SYSTEM,
            ShareContent(
                type = ShareType.LINK,
                title = shareData.value.title,
                summary = shareData.value.summary,
                href = href,
                imageUrl = shareData.value.imageUrl
            )
        )
    } catch (e: Throwable) {
        logger.error("[CarIntroduce] share system failed", e.message ?: "")
        Uni.showFailToast("分享失败，请稍后再试")
    }
}

/**
 * Opens the share drawer for the current share data, or shows a toast when the link is blank. The
 * expiry top slot exists only when the server returned a non-empty dates list.
 */
internal fun openShareDrawer(
    shareDrawer: ShareDrawerController,
    shareData: MutableState<CarIntroduceShareData>,
    expiresAt: MutableState<String>,
    scope: CoroutineScope,
    service: BillService
) {
    if (shareData.value.href.trim().isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }

    // Tapping the validity slot switches to the next expiry option.
    val topSlot = shareData.value.dates
        .takeIf { dates -> dates.isNotEmpty() }
        ?.let {
            // The description is the expiry value at the moment the drawer opens; it shows a new
            // value only after the drawer is opened again.
            ShareDrawerTopSlot(
                title = "分享链接有效期",
                description = expiresAt.value,
                onClick = {
                    val next = nextExpires(expiresAt.value, shareData.value.dates)
                    if (next.isNotBlank()) {
                        // The drawer closes before shareIntroTopSlot runs in a new coroutine with
                        // the chosen expiry. With dates ["7天","30天"] and a current value of "30天",
                        // next is "7天".
                        shareDrawer.close()
                        scope.launch {
                            shareIntroTopSlot(next, service, expiresAt, shareData, shareDrawer, scope)
                        }
                    }
                },
                280f
            )
        }

    // Four actions in fixed order: WeChat friend, WeChat moments, system share, and copy link.
    shareDrawer.open(
        ShareDrawerOptions(
            topSlot = topSlot,
            items = listOf(
                ShareDrawerItem("share_wechat_friend", "微信好友", R.drawable.wx, {
                    // Scene 0, the friend-chat code.
                    shareWechat(scope, shareData, scene = 0)
                }),
                ShareDrawerItem("share_wechat_moments", "朋友圈", R.drawable.pyq, {
                    // Scene 1, the moments code.
                    shareWechat(scope, shareData, scene = 1)
                }),
                ShareDrawerItem("share_wechat_work", "企业微信", R.drawable.wxwork, {
                    // The enterprise item has no dedicated call; it opens the system share sheet
                    // with the same link data.
                    shareBySystem(shareData)
                }),
                ShareDrawerItem("share_copy_link", "复制链接", R.drawable.copy, {
                    // Copies the href held at tap time.
                    copyShareLink(shareData)
                })
            )
        )
    )
}

/**
 * Fetches share data for expires in the given scope. lastShareExpires changes only inside the
 * success callback, so a failed request keeps the previous expiry; on success the drawer opens
 * with the new data.
 */
private fun requestShare(
    scope: CoroutineScope,
    service: BillService,
    lastShareExpires: MutableState<String>,
    shareData: MutableState<CarIntroduceShareData>,
    drawerController: ShareDrawerController,
    expires: String
) {
    scope.launch {
        requestShareIntro(expires, service) { data ->
            lastShareExpires.value = expires
            shareData.value = data
            openShareDrawer(drawerController, shareData, lastShareExpires, scope, service)
        }
    }
}

/**
 * Saves on Dispatchers.IO and, on success, only clears localModified; the user must tap share
 * again. A failure shows the server message, or "保存失败" when the message is blank.
 */
private fun saveOnly(
    scope: CoroutineScope,
    service: BillService,
    localModified: MutableState<Boolean>
) {
    scope.launch {
        // service.save() runs off the main thread; the result is handled back in the scope's
        // context.
        val saveResult = withContext(Dispatchers.IO) { service.save() }
        if (!saveResult.success) {
            Uni.showFailToast(saveResult.message.ifBlank { "保存失败" })
        } else {
            localModified.value = false
        }
    }
}

/**
 * Like saveOnly, but a successful save goes straight on to a share request using the stored
 * expiry. A failed save returns before any request is made.
 */
private fun saveAndShare(
    scope: CoroutineScope,
    service: BillService,
    localModified: MutableState<Boolean>,
    lastShareExpires: MutableState<String>,
    shareData: MutableState<CarIntroduceShareData>,
    drawerController: ShareDrawerController
) {
    scope.launch {
        val saveResult = withContext(Dispatchers.IO) { service.save() }
        if (!saveResult.success) {
            Uni.showFailToast(saveResult.message.ifBlank { "保存失败" })
            return@launch
        }
        // Cleared before the share request, so the text counts as saved even if the request then
        // fails.
        localModified.value = false
        val expires = lastShareExpires.value
        requestShareIntro(expires, service) { data ->
            shareData.value = data
            openShareDrawer(drawerController, shareData, lastShareExpires, scope, service)
        }
    }
}

/**
 * Chooses among three outcomes. A saved bill with no changes is shared at once. A saved bill with
 * changes in `modified` (isModifyBill from the caller) or in localModified asks to save and then
 * share. A new bill, or one without a positive id, only offers to save. For example, billId 12
 * with both flags false goes straight to requestShare.
 */
private fun onShareClick(
    isCreate: Boolean,
    service: BillService,
    modified: Boolean,
    scope: CoroutineScope,
    localModified: MutableState<Boolean>,
    lastShareExpires: MutableState<String>,
    shareData: MutableState<CarIntroduceShareData>,
    drawerController: ShareDrawerController
) {
    // isCreate comes from the caller's default billId <= 0 taken at composition, so the live
    // billId is checked again here.
    if (!isCreate && service.bill.billId > 0L) {
        if (!modified && !localModified.value) {
            requestShare(
                scope,
                service,
                lastShareExpires,
                shareData,
                drawerController,
                lastShareExpires.value
            )
            return
        }

        // Only the confirm button acts; cancel and dismiss leave the text and flags unchanged.
        Uni.showModal(
            title = null,
            content = "车辆信息有变动，请先保存之后再分享",
            showCancel = true,
            cancelText = "不保存",
            confirmText = "保存并分享",
            success = { result ->
                if (result.confirm) {
                    saveAndShare(scope, service, localModified, lastShareExpires, shareData, drawerController)
                }
            }
        )
        return
    }

    // Saving from here does not share; a new bill must be saved first so that requestShareIntro
    // has a positive billId.
    Uni.showModal(
        title = null,
        content = "请先保存车辆信息之后再分享",
        showCancel = true,
        cancelText = "不保存",
        confirmText = "保存",
        success = { result ->
            if (result.confirm) {
                saveOnly(scope, service, localModified)
            }
        }
    )
}

/**
 * Appends a generated template to the current text, unlike the composable's local applyTemplate,
 * which replaces it. Permission is checked before launching, and updateIntroduce checks it again
 * with force false.
 */
private fun applyTemplate(
    scope: CoroutineScope,
    disabled: Boolean,
    onPermissionDenied: () -> Unit,
    service: BillService,
    introValue: MutableState<String>,
    localModified: MutableState<Boolean>,
    latestOnCarIntroduceChange: State<(String) -> Unit>,
    index: Int
) {
    if (!checkModifyPermission(disabled, onPermissionDenied)) return

    scope.launch {
        val bill = service.bill
        // The template is appended with no separator and then capped. For example, current "A"
        // plus template "B" gives "AB"; if the sum exceeds 2000 characters, the end of the
        // template is cut.
        applyCarIntroduceTemplate(index, bill) { text ->
            updateIntroduce(
                service,
                disabled,
                onPermissionDenied,
                introValue,
                localModified,
                latestOnCarIntroduceChange,
                introValue.value + text
            )
        }
    }
}

/**
 * Only shows the denial tip when disabled; the Boolean result is discarded.
 */
private fun onIntroduceFocus(disabled: Boolean, onPermissionDenied: () -> Unit) {
    checkModifyPermission(disabled, onPermissionDenied)
}

/**
 * Typed input goes through the same cap, no-op check and flag updates as templates, but with force
 * = false, so the permission tip can appear.
 */
private fun onIntroduceValueChange(
    service: BillService,
    disabled: Boolean,
    onPermissionDenied: () -> Unit,
    introValue: MutableState<String>,
    localModified: MutableState<Boolean>,
    latestOnCarIntroduceChange: State<(String) -> Unit>,
    value: String
) {
    updateIntroduce(service, disabled, onPermissionDenied, introValue, localModified, latestOnCarIntroduceChange, value)
}

/**
 * Maps a picker position to a template index. Position 0 becomes 3 and position 1 becomes 4;
 * applyCarIntroduceTemplate loads these as custom types 0 and 1. Position 2 becomes 5, which
 * buildCarIntroduceText maps to "", so the user sees the "暂无可用模板" toast.
 */
private fun onTemplateSelect(
    scope: CoroutineScope,
    disabled: Boolean,
    onPermissionDenied: () -> Unit,
    service: BillService,
    introValue: MutableState<String>,
    localModified: MutableState<Boolean>,
    latestOnCarIntroduceChange: State<(String) -> Unit>,
    position: Int
) {
    // Picker positions map to template indices starting at 3
    applyTemplate(
        scope,
        disabled,
        onPermissionDenied,
        service,
        introValue,
        localModified,
        latestOnCarIntroduceChange,
        position + 3
    )
}

/**
 * Opens the custom introduction page only when editing is allowed. Position 1 sends index 1L and
 * any other position sends 0L; the current book id is added as a Long.
 */
private fun onIntroduceNavigate(
    disabled: Boolean,
    onPermissionDenied: () -> Unit,
    latestNavigate: State<(String, Map<String, Any>) -> Unit>,
    position: Int
) {
    if (checkModifyPermission(disabled, onPermissionDenied)) {
        latestNavigate.value(
            "pages/book/car/introduce/introduce",
            mapOf(
                "index" to (if (position == 1) 1L else 0L),
                "bookId" to currentBookId()
            )
        )
    }
}

// Vehicle introduction block: a header row with the title and action buttons, followed by an
// editable input field.
@Composable
private fun CarIntroduceContent(
    detail: BillDetail,
    value: String,
    disabled: Boolean,
    onHeaderClick: () -> Unit,
    onInput: (String) -> Unit,
    onModelClick: (Int) -> Unit,
    onCustomClick: (Int) -> Unit,
    onCustomLongClick: (Int) -> Unit,
    onCopyClick: () -> Unit,
    onShareClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF))
                .padding(start = 15.dp, end = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The header's minimum height scales with the display font setting. A tap on it calls
            // onHeaderClick, which does something only when the block is readonly.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(45f).dp)
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .clickable(onClick = onHeaderClick),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "车辆介绍",
                    color = colorResource(id = R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // weight(1f) gives this row the width left after the title, and Arrangement.End
                // pushes the buttons to its right edge.
                Row(
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Template buttons appear only for the car type "私家车"; they pass template
                    // indices 1 and 2.
                    if (detail.carType == "私家车") {
                        ModelButton("模板1") {
                            onModelClick(1)
                        }
                        Spacer(modifier = Modifier.width(2.dp))
                        ModelButton("模板2") {
                            onModelClick(2)
                        }
                        Spacer(modifier = Modifier.width(2.dp))
                    }
                    // The two custom slots pass 1 and 2 to both the tap and the long-press
                    // callback.
                    CustomButton(
                        "自定义1",
                        onClick = {
                            onCustomClick(1)
                        },
                        onLongClick = {
                            onCustomLongClick(1)
                        }
                    )
                    Spacer(modifier = Modifier.width(2.dp))
                    CustomButton(
                        "自定义2",
                        onClick = {
                            onCustomClick(2)
                        },
                        onLongClick = {
                            onCustomLongClick(2)
                        }
                    )
                    Spacer(modifier = Modifier.width(2.dp))
                    ShareButton("复制", onCopyClick)
                    Spacer(modifier = Modifier.width(2.dp))
                    ShareButton("分享", onShareClick)
                }
            }
        }
        // The input row is clickable too, so tapping the text area also reaches onHeaderClick;
        // when the field is disabled, this is the path that shows the permission tip.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
                .heightIn(min = 45.dp)
                .background(
                    colorResource(id = R.color.color_F0F0F0),
                    RoundedCornerShape(4.dp)
                )
                .clickable(onClick = onHeaderClick)
                .padding(horizontal = 7.5.dp, vertical = 7.5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val textStyle = TextStyle(
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(13f).sp,
                lineHeight = getDisplayService().getFontSize(19f).sp
            )
            // Input is blocked three ways when disabled: enabled false, readOnly true, and a guard
            // in onValueChange.
            BasicTextField(
                value = value,
                onValueChange = {
                    if (!disabled) {
                        onInput(it)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !disabled,
                readOnly = disabled,
                textStyle = textStyle,
                decorationBox = { innerTextField ->
                    if (value.isEmpty()) {
                        // When value is empty, only the placeholder is drawn and innerTextField is
                        // not called.
                        Text(
                            text = "请输入车辆介绍",
                            color = colorResource(id = R.color.color_999999),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                            style = TextStyle(
                                lineHeight = getDisplayService().getFontSize(19f).sp
                            )
                        )
                    } else {
                        innerTextField()
                    }
                }
            )
        }
    }
}

/**
 * Public variant with a model-name row and a plain text field. selectedModelIndex picks the
 * buttons: null or 1 shows both, 0 shows only modelName, and any other value shows only
 * defaultModelName. Input is dropped while isAutoSaving is true.
 */
@Composable
fun CarIntroduceContent(
    modelName: String,
    defaultModelName: String,
    introduce: String,
    onIntroduceChange: (String) -> Unit,
    selectedModelIndex: Int? = null,
    isAutoSaving: Boolean = false,
    onSelectIndex: (Int) -> Unit = {},
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 0 为自定义车型，1 为默认车型
            when (selectedModelIndex) {
                null -> {
                    ModelButton(text = modelName, onClick = { onSelectIndex(0) })
                    ModelButton(text = defaultModelName, onClick = { onSelectIndex(1) })
                }
                0 -> {
                    ModelButton(text = modelName, onClick = { onSelectIndex(0) })
                }
                1 -> {
                    ModelButton(text = modelName, onClick = { onSelectIndex(0) })
                    ModelButton(text = defaultModelName, onClick = { onSelectIndex(1) })
                }
                else -> {
                    ModelButton(text = defaultModelName, onClick = { onSelectIndex(1) })
                }
            }
        }
        // While isAutoSaving is true, keystrokes are ignored and the field keeps showing
        // introduce.
        BasicTextField(
            value = introduce,
            onValueChange = { next ->
                if (!isAutoSaving) {
                    onIntroduceChange(next)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Uses isBlank, so whitespace-only text also shows the placeholder, drawn
                    // under the text field in the same Box.
                    if (introduce.isBlank()) {
                        Text(
                            text = "填写车辆介绍",
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(13f).sp,
                            lineHeight = displayService.getFontSize(19f).sp,
                        )
                    }
                    innerTextField()
                }
            },
        )
    }
}

// 子组件 ModelButton（可复用，无间距）
@Composable
private fun ModelButton(
    text: String,
    onClick: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SmallOutlinedButton(
            text = text,
            modifier = Modifier.height(24.dp),
            onClick = onClick,
        )
        // The hidden line uses the same 9-size font as the hint under CustomButton, so model and
        // custom buttons take the same height in the header row.
        Text(
            text = "编辑",
            style = createFormCompactTextStyle,
            // alpha 为 0，仅用于占位
            modifier = Modifier
                .padding(top = 0.dp)
                .alpha(0f),
            fontSize = displayService.getFontSize(9f).sp,
        )
    }
}

// Button that runs onClick on tap and onLongClick on long press, with a hint below it.
@Composable
private fun CustomButton(s: String, onClick: () -> Unit, onLongClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // One remembered source feeds both combinedClickable and the pressed-state collector; it
        // must be the same instance for the color to follow the press.
        val source = remember { MutableInteractionSource() }

        // The pressed state switches the background to color_pressed. The ripple is turned off
        // with indication = null, so this color change is the only press feedback.
        val isPressed = collectIsPressedWithQuickTapAsState(interactionSource = source)

        Row(
            modifier = Modifier
                .height(24.dp)
                .border(
                    width = 0.5.dp,
                    color = colorResource(id = R.color.color_F0F0F0),
                    shape = RoundedCornerShape(2.dp)
                )
                .background(
                    color = colorResource(id = if (isPressed.value) R.color.color_pressed else R.color.color_FFFFFF),
                    shape = RoundedCornerShape(2.dp)
                )
                .combinedClickable(
                    interactionSource = source,
                    indication = null,
                    onClick = onClick,
                    onLongClick = onLongClick
                )
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = s,
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(11f).sp,
                maxLines = 1,
                style = createFormCompactTextStyle
            )
        }

        Text(
            text = "长按编辑",
            modifier = Modifier.padding(top = 0.dp),
            color = colorResource(id = R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(9f).sp,
            style = createFormCompactTextStyle
        )
    }
}

@Composable
private fun ShareButton(s: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        SmallOutlinedButton(
            s,
            Modifier
                .width(38.dp)
                .height(34.dp),
            onClick = onClick
        )
    }
}


/**
 * Outlined text button whose only press feedback is the background color swap. The text never
 * wraps and stays on one line.
 */
@Composable
private fun SmallOutlinedButton(
    text: String,
    modifier: Modifier,
    horizontalPadding: Dp = 2.dp,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedWithQuickTapAsState()
    Row(
        modifier = modifier
            .border(0.5.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(2.dp))
            .background(
                colorResource(
                    if (pressed) R.color.color_pressed else R.color.color_FFFFFF
                ),
                RoundedCornerShape(2.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = horizontalPadding, vertical = 0.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.widthIn(min = 0.dp),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(11f).sp,
            softWrap = false,
            maxLines = 1,
            style = createFormCompactTextStyle,
        )
    }
}

/**
 * Returns defaultValue without a request when the user id is not positive, when the status is not
 * 200, or when an Exception occurs.
 */
private suspend fun loadLastShareExpires(defaultValue: String): String {
    val userId = userService.getUser().userId
    if (userId <= 0) return defaultValue
    return try {
        val result = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "accountBook/get/lastShareExpires",
                mapOf("userId" to userId)
            )
        }
        // "data" is read as a plain string first; only when that is blank is it read as a map's
        // "value". For example, "7天" gives "7天". A map {"value":"90天"} reads as "" at first and so
        // falls through to "90天". A null data ends at defaultValue.
        if (result.responseCode() != 200) return defaultValue
        // "data" is either the plain value or an object holding it under "value"
        result["data"].asString().trim().ifBlank {
            result["data"].asMap()?.get("value").asString(defaultValue).ifBlank { defaultValue }
        }
    } catch (e: Exception) {
        logger.error("[CarIntroduce] get lastShareExpires failed", e.message.orEmpty())
        defaultValue
    }
}


/**
 * Posts the bill, user, book and expiry and, on success, passes the parsed data to onSuccess and
 * returns true. Every failure path shows its own toast and returns false. onSuccess runs inside
 * the try, so an Exception it throws is also reported with the network toast.
 */
suspend fun requestShareIntro(
    expires: String,
    billService: BillService,
    onSuccess: (CarIntroduceShareData) -> Unit,
): Boolean {
	val bill = billService.bill
	if (bill.billId <= 0) {
		Uni.showToast("请先保存车辆信息之后再分享")
		return false
	}

	try {
		val response = withContext(Dispatchers.IO) {
			httpManager.post<Map<String, Any?>>(
				"bill/share/intro", mapOf(
					"userId" to userService.user.userId,
					"billId" to bill.billId,
					"bookId" to currentBookId(),
					"expires" to expires,
				)
			)
		}
		if (response.responseCode() != 200) {
			// Prefers "msg", then "message", then the default. A "msg" that is present but blank
			// goes straight to the default, even when "message" has text.
			Uni.showFailToast(response.messageText("分享失败"))
			return false
		}

		// A reply without a usable link is rejected here, so onSuccess always receives a non-blank
		// href.
		val data = response["data"].toShareData()
		if (data.href.isBlank()) {
			Uni.showToast("分享链接为空")
			return false
		}
		onSuccess(data)
		return true
	} catch (e: Exception) {
		logger.error("[CarIntroduce] request share intro failed", e.message ?: "")
		Uni.showFailToast("网络异常，请稍后再试")
		return false
	}
}

/**
 * Indices 3 and 4 load custom texts of types 0 and 1 and hand them to appendIntroduce as they are.
 * Other indices fetch a new-car price when carId is set and build a template from the bill.
 */
private suspend fun applyCarIntroduceTemplate(
	index: Int,
	bill: BillDetail,
	appendIntroduce: (String) -> Unit,
) {
	// Builds the template text, loading precise remarks only for precise car info
	suspend fun appendTemplate(newPrice: String) {
		// Remarks are fetched only for template kinds 0, 1 and 3, when the bill's car info type is
		// "精准" and it has a non-blank carId; otherwise the configuration line stays empty.
		val remarksText = if ((index == 0 || index == 1 || index == 3) &&
			bill.carInfoType == "精准" &&
			bill.carId.trim().isNotBlank()
		) {
			loadPreciseRemarks(bill.carId)
		} else {
			""
		}
		val text = buildCarIntroduceText(bill, index, newPrice, remarksText)
		// An empty template, such as an unknown index, shows a toast and never calls
		// appendIntroduce.
		if (text.isBlank()) {
			Uni.showToast("暂无可用模板")
			return
		}
		appendIntroduce(text)
	}

	if (index == 3 || index == 4) {
		appendIntroduce(loadCustomIntroduce(if (index == 3) 0 else 1))
		return
	}

	// Without a carId, no price request is made and the price lines stay empty.
	val newPrice = if (bill.carId.isBlank()) "" else loadNewCarPrice(bill)
	appendTemplate(newPrice)
}


/**
 * Returns the stored custom text, or "" on any non-200 status or exception. Only the exception
 * path shows a toast.
 */
private suspend fun loadCustomIntroduce(type: Int): String {
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "accountBook/get/customIntroduce",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to bookManagerService.currentBookId,
                    "type" to type
                )
            )
        }
        if (response.responseCode() == 200) response["data"].asString() else ""
    } catch (e: Exception) {
        logger.error("[CarIntroduce] get custom introduce error", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
        ""
    }
}

private suspend fun loadNewCarPrice(bill: BillDetail): String {
    return try {
        // New cars ask the guide-price endpoint; other bill types ask the new-car-price endpoint.
        val api = if (bill.billType == "新车") "car/get/getZhidaojia" else "car/get/newCarPrice"
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                api,
                mapOf(
                    "cheXingId" to bill.carId,
                    "carType" to bill.carType.ifBlank { "私家车" }
                )
            )
        }
        if (response.responseCode() != 200) return ""
        val price = response["data"].asString().toDoubleOrNull() ?: return ""
        // A zero price counts as no price. Other prices are formatted to two decimals with
        // Locale.US, which fixes '.' as the separator, before the trailing zeros are trimmed.
        if (price == 0.0) "" else FormatUtil.trimTrailingZeroFraction(String.format(Locale.US, "%.2f", price))
    } catch (e: Exception) {
        logger.error("[CarIntroduce] get new car price error", e.message.orEmpty())
        ""
    }
}

/**
 * Reads data.params[].contents[] pairs of name and value from the search reply and turns the
 * features marked available into a space-separated list. Returns "" on a blank id, a non-200
 * status, an exception, or when no feature is found.
 */
private suspend fun loadPreciseRemarks(carId: String): String {
    if (carId.trim().isBlank()) return ""
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("car/search/", mapOf("cheXingId" to carId))
        }
        if (response.responseCode() != 200) return ""

        // One slot per known feature; parsed labels land at their own index.
        val labels = MutableList(24) { "" }
        val params = response["data"].asMap()?.let { data -> data.asMapList("params") }.orEmpty()
        params.forEach { item ->
            item.asMapList("contents").forEach { content ->
                val label = parseFeatureLabel(content["name"].asString(), content["value"].asString())
                // Names that match no feature return index -1, which this range check skips.
                if (label.index in labels.indices) {
                    labels[label.index] = label.label
                }
            }
        }
        // For example, slot 5 "导航" and slot 7 "倒车影像" give "导航 倒车影像 等等配置"; when every slot is
        // blank, the result is "".
        labels.map { it.trim() }.filter { it.isNotBlank() }.joinToString(" ").takeIf { it.isNotBlank() }?.plus(" 等等配置") ?: ""
    } catch (e: Exception) {
        logger.error("[CarIntroduce] load precise remarks error", e.message.orEmpty())
        ""
    }
}


/**
 * 构建车辆介绍文本
 */
private fun buildCarIntroduceText(
    bill: BillDetail,
    type: Int, // 0特价车 1精品车 2描述 3新到通知
    newPrice: String,
    remarksText: String
): String {
    // 处理品牌车型：去掉空白项，以及末尾带“万”的价格项
    val carSystemList = bill.carSystem.split(" ")
    // Example: "宝马 3系 2020款  25.8万" splits into five parts, one of them empty. The empty part is
    // dropped, and the last part contains "万", so the result is "宝马 3系 2020款". Only the final part
    // is tested for "万", so a trailing space leaves the price in.
    val carSystem = buildString {
        carSystemList.forEachIndexed { index, item ->
            val v = item.trim()
            if (v.isNotBlank() && !(index == carSystemList.lastIndex && v.contains("万"))) {
                if (isNotEmpty()) append(" ")
                append(v)
            }
        }
    }

    // 处理上牌日期
    val firstLicenceDate = formatFirstLicenceForIntro(bill.firstLicenceDate)
    
    // 处理表显里程
    val vehicleMileage = formatMileageForIntro(bill.vehicleMileage, bill.carType)
    
    // 处理外观颜色
    val carColor = bill.carColor

    // 处理发变配置
    val carMotor: String
    val carGearbox: String
    // Motorcycles keep the raw engine and gearbox fields. Other types keep the first
    // space-separated token of the engine, so "1.5T 169马力" gives "1.5T". The gearbox is reduced to
    // "手动挡" when it mentions "手动", and to "自动挡" otherwise.
    if (bill.carType == "摩托车") {
        carMotor = bill.carMotor
        carGearbox = bill.carGearbox
    } else {
        carMotor = bill.carMotor.split(" ").firstOrNull() ?: ""
        carGearbox = if (bill.carGearbox.contains("手动")) "手动挡" else "自动挡"
    }
    // A blank engine blanks the whole power line. This matters because, for non-motorcycles, the
    // gearbox text is never blank.
    val motorMerge = if (carMotor.isNotBlank()) {
        "$carMotor $carGearbox".trim()
    } else {
        ""
    }

    // 计算优惠金额
    val newPriceText = if(newPrice.isNotBlank()) "${newPrice}万元" else ""
    val externalBiddingPrice = bill.externalBiddingPrice
    // 优惠金额保留 2 位小数并去掉末尾的 0
    val externalBiddingPriceText = if (externalBiddingPrice.isNotBlank() && externalBiddingPrice != "0") {
        if(newPrice.isBlank()){
            "${externalBiddingPrice}万元"
        } else {
            val newPriceValue = newPrice.toDoubleOrNull() ?: 0.0
            val externalPriceValue = externalBiddingPrice.toDoubleOrNull() ?: 0.0
            val save = newPriceValue - externalPriceValue
            if (save >= 0.0) {
                val saveText = FormatUtil.trimTrailingZeroFraction(String.format(Locale.US, "%.2f", save))
                "${bill.externalBiddingPrice}万 省${saveText}万元"
            } else {
                "${bill.externalBiddingPrice}万元"
            }
        }
    } else {
        ""
    }

    // 检查必填字段
    if (carSystem.isBlank() || (bill.billType != "新车" && (firstLicenceDate.isBlank() || vehicleMileage.isBlank())) || motorMerge.isBlank() || carColor.isBlank()) {
        // Missing fields only trigger a toast; the template is still built, with empty parts.
        Uni.showToast("车辆信息不全")
    }

    // 根据类型生成不同的介绍文本
    return when (type) {
        // 0 = 特价车
        0 -> {
            // New cars get their own price labels and skip the licence and mileage lines.
            buildString {
                append("【品牌车型】$carSystem")
                append("\n【${if (bill.billType == "新车") "厂指导价" else "新车含税"}】$newPriceText")
                append("\n【${if (bill.billType == "新车") "我们仅售" else "现在仅售"}】$externalBiddingPriceText")
                if (bill.billType != "新车") {
                    append("\n【上牌日期】$firstLicenceDate")
                    append("\n【表显里程】$vehicleMileage")
                }
                append("\n【发变配置】$motorMerge")
                append("\n【外观内饰】$carColor")
                append("\n【配置简介】$remarksText")
            }
        }

        // 1 = 精品车
        1 -> {
            // The same layout as kind 0, without the two price lines.
            buildString {
                append("【品牌车型】$carSystem")
                if (bill.billType != "新车") {
                    append("\n【上牌日期】$firstLicenceDate")
                    append("\n【表显里程】$vehicleMileage")
                }
                append("\n【发变配置】$motorMerge")
                append("\n【外观内饰】$carColor")
                append("\n【配置简介】$remarksText")
            }
        }

        // 2 = 描述
        2 -> "个人家用精品车，平时用车很少很爱惜，一般只是上下班两点一线的使用，车况非常好和新车没有太大差别，每次保养也做的非常仔细，整车非常干净整洁，您买回去就可以直接使用了。二手好车是可遇不可求的，您如果感兴趣，可以先看看实车试驾一下噢。"

        // 3 = 新到通知
        3 -> {
            // Puts the licence date and model on one line and, unlike kinds 0 and 1, has no
            // separate branch for new cars.
            buildString {
                append("【新到】$firstLicenceDate $carSystem")
                append("\n【特价】$externalBiddingPriceText")
                append("\n【里程】$vehicleMileage")
                append("\n【动力】$motorMerge")
                append("\n【配置】$remarksText")
            }
        }

        else -> ""
    }
}

/**
 * 格式化上牌日期
 */
private fun formatFirstLicenceForIntro(firstLicenceDate: String): String {
    // Blank input and "新车未上牌" are returned unchanged.
    if (firstLicenceDate.isBlank() || firstLicenceDate == "新车未上牌") {
        return firstLicenceDate
    }

    // Text that already contains "年" is kept. A dashed date such as "2019-06-15" becomes
    // "2019年06月", and a value without a dash, such as "2019", is returned as it is.
    return if (firstLicenceDate.contains("年")) {
        firstLicenceDate
    } else {
        val list = firstLicenceDate.split("-")
        if (list.size >= 2) {
            list[0] + "年" + list[1] + "月"
        } else {
            firstLicenceDate
        }

    }
}

/**
 * 格式化里程
 */
private fun formatMileageForIntro(mileage: String, carType: String): String {
    // Motorcycles use plain kilometres and other types use units of ten thousand. For example,
    // "8000" for a motorcycle gives "8000公里", "3.2" for a car gives "3.2万公里", and a value that
    // already has the unit is kept.
    if (mileage.isBlank()) return ""

    return if (carType == "摩托车") {
        if (!mileage.contains("公里")) "${mileage}公里" else mileage
    } else {
        if (!mileage.contains("万公里")) "${mileage}万公里" else mileage
    }

}

/**
 * 解析车辆配置名称
 * 对应ids：[0]多功能方向盘 [1]换挡拨片 [2]方向盘加热 [3]主/副驾驶座电动调节 [4]前排座椅功能 [5]GPS导航系统 [6]巡航系统 [7]驾驶辅助影像 [8]天窗类型 [9]车窗一键升降功能 [10]车窗防夹手功能 [11]感应雨刷功能 [12]无钥匙进入功能 [13]无钥匙启动系统 [14]发动机启停技术 [15]自动泊车入位 [16]温度分区控制 [17]ISOFIX儿童座椅接口 [18]胎压监测功能 [19]车身稳定控制 [20]并线辅助 [21]车道偏离预警系统 [22]可变悬架功能 [23]中央差速器锁止功能
 */
private fun parseFeatureLabel(name: String, value: String): FeatureLabel {
    // A feature counts as available only when its value contains "●". The branches are tested in
    // order, so the first matching name fragment decides the slot. An unavailable feature still
    // returns its slot index with an empty label, and loadPreciseRemarks writes that label.
    val available = value.contains("●")
    return when {
        name.contains("多功能方向盘") -> FeatureLabel(0, if (available) "多功能方向盘" else "")
        name.contains("方向盘换挡") -> FeatureLabel(1, if (available) "换挡拨片" else "")
        name.contains("方向盘加热") -> FeatureLabel(2, if (available) "方向盘加热" else "")
        name.contains("主/副驾驶座电动调节") -> FeatureLabel(3, if (available) "电动调节座椅" else "")
        name.contains("前排座椅功能") -> FeatureLabel(4, if (available) "电加热座椅" else "")
        name.contains("GPS导航系统") -> FeatureLabel(5, if (available) "导航" else "")
        name.contains("巡航系统") -> FeatureLabel(6, if (available) "定速巡航" else "")
        name.contains("驾驶辅助影像") -> FeatureLabel(7, if (available) "倒车影像" else "")
        name.contains("天窗类型") -> FeatureLabel(
            8, if (available) {
                // An available sunroof is named as panoramic only when the value says so; any
                // other available type is named "电动天窗".
                if (value.contains("全景天窗")) "全景天窗" else "电动天窗"
            } else {
                ""
            }
        )

        name.contains("车窗一键升降功能") -> FeatureLabel(9, if (available) "车窗一键升降" else "")
        name.contains("车窗防夹手功能") -> FeatureLabel(10, if (available) "车窗防夹手" else "")
        name.contains("感应雨刷功能") -> FeatureLabel(11, if (available) "自动感应雨刷" else "")
        name.contains("无钥匙进入功能") -> FeatureLabel(12, if (available) "无钥匙进入" else "")
        name.contains("无钥匙启动系统") -> FeatureLabel(13, if (available) "无钥匙启动" else "")
        name.contains("发动机启停技术") -> FeatureLabel(14, if (available) "发动机启停" else "")
        name.contains("自动泊车入位") -> FeatureLabel(15, if (available) "自动停车入位功能" else "")
        name.contains("温度分区控制") -> FeatureLabel(16, if (available) "空调温度分区控制" else "")
        name.contains("ISOFIX儿童座椅接口") -> FeatureLabel(17, if (available) "有儿童座椅接口" else "")
        name.contains("胎压监测功能") -> FeatureLabel(18, if (available) "胎压监测功能" else "")
        name.contains("车身稳定控制") -> FeatureLabel(19, if (available) "车身稳定控制系统" else "")
        name.contains("并线辅助") -> FeatureLabel(20, if (available) "并线辅助系统" else "")
        name.contains("车道偏离预警系统") -> FeatureLabel(21, if (available) "车道偏离预警系统" else "")
        name.contains("可变悬架功能") -> FeatureLabel(22, if (available) "可变悬架功能" else "")
        name.contains("中央差速器锁止功能") -> FeatureLabel(23, if (available) "中央差速器锁止功能" else "")
        else -> FeatureLabel(-1, "")
    }
}

/**
 * 获取下一个到期时间
 */
private fun nextExpires(current: String, dates: List<String>): String {
    // Cycles through dates. With ["7天","30天","90天"], "30天" gives "90天", "90天" wraps to "7天", and a
    // value not in the list gives "7天". An empty list gives "", so the drawer's expiry slot does
    // nothing.
    if (dates.isEmpty()) return ""
    val index = dates.indexOf(current)
    if (index < 0) return dates.first()
    return if (index == dates.lastIndex) dates.first() else dates[index + 1]
}

// Helpers that turn loosely typed values into strings, numbers, maps and lists.

private fun Any?.toShareData(): CarIntroduceShareData {
    // A value that is not a map gives all-blank data, which requestShareIntro then reports as an
    // empty link.
    val map = this.asMap() ?: emptyMap()
    return CarIntroduceShareData(
        // The first non-blank link among the known keys wins.
        href = listOf("href", "url", "shareUrl", "link", "webUrl", "webPath", "path")
            .firstNotNullOfOrNull { key -> map[key].asString().trim().takeIf { it.isNotBlank() } }
            .orEmpty(),
        title = map["title"].asString().trim(),
        summary = map["summary"].asString().trim()
            .ifBlank { map["desc"].asString().trim() }
            .ifBlank { map["content"].asString().trim() },
        imageUrl = map["imageUrl"].asString().trim(),
        dates = map["dates"].asStringList()
    )
}

/**
 * Reads the id from bookManagerService through its getter, while loadCustomIntroduce reads the
 * currentBookId property.
 */
private fun currentBookId(): Long {
    return bookManagerService.getCurrentBookId()
}

/**
 * "status" wins over "code" whenever it is non-null. A missing status becomes 0, and "200" or
 * 200.0 both become 200.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return (this["status"] ?: this["code"]).asLong().toInt()
}

private fun Map<String, Any?>.messageText(defaultValue: String): String {
    return this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }
}

private fun Map<String, Any?>.asMapList(key: String): List<Map<String, Any?>> {
    return this[key].asMapList()
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * Numeric strings with a fraction are truncated, so "12.9" gives 12. Booleans map to 1 and 0, and
 * any other value gives defaultValue.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: this.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Map keys are turned into strings, and JSON text is parsed as an object. Text that is not a JSON
 * object gives null rather than an exception. Nested values are left as they are, so later helpers
 * handle JSONObject and JSONArray themselves.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { (key, item) -> key.toString() to item }
        is JSONObject -> this.keys().asSequence().associateWith { key -> this.opt(key) }
        is String -> runCatching { JSONObject(this).asMap() }.getOrNull()
        else -> null
    }
}

/**
 * Elements that cannot be read as maps are dropped, so the list only ever holds maps, possibly
 * none.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is JSONArray -> this.toAnyList().mapNotNull { it.asMap() }
        is Collection<*> -> this.mapNotNull { it.asMap() }
        is Array<*> -> this.mapNotNull { it.asMap() }
        is String -> runCatching { JSONArray(this).toAnyList().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Blank entries are dropped, and each entry is trimmed. For example, the text ["7天",""] gives
 * ["7天"], while plain text "7天" gives ["7天"].
 */
private fun Any?.asStringList(): List<String> {
    return when (this) {
        is JSONArray -> this.toAnyList().mapNotNull { item ->
            item.asString().trim().takeIf { it.isNotBlank() }
        }
        is Collection<*> -> this.mapNotNull { item ->
            item.asString().trim().takeIf { it.isNotBlank() }
        }
        is Array<*> -> this.mapNotNull { item ->
            item.asString().trim().takeIf { it.isNotBlank() }
        }
        is String -> {
            val trimmed = this.trim()
            if (trimmed.isBlank()) {
                emptyList()
            } else {
                runCatching {
                    JSONArray(trimmed).toAnyList().mapNotNull { item -> item.asString().trim().takeIf { it.isNotBlank() } }
                }.getOrElse {
                    // Not a JSON array: treat the whole text as a single entry.
                    listOf(trimmed)
                }
            }
        }
        else -> emptyList()
    }
}

private fun JSONArray.toAnyList(): List<Any?> {
    // Uses opt, so a JSON null element comes through as JSONObject.NULL, which asString and asMap
    // turn into a default.
    return (0 until length()).map { index -> opt(index) }
}

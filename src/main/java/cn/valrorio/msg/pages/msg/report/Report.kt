/*
 * Builds a report screen in Compose where the user ticks one or more reasons, types an optional
 * remark, attaches up to six uploaded images and submits them against a target id read from the
 * route params. MsgReportPage owns all state, remembered per params, and defines local helpers
 * around it: a pick goes through an action sheet to the camera or album suspend wrappers,
 * uploadImages sends each path to OssService on IO and merges the returned URLs into imgList, and
 * submitReport validates the input and sends a UserReportCreateDto through MessageService. The
 * private composables below hold no state; they render the values passed in and report clicks back
 * through callbacks. The uploading and submitting flags stop a submit from starting while an
 * upload runs and stop a new pick while an upload runs.
 */
package cn.valrorio.msg.pages.msg.report

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.msg.R
import cn.valrorio.msg.services.MessageService

import coil.compose.AsyncImage

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

private val logger = Logger("MsgReportPage")

/**
 * Single cap on attached images, applied when picking, when merging upload results and when
 * deciding whether the strip shows the add tile.
 */
private const val MAX_REPORT_IMAGE_COUNT = 6

/**
 * Enforced by truncating in the remark field's onValueChange, so pasting 600 characters keeps only
 * the first 500.
 */
private const val REPORT_REMARK_MAX_LENGTH = 500

private const val REPORT_REMARK_PLACEHOLDER = "请输入详细原因说明加以佐证"

/**
 * Route name handed to onNavigate when a thumbnail is tapped; the preview receives the URL list
 * and the tapped index.
 */
private const val REPORT_IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"

/**
 * Builds a new list on each call, so each remembered reasons state starts from these five entries;
 * toggling addresses entries by position, so their order is the index used by onToggle.
 */
private fun defaultReportReasons(): List<ReportReason> {
    return listOf(
        ReportReason(text = "广告销售（微商、理财、广告推广）"),
        ReportReason(text = "涉政涉恐（议论政治、暴力恐怖）"),
        ReportReason(text = "违法违禁（色情、博彩、赌博、毒品）"),
        ReportReason(text = "言论不当（骚扰、辱骂、诋毁）"),
        ReportReason(text = "其他原因"),
    )
}

@Composable
fun MsgReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The scope is tied to this composition, so uploads and submits launched on it are cancelled
    // when the page leaves composition.
    val scope = rememberCoroutineScope()
    val messageService = remember { MessageService.getInstance() }
    val ossService = remember { OssService.getInstance() }
    // Unwraps nested route data once per params map; see toReportRouteParams for the order of
    // lookups.
    val routeParams = remember(params) { params.toReportRouteParams() }
    // All page state below is keyed on params, so a new params map resets reasons, remark, images
    // and flags; targetId starts at 0 until the effect below parses it.
    val targetId = remember(params) { mutableStateOf(0L) }
    val remarks = remember(params) { mutableStateOf("") }
    val reasons = remember(params) { mutableStateOf(defaultReportReasons()) }
    val submitting = remember(params) { mutableStateOf(false) }
    val uploading = remember(params) { mutableStateOf(false) }
    val imgList = remember(params) { mutableStateListOf<String>() }

    val bgColor = colorResource(id = R.color.color_F0F0F0)
    val cardBg = colorResource(id = R.color.color_FFFFFF)
    val textColor = colorResource(id = R.color.color_272727)
    val hintColor = colorResource(id = R.color.color_A9A9A9)
    val dividerColor = colorResource(id = R.color.color_DCDCDC)
    val brandRed = colorResource(id = R.color.color_C40000)

    // Runs whenever routeParams changes and leaves the page on a bad id; e.g. targetId "42" parses
    // to 42 and stays, while "abc", a missing key or -3 gives a value of 0 or less, which shows
    // the error toast and calls onBack.
    LaunchedEffect(routeParams) {
        targetId.value = routeParams["targetId"].asLong()
        if (targetId.value <= 0L) {
            Uni.showFailToast("参数错误")
            onBack()
        }
    }

    // Replaces the whole list with a mapped copy rather than mutating an entry, so the state
    // holder sees a new value and recomposes; an index outside the list matches no entry and
    // leaves all reasons as they were.
    fun toggleReason(index: Int) {
        reasons.value = reasons.value.mapIndexed { itemIndex, reason ->
            if (itemIndex == index) reason.copy(checked = !reason.checked) else reason
        }
    }

    // Keeps the display order of the reasons, so the submitted reason list follows the on-screen
    // order, not the order of taps.
    fun selectedReasonTexts(): List<String> {
        return reasons.value.filter { reason -> reason.checked }.map { it.text }
    }

    // Appends new URLs after the existing ones and trims to the cap; e.g. with 4 images and 3 new
    // URLs, only the first 2 new ones are kept. Blank strings are dropped, and an all-blank or
    // empty input leaves the list untouched.
    fun mergeUploadedImages(images: List<String>) {
        val validImages = images.filter { it.isNotBlank() }
        if (validImages.isEmpty()) return
        val nextImages = imgList.toList() + validImages
        imgList.clear()
        imgList.addAll(nextImages.take(MAX_REPORT_IMAGE_COUNT))
    }

    fun uploadImages(tempPaths: List<String>) {
        // Limits the request to the slots free at call time; e.g. with 5 images attached and 3
        // picked paths, only the first path is uploaded.
        val paths = tempPaths.filter { it.isNotBlank() }.take(MAX_REPORT_IMAGE_COUNT - imgList.size)
        if (paths.isEmpty()) return

        scope.launch {
            uploading.value = true
            Uni.showLoading("上传中...")
            try {
                val uploadedUrls = mutableListOf<String>()
                // Uploads run one after another, and a failing path is logged and skipped so the
                // rest still upload; a result with a blank URL is dropped as well.
                paths.forEach { path ->
                    runCatching {
                        withContext(Dispatchers.IO) { ossService.uploadImage(path) }
                    }.onSuccess { imageUrl ->
                        if (imageUrl.url.isNotBlank()) uploadedUrls.add(imageUrl.url)
                    }.onFailure { error ->
                        logger.warn("[MsgReportPage] upload image failed", error.message)
                    }
                }
                // Hides the loading indicator before merging; the toast compares URLs to requested
                // paths, so a failed upload or a blank URL both count as missing, e.g. 3 paths
                // with 2 URLs shows the partial-failure toast.
                Uni.hideLoading()
                mergeUploadedImages(uploadedUrls)
                if (uploadedUrls.size < paths.size) {
                    Uni.showFailToast("部分图片上传失败")
                }
            } finally {
                Uni.hideLoading()
                uploading.value = false
            }
        }
    }

    // Refuses when the list is full or an upload is in progress; the picker runs on the main
    // dispatcher, and a returned path is passed to uploadImages as a one-item list.
    fun chooseFromCamera() {
        if (imgList.size >= MAX_REPORT_IMAGE_COUNT || uploading.value) return
        scope.launch {
            runCatching {
                withContext(Dispatchers.Main) { chooseImageFromCamera() }
            }.onSuccess { path ->
                uploadImages(listOf(path))
            }.onFailure { error ->
                logger.warn("[MsgReportPage] choose image from camera failed", error.message)
            }
        }
    }

    // The free slot count is passed to the album picker as its selection limit, so with 2 images
    // attached the user can pick at most 4.
    fun chooseFromAlbum() {
        val remaining = MAX_REPORT_IMAGE_COUNT - imgList.size
        if (remaining <= 0 || uploading.value) return
        scope.launch {
            runCatching {
                chooseReportImagesSuspend(remaining)
            }.onSuccess { paths ->
                uploadImages(paths)
            }.onFailure { error ->
                logger.warn("[MsgReportPage] choose image from album failed", error.message)
            }
        }
    }

    // Hides the keyboard before opening the sheet; tap index 0 maps to the camera and 1 to the
    // album, and any other index does nothing.
    fun chooseImages() {
        if (imgList.size >= MAX_REPORT_IMAGE_COUNT) return
        Uni.hideKeyboard()
        Uni.showActionSheet(
            itemList = listOf("拍摄", "从手机相册选择"),
            cancelText = "取消",
            success = { result ->
                when (result.tapIndex) {
                    0 -> chooseFromCamera()
                    1 -> chooseFromAlbum()
                }
            },
        )
    }

    // Hides the keyboard before any check, then refuses in order: busy, no reason ticked, then a
    // non-positive target id, showing one toast for the first failing check.
    fun submitReport() {
        Uni.hideKeyboard()
        if (submitting.value || uploading.value) return

        val selectedReasons = selectedReasonTexts()
        if (selectedReasons.isEmpty()) {
            Uni.showToast("请选择举报原因")
            return
        }
        if (targetId.value <= 0L) {
            Uni.showToast("举报对象无效")
            return
        }

        scope.launch {
            submitting.value = true
            try {
                // The DTO takes a copy of the image list and the trimmed remark, so later edits to
                // the screen do not change the request being sent.
                val success = withContext(Dispatchers.IO) {
                    messageService.submitUserReport(
                        UserReportCreateDto(
                            targetId = targetId.value,
                            images = imgList.toList(),
                            reason = selectedReasons,
                            reference = remarks.value.trim(),
                        ),
                    )
                }
                // The one-second delay leaves the success toast visible before onBack leaves the
                // page; a false result keeps the user here with the inputs intact.
                if (success) {
                    Uni.showSuccessToast("已提交")
                    delay(1000)
                    onBack()
                } else {
                    Uni.showFailToast("网络异常，请稍候再试")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logger.error("[MsgReportPage] submit report failed", error.message)
                Uni.showFailToast("网络异常，请稍候再试")
            } finally {
                submitting.value = false
            }
        }
    }

    // Three stacked parts: nav bar, a scrolling middle section given weight 1f, and the submit
    // bar, which therefore stays fixed at the bottom while the middle scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(bgColor),
    ) {
        NavBar(
            title = "违规举报",
            navBackgroundColor = cardBg,
            titleColor = colorResource(id = R.color.color_333333),
            backIconColor = colorResource(id = R.color.color_333333),
            onBackClick = onBack,
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .background(bgColor),
        ) {
            ReportSectionHeader(
                text = "请选择举报原因",
                pageBg = bgColor,
                textColor = textColor,
            )

            ReportReasonList(
                reasons = reasons.value,
                cardBg = cardBg,
                textColor = textColor,
                dividerColor = dividerColor,
                checkedColor = brandRed,
                onToggle = { index -> toggleReason(index) },
            )

            // Truncation happens here, before the value is stored, so remarks.value never holds
            // more than the remark limit.
            ReportRemarkSection(
                value = remarks.value,
                onValueChange = { value -> remarks.value = value.take(REPORT_REMARK_MAX_LENGTH) },
                cardBg = cardBg,
                textColor = textColor,
                placeholderColor = hintColor,
                dividerColor = dividerColor,
            )

            // The strip reads the live imgList; preview gets a copied snapshot with deletion
            // disabled, and delete ignores an index outside the list in case it no longer matches
            // the current list.
            ReportImageStrip(
                list = imgList,
                cardBg = cardBg,
                onChooseImages = { chooseImages() },
                onPreview = { index ->
                    onNavigate(
                        REPORT_IMAGE_PREVIEW_ROUTE,
                        mapOf(
                            "urls" to imgList.toList(),
                            "index" to index,
                            "showDelete" to false,
                        ),
                    )
                },
                onDelete = { index ->
                    if (index in imgList.indices) imgList.removeAt(index)
                },
            )

            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(20.dp)
                    .background(bgColor),
            )
        }

        // The button is disabled while a submit or an upload is running, matching the early return
        // inside submitReport.
        ReportSubmitBar(
            submitting = submitting.value,
            enabled = !submitting.value && !uploading.value,
            cardBg = cardBg,
            dividerColor = dividerColor,
            brandRed = brandRed,
            onSubmit = { submitReport() },
        )
    }
}

/**
 * Grey-background title row, 50dp high, with a single line of text cut with an ellipsis.
 */
@Composable
private fun ReportSectionHeader(
    text: String,
    pageBg: Color,
    textColor: Color,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(pageBg)
            .padding(start = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Each reason row is clickable as a whole and reports its position to onToggle; rows are 50dp high
 * with a circular toggle and single-line text.
 */
@Composable
private fun ReportReasonList(
    reasons: List<ReportReason>,
    cardBg: Color,
    textColor: Color,
    dividerColor: Color,
    checkedColor: Color,
    onToggle: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg),
    ) {
        reasons.forEachIndexed { index, reason ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardBg)
                    .clickable { onToggle(index) },
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .padding(horizontal = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ReasonToggle(
                        checked = reason.checked,
                        checkedColor = checkedColor,
                        uncheckedBorder = dividerColor,
                        uncheckedBackground = cardBg,
                    )
                    Text(
                        text = reason.text,
                        color = textColor,
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // Dividers go only between rows; e.g. with 5 reasons, rows 0 to 3 get one and the
                // last row does not.
                if (index < reasons.lastIndex) {
                    DividerLine(
                        bgColor = cardBg,
                        dividerColor = dividerColor,
                        paddingLeft = 15.dp,
                    )
                }
            }
        }
    }
}

/**
 * An 18dp circle that fills with checkedColor and shows a white tick when checked; unchecked it
 * shows the card background with a thin border in uncheckedBorder.
 */
@Composable
private fun ReasonToggle(
    checked: Boolean,
    checkedColor: Color,
    uncheckedBorder: Color,
    uncheckedBackground: Color,
) {
    Box(
        modifier = Modifier
            .padding(end = 10.dp)
            .size(18.dp)
            .clip(CircleShape)
            .background(if (checked) checkedColor else uncheckedBackground)
            .border(
                width = 0.5.dp,
                color = if (checked) checkedColor else uncheckedBorder,
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            Text(
                text = "✓",
                color = Color.White,
                fontSize = getDisplayService().getFontSize(11f).sp,
                lineHeight = getDisplayService().getFontSize(11f).sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun ReportRemarkSection(
    value: String,
    onValueChange: (String) -> Unit,
    cardBg: Color,
    textColor: Color,
    placeholderColor: Color,
    dividerColor: Color,
) {
    Column(
        modifier = Modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .background(cardBg),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "详细原因说明",
                color = textColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // Outer padding, then the border, then inner padding, so the border sits 15dp in from the
        // card edges and the text sits 10dp inside the border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 8.dp)
                .height(95.dp)
                .background(cardBg)
                .border(0.5.dp, dividerColor)
                .padding(horizontal = 10.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxSize(),
                textStyle = TextStyle(
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(13f).sp,
                ),
                cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The placeholder appears whenever the value is blank, so whitespace-only
                        // input also shows it, drawn beneath the typed text in the same box.
                        if (value.isBlank()) {
                            Text(
                                text = REPORT_REMARK_PLACEHOLDER,
                                color = placeholderColor,
                                fontSize = getDisplayService().getFontSize(13f).sp,
                            )
                        }
                        innerTextField()
                    }
                },
            )
        }
    }
}

/**
 * Horizontal scrolling row of 55dp thumbnails; each thumbnail opens the preview for its index, and
 * its corner icon deletes that index.
 */
@Composable
private fun ReportImageStrip(
    list: List<String>,
    cardBg: Color,
    onChooseImages: () -> Unit,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(65.dp)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            list.forEachIndexed { index, imageUrl ->
                Box(
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .size(55.dp),
                    contentAlignment = Alignment.TopEnd,
                ) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(55.dp)
                            .clickable { onPreview(index) },
                        contentScale = ContentScale.Crop,
                    )
                    Image(
                        painter = painterResource(id = R.drawable.delete_red),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(top = 3.dp, end = 3.dp)
                            .size(15.dp)
                            .clickable { onDelete(index) },
                    )
                }
            }

            // The add tile is hidden once the list reaches the cap, e.g. shown at 5 images and
            // gone at 6.
            if (list.size < MAX_REPORT_IMAGE_COUNT) {
                Image(
                    painter = painterResource(id = R.drawable.upload_img),
                    contentDescription = null,
                    modifier = Modifier
                        .size(55.dp)
                        .clickable(onClick = onChooseImages),
                    contentScale = ContentScale.Fit,
                )
                Spacer(modifier = Modifier.width(15.dp))
            }
        }
    }
}

/**
 * Bottom bar padded for the navigation bar; its label switches to the in-progress text while
 * submitting.
 */
@Composable
private fun ReportSubmitBar(
    submitting: Boolean,
    enabled: Boolean,
    cardBg: Color,
    dividerColor: Color,
    brandRed: Color,
    onSubmit: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .navigationBarsPadding(),
    ) {
        DividerLine(
            bgColor = cardBg,
            dividerColor = dividerColor,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .padding(top = 6.dp, bottom = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A corner radius of 21dp is half the 42dp height, giving fully round ends; the pill
            // turns grey and ignores clicks when not enabled.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.86f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(
                        if (enabled) {
                            brandRed
                        } else {
                            colorResource(id = R.color.color_C4C4C4)
                        },
                    )
                    .clickable(enabled = enabled, onClick = onSubmit),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (submitting) "提交中..." else "提交",
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Wraps the callback picker as a suspend call limited to the album source and at most maxCount
 * images; it resumes only while the continuation is still active, so a result arriving after
 * cancellation is dropped.
 */
private suspend fun chooseReportImagesSuspend(maxCount: Int): List<String> {
    return suspendCancellableCoroutine { continuation ->
        Uni.chooseImage(
            count = maxCount,
            sourceType = listOf("album"),
            onSuccess = { paths ->
                if (continuation.isActive) continuation.resume(paths)
            },
        )
    }
}

/**
 * Suspends until the camera gives a photo path. Like the album picker above, a camera closed
 * without a photo ("" from takePhoto) does not resume the caller.
 */
private suspend fun chooseImageFromCamera(): String {
    return suspendCancellableCoroutine { continuation ->
        Uni.takePhoto { path ->
            if (path.isNotEmpty() && continuation.isActive) continuation.resume(path)
        }
    }
}

// Route params may arrive wrapped under "data" or "item"; otherwise the map itself is used.
private fun Map<String, Any?>.toReportRouteParams(): Map<String, Any?> {
    // Looks for a nested map under "data" first, then "item"; e.g. {"data": {"targetId": 5}}
    // yields {"targetId": 5}, while {"targetId": 5} with no nested map is returned as is.
    val data = this["data"].asMap()
    if (data != null) return data
    val item = this["item"].asMap()
    if (item != null) return item
    return this
}

/**
 * Any value that is not a Map, including null, gives null, which lets toReportRouteParams fall
 * through to the next candidate.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return this as? Map<String, Any?>
}

/**
 * Numbers are converted with toLong, so 3.9 becomes 3; strings are trimmed first, so " 15 "
 * becomes 15; unparsable text, null and other types all become 0, which the page treats as an
 * invalid target.
 */
private fun Any?.asLong(): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: 0L
        else -> 0L
    }
}

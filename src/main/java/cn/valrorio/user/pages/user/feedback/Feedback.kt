/*
 * Collects a feedback message and up to five uploaded screenshots, then submits them.
 * UcenterFeedbackPage keeps the text and the list of uploaded image URLs in Compose state and
 * passes them to stateless composables for the text area, title row, image strip and submit bar.
 * Picking an image goes from chooseImages to an action sheet, then to the camera or album picker,
 * then to uploadAndMergeImages, which uploads on the IO dispatcher and merges the returned URLs
 * into the shared list. Submitting checks the text, sends it with the images through the
 * two-argument submitFeedback on IO, and on success clears the images and calls onBack.
 */
package cn.valrorio.user.pages.user.feedback

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.UserSimpleScaffold
import cn.valrorio.user.pages.user.userResponseCode
import cn.valrorio.user.pages.user.userResponseMessage
import coil.compose.AsyncImage
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

private val logger = Logger("FeedbackPage")

/**
 * Limits the image list in chooseImages, chooseFromCamera, uploadAndMergeImages, mergeImages and
 * the strip's add tile.
 */
private const val MAX_IMAGE_COUNT = 5
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"
private const val SERVICES_ROUTE = "pages/user/services/services"
private const val FEEDBACK_PLACEHOLDER = "欢迎您向示例应用提出任何建议或问题，我们非常重视您的每一次反馈，示例应用一定有问必答，及时给您回复。"

@Composable
fun UcenterFeedbackPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Keyed on params, so new params give an empty text field.
    val textState = remember(params) { mutableStateOf("") }
    // Holds uploaded URLs, not local paths, because entries are only added through mergeImages
    // after upload. Like the text, it resets when params change.
    val imgList = remember(params) { mutableStateListOf<String>() }

    val white = colorResource(R.color.color_FFFFFF)
    val lightGrey = colorResource(R.color.color_F0F0F0)
    val darkText = colorResource(R.color.color_272727)
    val black = colorResource(R.color.color_000000)
    val placeholder = colorResource(R.color.color_8B8B8B)
    val dividerDef = colorResource(R.color.color_DCDCDC)
    val brandColor = Color(0xFFC40000)

    // The scaffold asks to save on back only once the text or images differ from their starting
    // values.
    val hasChanges = rememberHasUnsavedChanges(
        snapshot = listOf(textState.value, imgList.toList()),
        resetKey = params
    )

    // The same lambda backs both the submit button and the scaffold's save-on-back, so both paths
    // go through the same blank-text check and network call.
    val onSubmit = remember(coroutineScope, textState, imgList, onBack) {
        { submitFeedback(coroutineScope, textState, imgList, onBack) }
    }

    UserSimpleScaffold(
        title = "意见反馈",
        backgroundColor = white,
        onBack = onBack,
        confirmUnsavedChanges = hasChanges,
        onSaveUnsavedChanges = onSubmit,
        modifier = Modifier.pointerInput(focusManager) {
            // Any tap on the page runs clearFocusOnFirstDown, which lets the user dismiss the keyboard
            // by tapping outside the field.
            awaitEachGesture { clearFocusOnFirstDown(focusManager) }
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(white)
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                // onValueChange keeps only the first 1000 characters, so pasting 1200 characters
                // stores just the first 1000.
                FeedbackTextArea(
                    value = textState.value,
                    onValueChange = { textState.value = it.take(1000) },
                    backgroundColor = lightGrey,
                    textColor = black,
                    placeholderColor = placeholder,
                    borderColor = dividerDef,
                )
            }
            // The two top paddings stack, giving a 25dp gap above the title row.
            Column(
                Modifier.padding(top = 15.dp).fillMaxWidth().padding(top = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                FeedbackImageTitleRow(
                    count = imgList.size,
                    maxCount = MAX_IMAGE_COUNT,
                    textColor = darkText,
                    onServiceClick = { onNavigate(SERVICES_ROUTE, emptyMap()) },
                )
                // Preview receives a copy of the list taken at tap time, plus the tapped index.
                // Delete removes by position from the shared state list.
                FeedbackImageStrip(
                    imgList = imgList,
                    onChooseImage = { chooseImages(imgList, coroutineScope) },
                    onPreview = { index ->
                        onNavigate(IMAGE_PREVIEW_ROUTE, mapOf("urls" to imgList.toList(), "index" to index))
                    },
                    onDelete = { imgList.removeAt(it) },
                )
            }
        }
        FeedbackSubmitBar(
            brandRed = brandColor,
            contentBackground = white,
            dividerColor = dividerDef,
            onSubmit = onSubmit,
        )
    }
}

@Composable
private fun FeedbackTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    backgroundColor: Color,
    textColor: Color,
    placeholderColor: Color,
    borderColor: Color,
) {
    // Font sizes pass through the display service's getFontSize, so the text scales with its
    // setting and not with a fixed sp value.
    val textStyle = TextStyle(
        color = textColor,
        fontSize = getDisplayService().getFontSize(15f).sp
    )

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth(0.92f)
            .height(145.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(backgroundColor)
            .padding(5.dp),
        textStyle = textStyle,
        cursorBrush = SolidColor(Color(0xFFC40000)),
        decorationBox = { innerTextField ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // isBlank means a whitespace-only value still shows the placeholder.
                if (value.isBlank()) {
                    Text(
                        text = FEEDBACK_PLACEHOLDER,
                        color = placeholderColor,
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        lineHeight = getDisplayService().getFontSize(20f).sp
                    )
                }
                // The placeholder and the real field share one top-start Box, so the placeholder
                // sits under the cursor. The field must still be drawn, or no typed text would
                // appear.
                innerTextField()
            }
        },
    )
}

@Composable
private fun FeedbackImageTitleRow(
    count: Int,
    maxCount: Int,
    textColor: Color,
    onServiceClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(0.95f),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows the current count against the cap, for example "(2/5)" with two images.
        Text(
            text = "提供问题截图($count/$maxCount)",
            Modifier.padding(start = 5.dp),
            color = textColor,
            fontSize = getDisplayService().getFontSize(16f).sp,
        )
        Text(
            text = "也可添加客服微信反馈 >",
            Modifier.padding(end = 5.dp).clickable(onClick = onServiceClick),
            color = textColor,
            fontSize = getDisplayService().getFontSize(13f).sp,
            textDecoration = TextDecoration.Underline,
        )
    }
}

@Composable
private fun FeedbackImageStrip(
    imgList: List<String>,
    onChooseImage: () -> Unit,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit,
) {
    // Horizontal scroll lets five 73dp thumbnails plus the add tile overflow the 95% width.
    Row(
        Modifier
            .padding(top = 12.5.dp)
            .fillMaxWidth(0.95f)
            .height(92.5.dp)
            .horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tile captures its own index. After a delete, recomposition renumbers the remaining
        // tiles.
        imgList.forEachIndexed { index, path ->
            Box(Modifier.padding(4.dp).size(73.dp), contentAlignment = Alignment.TopEnd) {
                AsyncImage(
                    model = path,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 5.dp)
                        .size(65.dp)
                        .clickable { onPreview(index) },
                    contentScale = ContentScale.Fit,
                )
                // Delete icon in the top-end corner
                Image(
                    painter = painterResource(R.drawable.delete_red),
                    contentDescription = null,
                    modifier = Modifier
                        .size(15.dp)
                        .clickable { onDelete(index) },
                )
            }
        }
        // The add tile disappears once the list is full, so only existing images can then be
        // tapped or deleted.
        if (imgList.size < MAX_IMAGE_COUNT) {
            Box(Modifier.padding(4.dp).size(73.dp), contentAlignment = Alignment.CenterStart) {
                Image(
                    painter = painterResource(R.drawable.upload_img),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .size(65.dp)
                        .background(Color.Transparent)
                        .clickable { onChooseImage() },
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

@Composable
private fun FeedbackSubmitBar(
    brandRed: Color,
    contentBackground: Color,
    dividerColor: Color,
    onSubmit: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(contentBackground)
            .navigationBarsPadding()
    ) {
        // A divider separates the scrolling content from the fixed submit bar.
        DividerLine(dividerColor = dividerColor, bgColor = contentBackground)
        Box(
            Modifier
                .fillMaxWidth()
                .height(58.dp)
                .padding(top = 6.dp, bottom = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // A pill-shaped button: the corner radius equals the 42dp height.
            Box(
                Modifier
                    .fillMaxWidth(0.866f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(42.dp))
                    .background(brandRed)
                    .clickable(onClick = onSubmit),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "提交",
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * remain is fixed before the action sheet opens and is later passed to the album picker as its
 * maximum. With 3 images, remain is 2.
 */
private fun chooseImages(imgList: SnapshotStateList<String>, coroutineScope: CoroutineScope) {
    val remain = MAX_IMAGE_COUNT - imgList.size
    // A full list asks whether to clear all images instead of opening a picker.
    if (remain <= 0) {
        checkFullImg(imgList)
        return
    }
    Uni.showActionSheet(
        itemList = listOf("拍摄", "从手机相册选择"),
        cancelText = "取消",
    ) { res ->
        when (res.tapIndex) {
            // Tap index 0 is the first sheet item, the camera. A cancelled sheet matches no branch
            // and does nothing.
            0 -> chooseFromCamera(imgList, coroutineScope)
            // Uses the remain computed before the sheet, so with 3 images the album allows at most
            // 2.
            1 -> chooseFromAlbum(coroutineScope, imgList, remain)
        }
    }
}

/** 将 Uni.chooseImage 封装为 suspend 函数 */
private suspend fun chooseImagesSuspend(count: Int): List<String> = suspendCancellableCoroutine { cont ->
    Uni.chooseImage(
        count = count,
        sourceType = listOf("album"),
    ) { paths ->
        if (cont.isActive) cont.resume(paths)
    }
}

/**
 * Runs in the page's coroutine scope. Failures are only logged, with no toast to the user.
 */
private fun chooseFromAlbum(
    coroutineScope: CoroutineScope,
    imgList: SnapshotStateList<String>,
    remain: Int,
) {
    coroutineScope.launch {
        try {
            // Suspends until the picker callback resumes with the chosen paths.
            val paths = chooseImagesSuspend(count = remain)
            uploadAndMergeImages(imgList, paths)
        } catch (e: Exception) {
            logger.warn("[FeedbackPage] choose image from album failed", e.message)
        }
    }
}

private fun chooseFromCamera(
    imgList: SnapshotStateList<String>,
    coroutineScope: CoroutineScope,
) {
    // Checks again for a full list, because images may have been added while the sheet was open.
    if (imgList.size >= MAX_IMAGE_COUNT) {
        checkFullImg(imgList)
        return
    }
    coroutineScope.launch {
        try {
            // The camera call runs on the Main dispatcher. A null result becomes an empty list
            // through listOfNotNull, so uploadAndMergeImages returns early.
            val path = withContext(Dispatchers.Main) {
                pickImageFromCamera()
            }
            uploadAndMergeImages(imgList, listOfNotNull(path))
        } catch (e: Exception) {
            logger.warn("[FeedbackPage] choose image from camera failed", e.message)
        }
    }
}

private suspend fun uploadAndMergeImages(
    imgList: SnapshotStateList<String>,
    paths: List<String>,
) {
    // Trims each path and drops empty ones. If nothing usable remains, no loading dialog is shown.
    val normalizedPaths = paths.map { it.trim() }.filter { it.isNotEmpty() }
    if (normalizedPaths.isEmpty()) return

    // Recomputed here because the list may have grown since the picker opened.
    val remain = MAX_IMAGE_COUNT - imgList.size
    if (remain <= 0) {
        checkFullImg(imgList)
        return
    }

    Uni.showLoading("正在上传")
    try {
        // Uploads one at a time, and only the first remain paths. With 4 images and 3 picked, only
        // the first is uploaded. An exception from any upload aborts the whole batch, so nothing
        // is merged. Blank returned URLs are skipped.
        val uploadedUrls = withContext(Dispatchers.IO) {
            normalizedPaths.take(remain).mapNotNull { path ->
                OssService.getInstance().uploadImage(path).url.trim().takeIf { it.isNotEmpty() }
            }
        }
        // The dialog is hidden before merging. After withContext, the merge runs back on the
        // launching context.
        Uni.hideLoading()
        mergeImages(imgList, uploadedUrls)
    } catch (e: Exception) {
        logger.error("[FeedbackPage] upload image failed", e.message)
        Uni.hideLoading()
        Uni.showFailToast("图片上传失败")
    }
}

/**
 * Appends the new URLs, drops blank ones and truncates to the cap. With 4 existing and 2 new, the
 * result keeps 5 and drops the second new URL.
 */
private fun mergeImages(imgList: SnapshotStateList<String>, paths: List<String>) {
    if (paths.isEmpty()) return
    val merged = (imgList + paths.filter { it.isNotBlank() }).take(MAX_IMAGE_COUNT)
    // Clears and refills the same SnapshotStateList instance, so the page, the strip and the
    // change tracker keep seeing one shared list.
    imgList.clear()
    imgList.addAll(merged)
}

/**
 * Only the confirm button clears the images. Cancel leaves them as they are.
 */
private fun checkFullImg(imgList: SnapshotStateList<String>) {
    Uni.showModal(
        content = "已经有5张照片了,是否清空现有照片？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "清空"
    ) { result ->
        if (result.confirm) imgList.clear()
    }
}

/**
 * Runs synchronously up to the launch, so the empty-text toast appears at once.
 */
private fun submitFeedback(
    coroutineScope: CoroutineScope,
    textState: androidx.compose.runtime.MutableState<String>,
    imgList: SnapshotStateList<String>,
    onBack: () -> Unit,
) {
    val instructions = textState.value.trim()
    // The check runs on the trimmed text, and the trimmed text is what gets sent.
    if (instructions.isBlank()) {
        Uni.showFailToast("请输入建议内容", 1500)
        return
    }
    // Runs in the page's scope, so leaving the page cancels a submission that is still in
    // progress.
    coroutineScope.launch {
        Uni.showLoading("正在提交")
        try {
            // Passes the live image list to the two-argument overload on the IO dispatcher.
            val response = withContext(Dispatchers.IO) { submitFeedback(instructions, imgList) }
            Uni.hideLoading()
            // Any code other than 200 shows the server's message, or "提交失败" as a fallback, and
            // keeps the page open with its data.
            if (response.userResponseCode() != 200) {
                Uni.showFailToast(response.userResponseMessage("提交失败"))
                return@launch
            }
            Uni.showSuccessToast("提交成功")
            // Keeps the page on screen for one second after the success toast, then clears the
            // images and leaves. The text is not reset.
            delay(1000)
            imgList.clear()
            onBack()
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[FeedbackPage] apply failed", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

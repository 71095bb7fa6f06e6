/*
 * Shows, adds and removes the attachment files of one record, then hands the edited list back to
 * the caller. AddFilePage reads loosely typed route params through the as* converters. It keeps
 * the list and an edited flag in saveable state, where VoucherFileItemsSaver stores the list as
 * JSON strings. It passes that state and its callbacks to AddFileScreen, which draws FileRow
 * entries and a BottomConfirmBar. An upload runs through the action sheet, then a picker, then a
 * coroutine that calls OssService and appends the result; saving fires the list as events and then
 * calls onBack.
 */
package cn.valrorio.finance.pages.bookset.add.file

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Limit on the list size. It is checked in onUpload, uploadFile, uploadImage and uploadPickedFile,
 * and uploadPickedImages trims each batch to the free slots. The toast messages state the same
 * limit as literal text, so they have to be changed on their own.
 */
private const val MAX_FILE_COUNT = 30
private const val COMMON_IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"
private const val COMMON_WEBPAGE_ROUTE = "pages/common/webpage/webpage"

/**
 * Each item is saved as one JSON string so the list can go into saved instance state. On restore,
 * any entry that fails to parse is dropped rather than failing the whole list, and a missing id
 * comes back as 0 through optLong.
 */
private val VoucherFileItemsSaver = listSaver<List<VoucherFileItem>, Any>(
    save = { files ->
        files.map { item ->
            JSONObject()
                .put("id", item.id)
                .put("name", item.name)
                .put("url", item.url)
                .put("size", item.size)
                .toString()
        }
    },
    restore = { savedList ->
        savedList.mapNotNull { item ->
            runCatching {
                // A saved entry that is not a String throws here; runCatching turns that into
                // null, and mapNotNull drops it.
                val json = JSONObject(item as String)
                VoucherFileItem(
                    id = json.optLong("id"),
                    name = json.optString("name"),
                    url = json.optString("url"),
                    size = json.optString("size")
                )
            }.getOrNull()
        }
    }
)

/**
 * Route-level screen that owns all the state and side effects, while AddFileScreen below only
 * draws what it is given.
 */
@Composable
fun AddFilePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AddFile") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bottom inset used twice below: as padding for the confirm bar and as extra height for the
    // list's trailing spacer.
    val customKeyboardSafeAreaBottom = customKeyboardSafeAreaBottom()

    // The remember(params) values are recomputed only when a new params map arrives. The title
    // falls back to its default when the param is missing or blank, because asString applies
    // ifBlank.
    val title = remember(params) { asString(params["name"], "附件") }
    val event = remember(params) { asString(params["event"]) }
    val callbackId = remember(params) { asString(params["callbackId"]) }
    val pdfTitle = remember(params) { asString(params["pdfTitle"]) }
    val pdfContent = remember(params) { asString(params["pdfContent"]) }
    // Defaults to -1 when absent. asLong also accepts numeric strings, so "3" and "3.0" both give
    // 3. The value is echoed unchanged in the save payload.
    val itemIndex = remember(params) { asLong(params["itemIndex"], -1L).toInt() }
    // True for a Boolean true, any nonzero number, or the strings "true" and "1". Look mode makes
    // the screen read-only.
    val look = remember(params) { asBoolean(params["look"]) }

    // The keys decide when the list resets to params["files"]. A change in title, event,
    // callbackId or itemIndex starts over. Otherwise, edits survive recomposition and activity
    // recreation, even if only the files param changes.
    var files by rememberSaveable(title, event, callbackId, itemIndex, stateSaver = VoucherFileItemsSaver) {
        mutableStateOf(asFileItems(params["files"]))
    }
    // Set by every successful upload or delete and never cleared here. It only changes the colour
    // of the confirm button.
    var isUpt by rememberSaveable(title, event, callbackId, itemIndex) { mutableStateOf(false) }
    // The result goes to the nav bar as confirmUnsavedChanges. isReady is false in look mode,
    // where nothing can be edited.
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        snapshot = files,
        isReady = !look,
        resetKey = params
    )

    // Converts each item with toRouteMap and sends the same payload on every channel that is
    // non-blank. With both ids set, the caller receives it twice; with neither set, nothing is
    // sent, but onBack still runs.
    fun emitSave() {
        val routeParams = mapOf(
            "files" to files.map { it.toRouteMap() },
            "itemIndex" to itemIndex
        )
        if (callbackId.isNotBlank()) {
            EventUtil.fireSticky(callbackId, routeParams)
        }
        if (event.isNotBlank()) {
            EventUtil.fireSticky(event, routeParams)
        }
        onBack()
    }

    // Single-button modal used when a file cannot be shown on the device.
    fun openUnsupportedAlert() {
        Uni.showModal(
            title = "提示",
            content = "手机端暂不支持查看文件，请在示例记账电脑端查看此文件！",
            showCancel = false
        )
    }

    // A blank url goes straight to the alert. NEW_TASK is needed because the LocalContext may not
    // be an Activity. Any failure, such as no app handling the URI, is logged and then shown as
    // the same alert.
    fun openBySystem(url: String) {
        if (url.isBlank()) {
            openUnsupportedAlert()
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            logger.error("[AddFile] open file failed", e.message.orEmpty())
            openUnsupportedAlert()
        }
    }

    // Picks a viewer by checks in order: PDF first, then image, then the system. Matching is a
    // substring test on the lowercased name or url. So "Scan.JPG" becomes "scan.jpg" and opens the
    // image preview, while "a.pdf.png" takes the PDF branch.
    fun onFile(file: VoucherFileItem) {
        val name = file.name.lowercase()
        val url = file.url.lowercase()
        if (name.contains(".pdf") || url.contains(".pdf")) {
            // Encodes the original url, not the lowercased copy, which is used only for matching.
            // The encoded value is sent both as "pdf" and inside the viewer url.
            val encoded = urlEncode(file.url)
            onNavigate(
                COMMON_WEBPAGE_ROUTE,
                mapOf(
                    "pdf" to encoded,
                    "url" to "https://pdf-viewer.example/pdf/pdf.html?url=$encoded",
                    "pdfTitle" to pdfTitle,
                    "pdfContent" to pdfContent
                )
            )
            // Stops here so a PDF never also reaches the image or system branch.
            return
        }

        if (hasImageSuffix(name) || hasImageSuffix(url)) {
            // Preview of this single image at index 0, with deletion turned off and no callback.
            onNavigate(
                COMMON_IMAGE_PREVIEW_ROUTE,
                mapOf(
                    "urls" to listOf(file.url),
                    "index" to 0,
                    "callbackId" to "",
                    "delAuth" to false,
                    "showDelete" to false
                )
            )
            return
        }

        openBySystem(file.url)
    }

    // Checks the index before showing the modal and again inside the confirmation, because the
    // list can change while the dialog is open, for example when an upload finishes. filterIndexed
    // builds a new list, so the state write triggers recomposition.
    fun deleteFile(index: Int) {
        if (index !in files.indices) return
        Uni.showModal(
            title = "提示",
            content = "确定删此文件吗？",
            showCancel = true,
            success = { result ->
                if (result.confirm && index in files.indices) {
                    files = files.filterIndexed { i, _ -> i != index }
                    isUpt = true
                }
            }
        )
    }

    // Runs after the file picker. Steps: check the limit, then take the display name or fall back
    // to the last path segment, then derive the suffix from that name. Next it takes the MIME type
    // from the resolver, or from the suffix table when the resolver returns null. Then it reads
    // the size and uploads into the user's files folder. For example, "Report.PDF" gives the
    // suffix "pdf" and, without a resolver type, "application/pdf". Any exception hides the
    // loading dialog and leaves the list unchanged.
    suspend fun uploadPickedFile(sourceUri: String) {
        if (files.size >= MAX_FILE_COUNT) {
            Uni.showToast("最大支持上传30个文件")
            return
        }
        try {
            val uri = Uri.parse(sourceUri)
            val originName = queryFileName(context, uri).ifBlank { extractNameFromUrl(sourceUri) }
            val suffix = parseSuffix(originName)
            val mimeType = context.contentResolver.getType(uri) ?: mimeBySuffix(suffix)
            val sizeKb = queryFileSizeKb(context, uri)
            val userId = getUserService().getRuntimeUserId()
            Uni.showLoading("上传中...")
            // The network upload runs on IO. The state writes that follow run back on the
            // composition scope's dispatcher.
            val uploaded = withContext(Dispatchers.IO) {
                OssService.getInstance().uploadFile(sourceUri, suffix, mimeType, "files/$userId")
            }
            Uni.hideLoading()
            files = files + VoucherFileItem(
                id = 0L,
                name = originName,
                url = uploaded.url,
                size = if (sizeKb > 0.0) sizeKb.toFixed2() else "0"
            )
            isUpt = true
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[AddFile] uploadFile failed", e.message.orEmpty())
            Uni.showToast("上传失败，请稍后再试")
        }
    }

    // Uploads one image at a time and appends each success at once, so partial progress is kept.
    // For example, with 28 files and 5 images picked, remain is 2; only the first two are
    // uploaded, and the other three are dropped without a message.
    suspend fun uploadPickedImages(urls: List<String>) {
        if (urls.isEmpty()) return
        val remain = (MAX_FILE_COUNT - files.size).coerceAtLeast(0)
        val targets = urls.take(remain)
        var failed = 0
        targets.forEachIndexed { index, sourceUri ->
            try {
                // The progress text counts from 1 up to the size of the trimmed batch, for example
                // (1/2) and then (2/2).
                Uni.showLoading("正在上传(${index + 1}/${targets.size})...")
                val uploaded = withContext(Dispatchers.IO) { OssService.getInstance().uploadImage(sourceUri) }
                val sizeKb = queryFileSizeKb(context, Uri.parse(sourceUri))
                // The name comes from the uploaded url, not the local URI. The fallback applies
                // when that segment decodes to a blank string.
                val name = extractNameFromUrl(uploaded.url).ifBlank { "image.jpg" }
                files = files + VoucherFileItem(
                    id = 0L,
                    name = name,
                    url = uploaded.url,
                    size = if (sizeKb > 0.0) sizeKb.toFixed2() else "0"
                )
                isUpt = true
            } catch (e: CancellationException) {
                Uni.hideLoading()
                throw e
            } catch (e: Exception) {
                // 逐项记录错误，继续上传下一张
                failed++
                logger.error("[AddFile] uploadImage failed", e.message.orEmpty())
            }
        }
        // One hideLoading for the whole batch. It also runs when the batch was empty because no
        // slots remained.
        Uni.hideLoading()
        if (failed > 0) {
            Uni.showToast("有${failed}张图片上传失败，请稍后再试")
        }
    }

    // Single-file picker limited to office and text extensions. The picker callback is not a
    // suspend function, so the upload is launched in the composition scope. uploadPickedFile
    // checks the limit again, since the count can change while the picker is open.
    fun uploadFile() {
        if (files.size >= MAX_FILE_COUNT) {
            Uni.showToast("最大支持上传30个文件")
            return
        }
        Uni.chooseFile(
            count = 1,
            type = "*/*",
            extension = listOf("pdf", "docx", "doc", "xlsx", "xls", "txt", "pptx", "ppt"),
            onSuccess = { paths ->
                val path = paths.firstOrNull().orEmpty()
                if (path.isNotBlank()) {
                    scope.launch {
                        uploadPickedFile(path)
                    }
                }
            }
        )
    }

    // Lets the picker choose only the free slots, for example up to 5 images when 25 files are
    // listed.
    fun uploadImage() {
        if (files.size >= MAX_FILE_COUNT) {
            Uni.showToast("最大支持上传30个文件")
            return
        }
        Uni.chooseImage(
            count = MAX_FILE_COUNT - files.size,
            onSuccess = { urls ->
                if (urls.isNotEmpty()) {
                    scope.launch {
                        uploadPickedImages(urls)
                    }
                }
            }
        )
    }

    // The guard is needed because the nav bar still wires onRightClick in look mode; only its text
    // is empty. tapIndex follows the order of itemList, and any other index, such as a cancel,
    // does nothing.
    fun onUpload() {
        if (look) return
        if (files.size >= MAX_FILE_COUNT) {
            Uni.showToast("最大支持上传30个文件")
            return
        }
        Uni.showActionSheet(
            itemList = listOf("上传文件", "上传照片"),
            cancelText = "取消",
            success = { result ->
                when (result.tapIndex) {
                    0 -> uploadFile()
                    1 -> uploadImage()
                }
            }
        )
    }

    // Local functions are wrapped in lambdas so they read the current state of files when they are
    // invoked.
    AddFileScreen(
        title = title,
        files = files,
        look = look,
        isUpt = isUpt,
        safeAreaBottom = customKeyboardSafeAreaBottom,
        confirmUnsavedChanges = hasUnsavedChanges,
        onBack = onBack,
        onUpload = { onUpload() },
        onFile = { onFile(it) },
        onDelete = { deleteFile(it) },
        onSave = { emitSave() }
    )
}

/**
 * Stateless layout: the nav bar sits above a weighted Box, and inside it the confirm bar is drawn
 * over the bottom of the list.
 */
@Composable
private fun AddFileScreen(
    title: String,
    files: List<VoucherFileItem>,
    look: Boolean,
    isUpt: Boolean,
    safeAreaBottom: Dp,
    onBack: () -> Unit,
    confirmUnsavedChanges: Boolean,
    onUpload: () -> Unit,
    onFile: (VoucherFileItem) -> Unit,
    onDelete: (Int) -> Unit,
    onSave: () -> Unit
) {
    val containerBg = colorResource(R.color.color_F0F0F0)
    val bottomContentHeight = (50 + 4).dp
    // The bar is 54dp of content plus the inset, or 20dp when the inset is 0. An inset of 0 gives
    // 74dp, and 34dp gives 88dp.
    val bottomBarHeight = bottomContentHeight + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // The right action is hidden in look mode. Saving from the unsaved-changes prompt runs
        // onSave, so leaving through the bar also sends the list back.
        NavBar(title = title, onBackClick = onBack, rightText = if (look) "" else "上传$title",
            rightTextColor = colorResource(R.color.color_333333), rightTextFontSize = 16, onRightClick = onUpload,
            confirmUnsavedChanges = confirmUnsavedChanges, onSaveUnsavedChanges = onSave)

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(containerBg),
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(containerBg)
            ) {
                // The placeholder row replaces the list only when it is empty; the trailing spacer
                // is still added below it.
                if (files.isEmpty()) {
                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(200.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "暂无$title",
                                color = colorResource(R.color.color_8B8B8B),
                                fontSize = getDisplayService().getFontSize(15f).sp
                            )
                        }
                    }
                }
                // Items have no keys, so the index handed to onDelete is the position at
                // composition time; deleteFile checks it again.
                itemsIndexed(files) { index, item ->
                    FileRow(
                        file = item,
                        look = look,
                        onClick = { onFile(item) },
                        onDelete = { onDelete(index) }
                    )
                }
                item {
                    // In edit mode, 120dp plus the inset is more than the bar height (120 against
                    // 74 with no inset), so the last row can scroll clear of the overlaid bar.
                    // Look mode has no bar and uses a fixed 100dp.
                    Spacer(modifier = Modifier.height(if (look) 100.dp else (120.dp + safeAreaBottom)))
                }
            }

            if (!look) {
                BottomConfirmBar(
                    isUpt = isUpt,
                    safeAreaBottom = safeAreaBottom,
                    height = bottomBarHeight,
                    onSave = onSave,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }
}

/**
 * The whole row opens the file. Pressed state is tracked by hand with no indication, so pressing
 * changes the background instead of showing a ripple. The delete icon has its own clickable, which
 * takes the tap before the row sees it.
 */
@Composable
private fun FileRow(
    file: VoucherFileItem,
    look: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState().value

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (pressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 15.dp)
            ) {
                Text(
                    text = file.name,
                    color = colorResource(R.color.color_454545),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The size line appears only when the stored size parses to a number above 0, so
                // "0" and text that is not a number hide it.
                if (file.hasSize()) {
                    Text(
                        text = file.kb(),
                        modifier = Modifier.padding(top = 2.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // The delete icon is hidden in look mode, so no delete can start from a read-only
            // screen.
            if (!look) {
                Image(
                    painter = painterResource(R.drawable.delete_old),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 15.dp)
                        .size(20.dp)
                        .clickable(onClick = onDelete)
                )
            }
        }

        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

/**
 * Centres its content and swaps the background to pressedColor while pressed, without a ripple.
 */
@Composable
private fun PressableRow(
    modifier: Modifier = Modifier,
    pressedColor: Color = colorResource(R.color.color_pressed),
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState().value
    Row(
        modifier = modifier
            .background(if (pressed) pressedColor else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        content()
    }
}

/**
 * Uses the C40000 colour after an edit and the A9A9A9 colour otherwise. onSave fires either way,
 * because isUpt changes only the colour.
 */
@Composable
private fun BottomConfirmBar(
    isUpt: Boolean,
    safeAreaBottom: Dp,
    height: Dp,
    onSave: () -> Unit,
    modifier: Modifier = Modifier
) {
    val buttonColor = if (isUpt) colorResource(R.color.color_C40000) else colorResource(R.color.color_A9A9A9)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .padding(
                    start = 15.dp,
                    top = 6.dp,
                    end = 15.dp,
                    bottom = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            PressableRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(buttonColor),
                pressedColor = buttonColor,
                onClick = onSave
            ) {
                Text(
                    text = "确定",
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(16f).sp
                )
            }
        }
    }
}

/**
 * Accepts a List, Array, JSONArray or JSON array string. Each element is either a plain URL string
 * or something asMap can read. Entries with a blank url are dropped. A missing name comes from the
 * url, so "dir/b%20c.pdf?t=1" becomes "b c.pdf", and a missing size becomes "0".
 */
private fun asFileItems(value: Any?): List<VoucherFileItem> {
    return asListValue(value).mapNotNull { item ->
        when (item) {
            is String -> {
                val url = item.trim()
                if (url.isBlank()) null else VoucherFileItem(
                    id = 0L,
                    name = extractNameFromUrl(url),
                    url = url,
                    size = "0"
                )
            }
            else -> {
                val map = asMap(item) ?: return@mapNotNull null
                val url = asString(map["url"])
                if (url.isBlank()) null else VoucherFileItem(
                    id = asLong(map["id"]),
                    name = asString(map["name"]).ifBlank { extractNameFromUrl(url) },
                    url = url,
                    size = asString(map["size"], "0")
                )
            }
        }
    }
}

/**
 * A size that does not parse as a number counts as absent, in the same way as 0.
 */
private fun VoucherFileItem.hasSize(): Boolean {
    return size.toDoubleOrNull()?.let { it > 0.0 } == true
}

/**
 * The stored value is in KB. Below 1024 it is shown as kb, and from 1024 up it is divided into mb.
 * For example, "512.50" shows as 512.5kb, and "2048.50" gives 2.0005, which shows as 2mb.
 */
private fun VoucherFileItem.kb(): String {
    val raw = size.toDoubleOrNull() ?: return "0kb"
    return when {
        raw <= 0.0 -> "0kb"
        raw < 1024.0 -> "${raw.formatSizeNumber()}kb"
        else -> "${(raw / 1024.0).formatSizeNumber()}mb"
    }
}

/**
 * Plain map with the same four keys that asFileItems reads back, which is the form emitSave sends
 * out.
 */
private fun VoucherFileItem.toRouteMap(): Map<String, Any> {
    return mapOf(
        "id" to id,
        "name" to name,
        "url" to url,
        "size" to size
    )
}

/**
 * Returns "" on any failure: a thrown exception, a null cursor, no rows, or no DISPLAY_NAME
 * column. uploadPickedFile then falls back to the URI's path.
 */
private fun queryFileName(context: Context, uri: Uri): String {
    return runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) cursor.getString(index).orEmpty() else ""
            } else {
                ""
            }
        }.orEmpty()
    }.getOrDefault("")
}

/**
 * Tries the provider's SIZE column first and falls back to the descriptor length when that is 0 or
 * unavailable. An unknown descriptor length is negative and ends up as 0.0 through the final
 * check. Bytes are divided by 1024, so 1536 bytes gives 1.5.
 */
private fun queryFileSizeKb(context: Context, uri: Uri): Double {
    val byCursor = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (index >= 0) cursor.getLong(index) else 0L
            } else {
                0L
            }
        } ?: 0L
    }.getOrDefault(0L)
    val size = if (byCursor > 0L) {
        byCursor
    } else {
        runCatching {
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
        }.getOrDefault(0L)
    }
    return if (size > 0) size / 1024.0 else 0.0
}

private fun extractNameFromUrl(url: String): String {
    // Drops the query and the fragment before taking the last segment, so they never appear in the
    // name.
    val clean = url.trim().substringBefore('?').substringBefore('#')
    // A url ending in "/" leaves an empty segment and gets the default name.
    val raw = clean.substringAfterLast('/').ifBlank { "文件" }
    // Percent-decodes the name, keeping the raw segment when an escape is malformed.
    return runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
}

/**
 * No dot in the name gives "dat" through the substringAfterLast default. A trailing dot, as in
 * "report.", gives "" and then "dat". "Scan.JPG" gives "jpg".
 */
private fun parseSuffix(fileName: String): String {
    val suffix = fileName.substringBefore('?').substringBefore('#').substringAfterLast('.', "dat")
    return suffix.lowercase().ifBlank { "dat" }
}

/**
 * Consulted only when the content resolver reports no type. Unknown suffixes, including "dat", map
 * to octet-stream.
 */
private fun mimeBySuffix(suffix: String): String {
    return when (suffix.lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "bmp" -> "image/bmp"
        "gif" -> "image/gif"
        "pdf" -> "application/pdf"
        "zip" -> "application/zip"
        "rar" -> "application/x-rar-compressed"
        "7z" -> "application/x-7z-compressed"
        "txt" -> "text/plain"
        "doc" -> "application/msword"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "xls" -> "application/vnd.ms-excel"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "ppt" -> "application/vnd.ms-powerpoint"
        "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        "webp" -> "image/webp"
        else -> "application/octet-stream"
    }
}

/**
 * A contains test, not an endsWith test, so the suffix can sit anywhere in the value.
 */
private fun hasImageSuffix(value: String): Boolean {
    return listOf(".png", ".jpg", ".jpeg", ".gif", ".bmp", ".pbg", ".webp").any { value.contains(it) }
}

/**
 * Form encoding, so spaces become "+" and "/" and ":" are escaped.
 */
private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

private fun Double.toFixed2(): String = String.format(Locale.US, "%.2f", this)

/**
 * Trims trailing zeros and then a bare dot: 1.50 gives "1.5" and 3.00 gives "3". The dot stops the
 * zero trimming, so 10.00 gives "10", not "1".
 */
private fun Double.formatSizeNumber(): String {
    val fixed = String.format(Locale.US, "%.2f", this)
    return fixed.trimEnd('0').trimEnd('.')
}

/**
 * Recursively turns a JSONObject into Kotlin maps and lists, with nested values converted by
 * toJsonValue.
 */
private fun toMap(obj: JSONObject): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val keys = obj.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = toJsonValue(obj.opt(key))
    }
    return result
}

/**
 * Same conversion for arrays, keeping element order and turning JSON nulls into null entries.
 */
private fun toListValue(arr: JSONArray): List<Any?> {
    val list = mutableListOf<Any?>()
    for (index in 0 until arr.length()) {
        list.add(toJsonValue(arr.opt(index)))
    }
    return list
}

private fun toJsonValue(value: Any?): Any? {
    return when (value) {
        // Maps both Kotlin null and JSONObject.NULL to null, so the callers see a single null
        // form.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> toListValue(value)
        else -> value
    }
}

/**
 * Accepts a Map with keys turned into strings, a JSONObject, or a JSON object string. Anything
 * else, or a string that fails to parse, gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

/**
 * A string that is not a JSON array, or any other type, gives an empty list rather than an error.
 */
private fun asListValue(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value
        is Array<*> -> value.toList()
        is JSONArray -> toListValue(value)
        is String -> runCatching { toListValue(JSONArray(value)) }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Blank strings and unsupported types both give the default. Numbers and Booleans are turned into
 * text, for example 5 into "5".
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value.ifBlank { defaultValue }
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * For example, "12" gives 12, "12.7" gives 12 because the fraction is cut off, and "abc" gives the
 * default. Booleans give 1 or 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * For a string, defaultValue is never used: anything other than "true" or "1", after trimming and
 * lowercasing, is false.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            val normalized = value.trim().lowercase()
            normalized == "true" || normalized == "1"
        }
        else -> defaultValue
    }
}

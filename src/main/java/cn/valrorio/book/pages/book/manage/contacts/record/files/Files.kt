/*
 * Renders the attachment list for a record and lets the user upload PDFs or images, delete
 * entries, open them, and hand the final list back through an event. The page composable turns its
 * route params into a payload. It keeps the list, a changed flag (isUpt) and an in-flight flag
 * (uploading) in remembered state, and passes plain values and callbacks to RecordFilesScreen,
 * which draws the rows and a bottom bar. Upload callbacks launch suspend helpers that read
 * metadata from the content resolver, upload on Dispatchers.IO and append the result to the shared
 * list. The as* converters turn loosely typed maps, JSON objects, JSON text and numbers into typed
 * values, so params work whichever form they arrive in.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

/**
 * Cap on list length. It is checked before the action sheet, again in each branch and in
 * uploadPickedFile, and it sizes the image picker and trims the input of uploadPickedImages.
 */
private const val MAX_FILE_COUNT = 30

private const val COMMON_WEBPAGE_ROUTE = "pages/common/webpage/webpage"

private const val COMMON_IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"

/**
 * Extension list passed to the file chooser; the chooser's 'invalid extension' error is mapped to
 * the PDF-only toast.
 */
private val SUPPORTED_UPLOAD_EXTENSIONS = listOf("pdf")

/**
 * Forwards every argument unchanged to BookManageContactsRecordFilesPage, so both entry names
 * render the same page.
 */
@Composable
fun BookManageContactsRecordFilesFilesPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookManageContactsRecordFilesPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Owns all page state and callbacks. Route params may arrive directly, or nested under 'param' as
 * a map, a JSONObject or JSON object text.
 */
@Composable
fun BookManageContactsRecordFilesPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("RecordFilesPage") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bottomSafeAreaHeight = customKeyboardSafeAreaBottom()
    // asMap returns null for anything that is not a map, a JSONObject or parseable JSON object
    // text, so a missing or malformed 'param' falls back to the raw params. Keying on params
    // rebuilds every derived value below when a new map arrives.
    val payload = remember(params) {
        asMap(params["param"]) ?: params
    }
    val title = remember(payload) { asString(payload["title"], "文件") }
    val event = remember(payload) { asString(payload["event"]) }
    val look = remember(payload) { asBoolean(payload["look"], false) }
    // Keyed on payload, so a new payload replaces the list and drops local edits. asFileItems has
    // already removed entries with blank URLs and entries that are neither strings nor maps.
    val files = remember(payload) { mutableStateOf(asFileItems(payload["files"])) }
    // Set true after any successful add or delete; the only thing it changes is which colour the
    // save button uses.
    val isUpt = remember(payload) { mutableStateOf(false) }
    // Not keyed on payload, so an upload still in flight keeps blocking new file picks even if the
    // params change.
    val uploading = remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    // Hides any loading indicator an upload may have left before leaving the page.
    val onBackAction = remember(onBack) {
        {
            Uni.hideLoading()
            onBack()
        }
    }

    // The keys are the state holders themselves, not their values, so the lambda stays the same
    // while reading .value inside always sees the current list.
    val onUploadAction = remember(look, files, uploading, logger, scope, context, isUpt) {
        uploadAction@{
            // In look mode the action does nothing; the nav bar also shows no right-hand text
            // then.
            if (!look) {
                val normalized = files.value
                // First count check, made before the sheet opens; each branch checks files.value
                // again at tap time.
                if (normalized.size >= MAX_FILE_COUNT) {
                    Uni.showToast(title = "最大支持上传${MAX_FILE_COUNT}个文件")
                    return@uploadAction
                }
                Uni.showActionSheet(
                    listOf("上传文件", "上传照片"),
                    "取消"
                ) { result ->
                    val tapIndex = result.tapIndex
                    // Index 0 picks a single PDF and index 1 picks images; any other index matches
                    // neither branch and does nothing.
                    when (tapIndex) {
                        0 -> {
                            if (files.value.size >= MAX_FILE_COUNT) {
                                Uni.showToast(title = "最大支持上传${MAX_FILE_COUNT}个文件")
                                return@showActionSheet
                            }

                            // Only one file upload may run at a time; image uploads neither read
                            // nor set this flag.
                            if (uploading.value) {
                                Uni.showToast(title = "文件正在上传，请稍候")
                                return@showActionSheet
                            }

                            // count = 1, so only the first returned path is used below.
                            Uni.chooseFile(
                                count = 1,
                                type = "application/pdf",
                                extension = SUPPORTED_UPLOAD_EXTENSIONS,
                                onFail = { error ->
                                    val errMsg = error.errMsg
                                    val cancelled = errMsg.contains("cancel", ignoreCase = true)
                                    if (!cancelled) {
                                        // Cancellation stays silent, an extension rejection gets
                                        // the PDF-only toast, and any other error is logged and
                                        // followed by a generic toast.
                                        val invalidExtension = errMsg.contains("invalid extension", ignoreCase = true)
                                        if (invalidExtension) {
                                            Uni.showToast(title = "仅支持上传PDF文件")
                                        } else {
                                            logger.error("[RecordFilesPage] chooseFile failed", errMsg)
                                            Uni.showToast(title = "无法选择文件，请稍后再试")
                                        }
                                    }
                                },
                                onSuccess = { paths ->
                                    val uri = paths.firstOrNull().orEmpty()
                                    if (uri.isBlank()) {
                                        // A missing or blank first path ends the pick quietly
                                        // without starting an upload.
                                        return@chooseFile
                                    }

                                    scope.launch {
                                        // Runs in the composition's scope, so leaving the page
                                        // cancels an upload still suspended in withContext, and
                                        // its finally block then resets the flags.
                                        uploadPickedFile(
                                            context = context,
                                            logger = logger,
                                            files = files,
                                            uploading = uploading,
                                            isUpt = isUpt,
                                            uriText = uri
                                        )
                                    }
                                }
                            )
                        }

                        1 -> {
                            if (files.value.size >= MAX_FILE_COUNT) {
                                Uni.showToast(title = "最大支持上传${MAX_FILE_COUNT}个文件")
                                return@showActionSheet
                            }

                            // Requests only the remaining slots, e.g. 30 - 27 = 3 images;
                            // uploadPickedImages trims again against the list size at upload time.
                            Uni.chooseImage(
                                count = MAX_FILE_COUNT - files.value.size,
                                onSuccess = { paths ->
                                    if (paths.isEmpty()) {
                                        return@chooseImage
                                    }

                                    scope.launch {
                                        uploadPickedImages(
                                            context = context,
                                            logger = logger,
                                            files = files,
                                            isUpt = isUpt,
                                            list = paths
                                        )
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // Picks a viewer from the lowercased name plus URL. Any '.pdf' substring wins first and opens
    // the webpage route, an image marker opens the preview, and anything else goes to a system
    // intent.
    val onFileAction = remember(onNavigate, context, logger) {
        { item: RecordFileItem ->
            val configText = "${item.name} ${item.url}".lowercase(Locale.ROOT)
            if (configText.contains(".pdf")) {
                // The URL is encoded once and used both as the 'pdf' param and inside the viewer
                // address's query, so it travels as a single query value.
                val encodedUrl = urlEncode(item.url)
                onNavigate(
                    COMMON_WEBPAGE_ROUTE,
                    mapOf(
                        "pdf" to encodedUrl,
                        "url" to "https://viewer.example/pdf/pdf.html?url=$encodedUrl"
                    )
                )
            } else if (configText.hasImageSuffix()) {
                // The preview shows only this URL, at index 0, with deletion turned off.
                onNavigate(
                    COMMON_IMAGE_PREVIEW_ROUTE,
                    mapOf(
                        "data" to mapOf(
                            "urls" to listOf(item.url),
                            "index" to 0,
                            "callbackId" to "",
                            "delAuth" to false,
                            "showDelete" to false
                        )
                    )
                )
            } else {
                openBySystem(context, logger, item.url)
            }
        }
    }

    // Out-of-range indexes are ignored. The bound is checked again after confirmation because the
    // list can change while the modal is open.
    val onDeleteAction = remember(files, isUpt) {
        { index: Int ->
            if (index < 0 || index >= files.value.size) {
                // no-op
            } else {
                Uni.showModal(
                    title = "提示",
                    content = "确定删此文件吗？",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "确定"
                ) { result ->
                    if (result.confirm && index >= 0 && index < files.value.size) {
                        // Removes by position, so when entries are duplicated only the tapped one
                        // goes. The new list instance is what makes the state update.
                        files.value = files.value.filterIndexed { i, _ -> i != index }
                        isUpt.value = true
                    }
                }
            }
        }
    }

    // The list is sent as maps of id, name, url and size only when a non-blank event name was
    // passed; without one, save simply leaves the page.
    val onSaveAction = remember(event, files, onBack) {
        {
            if (event.isNotBlank()) {
                val eventPayload = mapOf("files" to files.value.map { item -> item.toRouteMap() })
                EventUtil.fireSticky(event, eventPayload)
            }
            Uni.hideLoading()
            onBack()
        }
    }

    RecordFilesScreen(
        title = title,
        files = files.value,
        look = look,
        isUpt = isUpt.value,
        bottomSafeAreaHeight = bottomSafeAreaHeight,
        onBack = onBackAction,
        onUpload = onUploadAction,
        onFile = onFileAction,
        onDelete = onDeleteAction,
        onSave = onSaveAction
    )
}

/**
 * Stateless layout: a nav bar, then a scrollable list or an empty-state image, and in edit mode a
 * bottom bar laid over the bottom of the list area.
 */
@Composable
private fun RecordFilesScreen(
    title: String,
    files: List<RecordFileItem>,
    look: Boolean,
    isUpt: Boolean,
    bottomSafeAreaHeight: Dp,
    onBack: () -> Unit,
    onUpload: () -> Unit,
    onFile: (RecordFileItem) -> Unit,
    onDelete: (Int) -> Unit,
    onSave: () -> Unit
) {
    val pageBackground = colorResource(R.color.color_F0F0F0)
    // Bar height is 54dp plus the bottom inset, or plus 20dp when the inset is zero; e.g. a 34dp
    // inset gives 88dp.
    val bottomContentHeight = 54.dp + (if (bottomSafeAreaHeight > 0.dp) bottomSafeAreaHeight else 20.dp)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // In look mode the right text is empty; onUpload is still attached, but onUploadAction
        // returns at once when look is set.
        NavBar(
            title = title,
            rightText = if (look) "" else "上传文件",
            titleColor = colorResource(R.color.color_333333),
            onBackClick = onBack,
            onRightClick = onUpload
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageBackground)
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(pageBackground)
            ) {
                // The empty state is a single item holding the placeholder image, 130dp below the
                // top.
                if (files.isEmpty()) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(top = 130.dp),
                            contentAlignment = Alignment.TopCenter
                        ) {
                            Image(
                                painter = painterResource(R.drawable.record_file_not),
                                contentDescription = "record_file_not",
                                modifier = Modifier.size(width = 200.dp, height = 170.dp)
                            )
                        }
                    }
                } else {
                    // Each row passes its position in the current files snapshot to onDelete.
                    itemsIndexed(files) { index, item ->
                        RecordFileRow(
                            item = item,
                            look = look,
                            onClick = { onFile(item) },
                            onDelete = { onDelete(index) }
                        )
                    }
                }

                // Trailing spacer that keeps the last row clear of the overlaid bar: 120dp plus
                // the bar height in edit mode, 100dp in look mode.
                item {
                    Spacer(modifier = Modifier.height(if (look) 100.dp else 120.dp + bottomContentHeight))
                }
            }

            // Drawn after the LazyColumn in the same Box, so it sits on top of the list's bottom
            // edge.
            if (!look) {
                BottomConfirmBar(
                    isUpt = isUpt,
                    safeAreaBottom = bottomSafeAreaHeight,
                    height = bottomContentHeight,
                    onSave = onSave,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }
}

/**
 * One 50dp row: the name on one line, an optional size below it, a delete icon unless look is set,
 * then a hairline divider. Press feedback swaps the background colour instead of drawing a ripple
 * (indication = null).
 */
@Composable
internal fun RecordFileRow(
    item: RecordFileItem,
    look: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val backgroundColor = colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.name,
                    color = colorResource(R.color.color_454545),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // The size line appears only when size parses to a positive number.
                if (item.hasSize()) {
                    Text(
                        text = item.kb(),
                        modifier = Modifier.padding(top = 2.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            if (!look) {
                // The icon has its own clickable, so tapping it deletes the entry without opening
                // the file.
                Image(
                    painter = painterResource(R.drawable.delete_old),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 15.dp)
                        .size(20.dp)
                        .clickable { onDelete() }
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
 * Uses color_C40000 when isUpt is set and color_A9A9A9 otherwise; onSave runs in both cases.
 */
@Composable
private fun BottomConfirmBar(
    isUpt: Boolean,
    safeAreaBottom: Dp,
    height: Dp,
    onSave: () -> Unit,
    modifier: Modifier = Modifier
) {
    val saveBackground = colorResource(if (isUpt) R.color.color_C40000 else R.color.color_A9A9A9)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )

        // Bottom padding is the safe-area inset, or 10dp when the inset is zero.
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
            // pressedColor equals the background, so pressing makes no visible change.
            PressableRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(saveBackground),
                pressedColor = saveBackground,
                onClick = onSave
            ) {
            }
        }
    }
}

/**
 * Tracks press state through its own interaction source and paints pressedColor while pressed,
 * transparent otherwise, under whatever the modifier already draws.
 */
@Composable
private fun PressableRow(
    modifier: Modifier = Modifier,
    pressedColor: Color = colorResource(R.color.color_pressed),
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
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
 * Accepts a list, an array, a JSONArray or JSON array text. A string element becomes an item named
 * from its URL, with id 0 and size '0'. A map element needs a non-blank url, reads id through
 * asLong and falls back to the URL's last segment when the name is blank. Example:
 * '/docs/a%20b.pdf?x=1' gives the name 'a b.pdf'.
 */
private fun asFileItems(value: Any?): List<RecordFileItem> {
    val items = mutableListOf<RecordFileItem>()
    asListValue(value).forEach { element ->
        val item = when (element) {
            is String -> {
                val url = element.trim()
                if (url.isBlank()) {
                    null
                } else {
                    RecordFileItem(
                        id = 0L,
                        name = extractNameFromUrl(url),
                        url = url,
                        size = "0"
                    )
                }
            }
            else -> {
                // Elements that are not maps, such as numbers, are skipped here.
                val obj = asMap(element) ?: return@forEach
                val url = asString(obj["url"])
                if (url.isBlank()) {
                    null
                } else {
                    RecordFileItem(
                        id = asLong(obj["id"], 0L),
                        name = asString(obj["name"]).ifBlank { extractNameFromUrl(url) },
                        url = url,
                        size = asString(obj["size"], "0")
                    )
                }
            }
        }

        if (item != null) {
            items += item
        }
    }
    return items
}

/**
 * Emits the same keys asFileItems reads, so a saved list can be parsed again as 'files'.
 */
private fun RecordFileItem.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "name" to name,
        "url" to url,
        "size" to size
    )
}

/**
 * size holds a kilobyte count as text; a non-numeric or non-positive value means no size line is
 * shown.
 */
private fun RecordFileItem.hasSize(): Boolean {
    val value = size.toDoubleOrNull()
    return value != null && value > 0
}

/**
 * Values under 1024 are shown in kb, larger ones divided by 1024 and shown in mb. E.g. '512.50'
 * gives '512.5kb', '2048' gives '2mb', '1536' gives '1.5mb'.
 */
private fun RecordFileItem.kb(): String {
    val value = size.toDoubleOrNull() ?: return "0kb"
    if (value <= 0) {
        return "0kb"
    }
    if (value < 1024) {
        return "${formatSizeNumber(value)}kb"
    }
    return "${formatSizeNumber(value / 1024)}mb"
}

/**
 * A null cursor, an empty cursor, a missing column or any thrown error all yield an empty string.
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
 * Tries the SIZE column first, then the asset file descriptor length, and converts bytes to
 * kilobytes; e.g. 2,621,440 bytes gives 2560.0. A failure, or a zero or negative (unknown) length,
 * returns 0.0.
 */
private fun queryFileSizeKb(context: Context, uri: Uri): Double {
    var sizeBytes = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (index >= 0) cursor.getLong(index) else 0L
            } else {
                0L
            }
        } ?: 0L
    }.getOrDefault(0L)

    if (sizeBytes <= 0L) {
        sizeBytes = runCatching {
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { fd ->
                fd.length
            } ?: 0L
        }.getOrDefault(0L)
    }

    if (sizeBytes <= 0L) {
        return 0.0
    }
    return sizeBytes.toDouble() / 1024.0
}

/**
 * Combines the resolver's name, the URI text and the resolver's MIME type into a name, a suffix, a
 * MIME type and a size.
 */
private fun resolvePickedFileMetadata(
    context: Context,
    uri: Uri,
    uriText: String
): PickedFileMetadata {
    val resolver = context.contentResolver
    val queriedFileName = queryFileName(context, uri).trim()
    val fallbackName = extractNameFromUrl(uriText).trim()
    val mimeFromResolver = runCatching {
        resolver.getType(uri)
    }.getOrNull().orEmpty().trim().lowercase(Locale.ROOT)
    val mimeExtension = runCatching {
        MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeFromResolver).orEmpty()
    }.getOrDefault("")
    val normalizedMimeExtension = normalizeFileSuffix(mimeExtension)
    // Name priority: the resolver display name, then the last segment of the URI, then 'file'.
    val resolvedName = queriedFileName.ifBlank { fallbackName }.ifBlank { "file" }
    val suffixFromName = parseSuffix(resolvedName)
    // Suffix priority: the name's extension, then the extension mapped from the resolver MIME,
    // then 'dat'. E.g. a picked file named 'report' with type application/pdf gives 'pdf'.
    val suffix = suffixFromName.ifBlank { normalizedMimeExtension }.ifBlank { "dat" }
    // Only the bare placeholder gets a suffix appended ('file' with 'pdf' becomes 'file.pdf'); a
    // real name is kept as it is.
    val fileName = if (resolvedName != "file") {
        resolvedName
    } else if (suffix != "dat") {
        "file.$suffix"
    } else {
        "file"
    }
    // A missing or generic resolver type is replaced by a lookup in the suffix table.
    val mime = mimeFromResolver
        .takeUnless { it.isBlank() || it == "*/*" || it == "application/octet-stream" }
        ?: mimeBySuffix(suffix)
    val fileSizeKb = queryFileSizeKb(context, uri)

    return PickedFileMetadata(
        name = fileName,
        suffix = suffix,
        mimeType = mime.ifBlank { "application/octet-stream" },
        sizeKb = fileSizeKb
    )
}

/**
 * Repeats the caller's count and busy checks because the list and the flag can change between the
 * pick and this launch. Once uploading is set, the finally block clears it and hides loading on
 * every exit path.
 */
internal suspend fun uploadPickedFile(
    context: Context,
    logger: Logger,
    files: MutableState<List<RecordFileItem>>,
    uploading: MutableState<Boolean>,
    isUpt: MutableState<Boolean>,
    uriText: String
) {
    if (files.value.size >= MAX_FILE_COUNT) {
        Uni.showToast(title = "最大支持上传${MAX_FILE_COUNT}个文件")
        return
    }

    if (uploading.value) {
        return
    }

    uploading.value = true
    try {
        val uri = Uri.parse(uriText)
        val metadata = resolvePickedFileMetadata(context, uri, uriText)
        // A rejection here also passes through finally, which calls hideLoading even though
        // showLoading has not run yet.
        if (metadata.suffix != "pdf") {
            Uni.showToast(title = "仅支持上传PDF文件")
            return
        }
        val userId = getUserService().runtimeUserId

        Uni.showLoading(title = "上传中...")

        // The upload uses the original URI text, a fixed pdf suffix and MIME type, and the folder
        // 'files/<userId>'; the metadata supplies only the name and the size.
        val result = withContext(Dispatchers.IO) {
            OssService.Companion.getInstance().uploadFile(
                uriText,
                "pdf",
                "application/pdf",
                "files/${userId}"
            )
        }
        // A blank URL is turned into an exception so it goes through the same log-and-toast path
        // as other failures.
        if (result.url.isBlank()) {
            throw IllegalStateException("OSS upload result url is empty")
        }

        // The new item has id 0 and its size in kb with two decimals; e.g. 153.599 is stored as
        // '153.60'.
        files.value = files.value + RecordFileItem(
            id = 0,
            name = metadata.name,
            url = result.url,
            size = if (metadata.sizeKb > 0.0) metadata.sizeKb.toFixed2() else "0"
        )
        isUpt.value = true
    } catch (error: Exception) {
        logger.error("[RecordFilesPage] uploadFile failed", error.message.orEmpty())
        Uni.showToast(title = "上传失败，请稍后再试")
    } finally {
        uploading.value = false
        Uni.hideLoading()
    }
}

/**
 * Uploads the images one after another, appending each success at once so the list grows as it
 * goes. A failure is logged and the loop moves on to the next path, with no toast.
 */
internal suspend fun uploadPickedImages(
    context: Context,
    logger: Logger,
    files: MutableState<List<RecordFileItem>>,
    isUpt: MutableState<Boolean>,
    list: List<String>
) {
    if (list.isEmpty()) {
        return
    }
    // Capacity is clamped at zero; with the list already full, take(0) yields nothing and only
    // hideLoading runs.
    val remain = MAX_FILE_COUNT - files.value.size
    val capacity = if (remain < 0) 0 else remain
    val uploadList = list.take(capacity)

    uploadList.forEachIndexed { index, path ->
        try {
            // The progress label counts from 1, e.g. 2/3 for the second of three.
            Uni.showLoading(title = "正在上传(${index + 1}/${uploadList.size})...")
            val result = withContext(Dispatchers.IO) {
                OssService.Companion.getInstance().uploadImage(path)
            }
            // The size is read from the picked local path after the upload; the name comes from
            // the uploaded URL's last segment, defaulting to 'image.jpg'.
            val uri = Uri.parse(path)
            val sizeKb = queryFileSizeKb(context, uri)
            val fileName = extractNameFromUrl(result.url).ifBlank { "image.jpg" }

            files.value = files.value + RecordFileItem(
                id = 0,
                name = fileName,
                url = result.url,
                size = if (sizeKb > 0.0) sizeKb.toFixed2() else "0"
            )
            isUpt.value = true
        } catch (error: Exception) {
            logger.error("[RecordFilesPage] uploadImage failed", error.message.orEmpty())
        }
    }
    // Called once after the loop, so the last progress label stays up until every path is done.
    Uni.hideLoading()
}

/**
 * Shared fallback modal that has only a confirm button.
 */
private fun openUnsupportedAlert() {
    Uni.showModal(
        title = "提示",
        content = "手机端暂不支持查看文件，请在示例应用电脑端查看此文件！",
        showCancel = false
    )
}

/**
 * A blank URL goes straight to the alert. Otherwise it fires an ACTION_VIEW intent with
 * FLAG_ACTIVITY_NEW_TASK, which startActivity needs when the context is not an Activity; a missing
 * handler or any other exception also ends in the alert.
 */
private fun openBySystem(context: Context, logger: Logger, url: String) {
    if (url.isBlank()) {
        openUnsupportedAlert()
        return
    }

    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (error: Exception) {
        logger.error("[RecordFilesPage] open file failed", error.message.orEmpty())
        openUnsupportedAlert()
    }
}

/**
 * Takes the last path segment before any query or fragment and URL-decodes it, so '+' also becomes
 * a space; a segment that fails to decode is returned raw. E.g. 'x/My%20File.pdf#p2' gives 'My
 * File.pdf', and a URL ending in '/' gives 'file'.
 */
private fun extractNameFromUrl(url: String): String {
    val text = url.trim()
    if (text.isEmpty()) {
        return "file"
    }
    val rawName = text.substringBefore('?').substringBefore('#').substringAfterLast('/').ifBlank { "file" }
    return runCatching { URLDecoder.decode(rawName, "UTF-8") }.getOrDefault(rawName)
}

/**
 * Text after the last dot, with no dot giving an empty suffix; e.g. 'a.PDF' gives 'pdf'.
 */
private fun parseSuffix(fileName: String): String {
    val suffix = fileName.substringBefore('?').substringBefore('#').substringAfterLast('.', "")
    return normalizeFileSuffix(suffix)
}

/**
 * After trimming, removing one leading dot and lowercasing, only 1 to 10 letters or digits are
 * kept; anything else, such as 'p df' or an 11-character string, becomes empty.
 */
private fun normalizeFileSuffix(suffix: String): String {
    val normalized = suffix.trim().removePrefix(".").lowercase(Locale.ROOT)
    if (normalized.matches(Regex("[a-z0-9]{1,10}"))) {
        return normalized
    }
    return ""
}

/**
 * Fallback table; any suffix not listed maps to application/octet-stream.
 */
private fun mimeBySuffix(suffix: String): String {
    return when (suffix.lowercase(Locale.ROOT)) {
        "doc" -> "application/msword"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "xls" -> "application/vnd.ms-excel"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "ppt" -> "application/vnd.ms-powerpoint"
        "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        "pdf" -> "application/pdf"
        "rtf" -> "application/rtf"
        "txt" -> "text/plain"
        "zip" -> "application/zip"
        "rar" -> "application/x-rar-compressed"
        "7z" -> "application/x-7z-compressed"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "bmp" -> "image/bmp"
        "webp" -> "image/webp"
        else -> "application/octet-stream"
    }
}

/**
 * Matches a marker anywhere in the text, so a marker in a folder name or a query string also
 * counts.
 */
private fun String.hasImageSuffix(): Boolean {
    val imageMarkers = listOf(".png", ".jpg", ".jpeg", ".gif", ".bmp", ".pbg", ".webp")
    return imageMarkers.any { marker -> contains(marker) }
}

/**
 * Form encoding: spaces become '+' and '/' becomes '%2F'.
 */
private fun urlEncode(value: String): String {
    return URLEncoder.encode(value, "UTF-8")
}

/**
 * Always two decimals with a dot separator, whatever the device locale.
 */
private fun Double.toFixed2(): String {
    return String.format(Locale.US, "%.2f", this)
}

/**
 * Formats to two decimals, then strips trailing zeros and any bare dot: 2.50 gives '2.5', 100.00
 * gives '100'.
 */
private fun formatSizeNumber(value: Double): String {
    return String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
}

/**
 * Converts recursively, keeping the key order and mapping JSONObject.NULL to null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val mapped = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        mapped[key] = toJsonValue(opt(key))
    }
    return mapped
}

/**
 * Converts each element recursively, keeping the index order.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val mapped = mutableListOf<Any?>()
    for (i in 0 until length()) {
        mapped += toJsonValue(opt(i))
    }
    return mapped
}

private fun toJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

/**
 * Map keys are turned into strings; JSON text that does not parse as an object gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to entry.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * JSON text that does not parse, or any other type, gives an empty list.
 */
private fun asListValue(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value
        is Array<*> -> value.toList()
        is JSONArray -> value.toListValue()
        is String -> runCatching { JSONArray(value).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Blank strings and unsupported types return the fallback; numbers and booleans are turned into
 * text, e.g. 12.0 gives '12.0'.
 */
private fun asString(value: Any?, fallback: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> fallback
        is String -> value.ifBlank { fallback }
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> fallback
    }
}

/**
 * A string tries Long first, then Double truncated toward zero (e.g. '3.9' gives 3); booleans map
 * to 1 or 0.
 */
private fun asLong(value: Any?, fallback: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: fallback
        is Boolean -> if (value) 1L else 0L
        else -> fallback
    }
}

/**
 * A string counts as true only for 'true' or '1', after trimming and ignoring case; any other
 * string gives false, not the fallback.
 */
private fun asBoolean(value: Any?, fallback: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.trim().lowercase(Locale.ROOT).let { it == "true" || it == "1" }
        else -> fallback
    }
}

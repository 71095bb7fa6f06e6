/*
 * Shows the resume row of the record-create form and keeps its file list in step with a separate
 * files page. Tapping the row navigates to FILES_ROUTE with the current list and the event name
 * "doc.resume-files". Results come back through EventUtil on that same event name, either as a
 * sticky value or as a live event. toResumeFiles normalises each result into a list, and the
 * composable then updates its local state, the passed-in doc and the caller's callback. The local
 * list decides whether the row shows the uploaded label or the add tile.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.Resume

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.RecordResumeDoc
import cn.valrorio.common.models.ResumeFileRouteParams
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import org.json.JSONArray
import org.json.JSONObject

/**
 * The doc passed in is changed in place when files arrive, and onDocChange also receives a new
 * RecordResumeDoc built from the files alone.
 */
@Composable
fun RecordCreateResume(
    bookId: Long = 0L,
    doc: RecordResumeDoc = RecordResumeDoc(),
    onDocChange: (RecordResumeDoc) -> Unit = {},
    onNavigate: (url: String, params: Map<String, Any>) -> Unit = { _, _ -> },
) {
    val focusManager = LocalFocusManager.current
    val interactionSource = remember { MutableInteractionSource() }
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val textColor = colorResource(R.color.color_000000)
    val uploadedTextColor = colorResource(R.color.color_000000)
    val uploadIconColor = colorResource(R.color.color_606060)
    val addButtonBg = colorResource(R.color.color_F0F0F0)
    // Keyed on doc, so passing a different doc instance starts again from that doc's resumeFile
    // rather than keeping a stale local list.
    var resumeFile by remember(doc) { mutableStateOf(doc.resumeFile) }

    LaunchedEffect(doc) {
        resumeFile = doc.resumeFile
    }

    // Keyed on doc, so a new doc registers a handler that writes to it and to its local copy; the
    // callback is read through currentOnDocChange, so the latest one is called.
    val currentOnDocChange = rememberUpdatedState(onDocChange)
    DisposableEffect(doc) {
        // Updates the local state first, so the row redraws, then the doc field, then reports to
        // the caller. The latest callback is read at call time.
        fun applyFiles(files: List<Any>) {
            resumeFile = files
            doc.resumeFile = files
            currentOnDocChange.value(RecordResumeDoc(files))
        }

        fun handle(value: Any?) {
            // Results of an unrecognised shape map to null and are dropped here. Null entries are
            // removed, so [a, null, b] becomes [a, b]. An empty list is still applied and switches
            // the row back to the add tile.
            val files = toResumeFiles(value)?.filterNotNull() ?: return
            applyFiles(files)
        }

        // Pick up a result posted before this screen subscribed, then listen for new ones
        EventUtil.consumeSticky("doc.resume-files")?.let { handle(it) }
        val id = EventUtil.on("doc.resume-files") { value -> handle(value) }
        // Unregisters only this handler by its id, so a replaced doc or a left screen stops
        // receiving results.
        onDispose { EventUtil.off("doc.resume-files", id) }
    }

    // Focus and the keyboard are dismissed before leaving the screen. The event name in the params
    // must match the one the effect listens on, or the files page's result is never received.
    fun openFiles() {
        focusManager.clearFocus()
        Uni.hideKeyboard()
        val params = ResumeFileRouteParams(
            "应聘简历",
            resumeFile,
            "doc.resume-files",
        )
        onNavigate(FILES_ROUTE, params.toRouteMap())
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .drawBehind {
                // Bottom divider line
                val stroke = 0.5.dp.toPx()
                // The line is centred half a stroke above the bottom edge so the whole stroke
                // stays inside the row. For example, a 1px stroke is drawn at height − 0.5.
                drawLine(
                    color = dividerColor,
                    start = Offset(0f, size.height - stroke / 2),
                    end = Offset(size.width, size.height - stroke / 2),
                    strokeWidth = stroke
                )
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) { openFiles() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "应聘简历",
            color = textColor,
            fontSize = getDisplayService().getFontSize(15f).sp
        )
        // weight(1f) takes the remaining width, so the status and the icon are pushed to the right
        // edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Any non-empty list counts as uploaded, whatever its entries hold.
            if (resumeFile.isNotEmpty()) {
                Text(
                    text = "已上传",
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    color = uploadedTextColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    modifier = Modifier.padding(end = 7.5.dp)
                )
            } else {
                Box(
                    modifier = Modifier
                        .padding(end = 7.5.dp)
                        .size(44.dp)
                        .background(addButtonBg, RoundedCornerShape(3.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(R.drawable.add),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
            Icon(
                "\uEAC3",
                11f,
                uploadIconColor
            )
        }
    }
}

// Accepts the file list directly or wrapped under a "files" key
@Suppress("UNCHECKED_CAST")
private fun toResumeFiles(value: Any?): List<Any?>? {
    // Map and JSONObject wrappers recurse into their "files" entry. A missing key, null or any
    // other type ends up as null, which tells handle to ignore the value.
    return when (value) {
        is List<*> -> value
        is Array<*> -> value.toList()
        is JSONArray -> List(value.length()) { value.opt(it) }
        is Map<*, *> -> toResumeFiles(value["files"])
        is JSONObject -> toResumeFiles(value.opt("files"))
        else -> null
    }
}

/**
 * The page opened by openFiles through onNavigate.
 */
private const val FILES_ROUTE = "pages/book/manage/contacts/record/files/files"

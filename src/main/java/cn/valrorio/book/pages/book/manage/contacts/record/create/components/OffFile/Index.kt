/*
 * Shows one row of a record-creation form that reports whether any off-file entries exist, and
 * opens a file page when tapped. The list lives in local Compose state, seeded from doc and
 * re-seeded whenever doc changes. Results come back through the "doc.offFile" event: a stored
 * sticky value read when the effect starts, or a later live emission. Both paths go through
 * notifyChange, which updates the state, writes the list into doc and reports a new doc to the
 * caller. A tap first drops focus and the keyboard, then navigates with the current list and the
 * same event name.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.OffFile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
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
import cn.valrorio.common.models.OffFileRouteParams
import cn.valrorio.common.models.RecordOffFileDoc
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import org.json.JSONArray
import org.json.JSONObject

/**
 * Route handed to onNavigate by openFiles; onNavigate decides how it is resolved.
 */
private const val FILES_ROUTE = "pages/book/manage/contacts/record/files/files"

@Composable
fun RecordCreateOffFile(
    bookId: Long = 0,
    doc: RecordOffFileDoc = RecordOffFileDoc(),
    onDocChange: (RecordOffFileDoc) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val focusManager = LocalFocusManager.current
    val source = remember { MutableInteractionSource() }
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val textColor = colorResource(R.color.color_000000)
    val uploadedTextColor = colorResource(R.color.color_000000)
    val iconColor = colorResource(R.color.color_606060)
    val addBackgroundColor = colorResource(R.color.color_F0F0F0)
    // Keyed on doc, so passing a different doc instance creates fresh state from that doc's list
    // instead of keeping the old one.
    val offFile = remember(doc) { mutableStateOf(doc.offFile) }

    // Runs after composition for each new doc and copies its list into the state again.
    LaunchedEffect(doc) { offFile.value = doc.offFile }
    // Keyed on doc, so a new doc registers a handler that writes to it and to its list; the
    // callback is read through currentOnDocChange, so the latest one is called.
    val currentOnDocChange = rememberUpdatedState(onDocChange)
    DisposableEffect(doc) {
        // Reads any stored value before subscribing, so a result posted while no handler was
        // registered is still applied.
        val sticky = EventUtil.consumeSticky("doc.offFile")
        if (sticky != null) {
            // A payload that toOffFiles cannot read gives null and is ignored; null entries are
            // dropped, so [a, null, b] becomes [a, b]. An empty list is still applied and clears
            // the field.
            val list = sticky.toOffFiles()?.filterNotNull()
            if (list != null) {
                notifyChange(doc, currentOnDocChange.value, offFile, list)
            }
        }
        val id = EventUtil.on("doc.offFile") {
            val list = it.toOffFiles()?.filterNotNull()
            if (list != null) {
                notifyChange(doc, currentOnDocChange.value, offFile, list)
            }
        }
        // Removes this handler by id when the row leaves composition or doc changes, so each doc
        // has at most one live handler.
        onDispose { EventUtil.off("doc.offFile", id) }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .drawBehind {
                // Draws the divider half a stroke above the bottom edge so the whole line stays
                // inside the row; 0.5.dp gives y = height minus 0.25.dp in pixels.
                val strokeWidth = 0.5.dp.toPx()
                val y = size.height - strokeWidth / 2f
                drawLine(
                    color = dividerColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = strokeWidth,
                )
            }
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = { openFiles(focusManager, onNavigate, offFile) },
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "离职手续",
            color = textColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
        )
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only emptiness matters here: any non-empty list shows the bold label, otherwise the
            // add tile is drawn.
            if (offFile.value.isNotEmpty()) {
                Text(
                    text = "已上传",
                    color = uploadedTextColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    modifier = Modifier.padding(end = 7.5.dp),
                )
            } else {
                Box(
                    modifier = Modifier
                        .padding(end = 7.5.dp)
                        .size(44.dp)
                        .background(addBackgroundColor, RoundedCornerShape(3.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(R.drawable.add),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
            Icon("\ueac3", 11f, iconColor)
        }
    }
}

/**
 * Order matters: the state update redraws the row, doc is changed in place, and only then does the
 * caller receive a new RecordOffFileDoc wrapping the same list.
 */
private fun notifyChange(
    doc: RecordOffFileDoc,
    onDocChange: (RecordOffFileDoc) -> Unit,
    offFile: MutableState<List<Any>>,
    list: List<Any>,
) {
    offFile.value = list
    doc.offFile = list
    onDocChange(RecordOffFileDoc(list))
}

/**
 * Clears Compose focus and also asks Uni to hide the soft keyboard.
 */
private fun hideInput(focusManager: FocusManager) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

private fun openFiles(
    focusManager: FocusManager,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    offFile: MutableState<List<Any>>,
) {
    // Input is hidden before navigating so the keyboard is not left open over the next page.
    hideInput(focusManager)
    // Sends the current list together with the event name that the DisposableEffect above listens
    // on.
    onNavigate(
        FILES_ROUTE,
        OffFileRouteParams(
            title = "离职手续",
            files = offFile.value,
            event = "doc.offFile",
        ).toRouteMap(),
    )
}

// Accepts a list, an array, or a wrapper holding the list under "files".
@Suppress("UNCHECKED_CAST")
private fun Any?.toOffFiles(): List<Any?>? {
    // Wrappers unwrap recursively: {"files": [x, y]} yields [x, y], and a map or object without
    // "files" yields null. A JSONArray is copied element by element with opt.
    return when (this) {
        is List<*> -> this
        is Array<*> -> this.toList()
        is JSONArray -> List(length()) { index -> opt(index) }
        is Map<*, *> -> (this as Map<String, Any?>)["files"].toOffFiles()
        is JSONObject -> opt("files").toOffFiles()
        else -> null
    }
}

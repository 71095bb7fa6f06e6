/*
 * Shows the row of a record form that opens a files page and displays whether that record has any
 * files attached. The files list lives in local Compose state, seeded from doc and reset whenever
 * doc changes. A tap passes that list and EVENT_KEY to onNavigate. The files page's reply on that
 * event, taken as a sticky value or from a live listener, is normalised by toImgsFiles. The result
 * is written to the local state and to doc, and is reported through onDocChange.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.Imgs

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
import cn.valrorio.common.models.ImgsRouteParams
import cn.valrorio.common.models.RecordImgsDoc
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import org.json.JSONArray
import org.json.JSONObject

/**
 * Route path handed to onNavigate when the row is tapped, with the route map built from
 * ImgsRouteParams.
 */
private const val FILES_ROUTE = "pages/book/manage/contacts/record/files/files"

// Event channel used by the files page to hand back the selected files
private const val EVENT_KEY = "doc.imgs"

@Composable
fun RecordCreateImgs(
    bookId: Long = 0,
    doc: RecordImgsDoc = RecordImgsDoc(),
    onDocChange: (RecordImgsDoc) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val focusManager = LocalFocusManager.current
    // Passed to clickable with a null indication, so a tap shows no ripple or press effect.
    val interactionSource = remember { MutableInteractionSource() }
    val borderColor = colorResource(R.color.color_DCDCDC)
    val labelColor = colorResource(R.color.color_000000)
    val actionColor = colorResource(R.color.color_000000)
    val iconColor = colorResource(R.color.color_606060)
    val emptyBackground = colorResource(R.color.color_F0F0F0)
    // Keyed on doc, so a different doc starts with its own list instead of keeping the previous
    // one.
    var imgs by remember(doc) { mutableStateOf(doc.imgs) }

    // Reassigns the state from doc each time the doc key changes; a selection made afterwards then
    // replaces it again.
    LaunchedEffect(doc) {
        imgs = doc.imgs
    }

    // Consumes a value left on the channel before this composable started listening, so a
    // selection sent while the screen was away is still applied. The listener is then registered,
    // and it is removed on dispose so that a recomposed or left screen never keeps a stale
    // handler. Keyed on doc, so a new doc registers a handler that writes to it and to its list.
    val currentOnDocChange = rememberUpdatedState(onDocChange)
    // The previous handler is removed before the new one is added, so only one handler is
    // registered at a time.
    DisposableEffect(doc) {
        EventUtil.consumeSticky(EVENT_KEY)?.let { value ->
            toImgsFiles(value)?.filterNotNull()?.let { next ->
                imgs = next
                // The passed-in doc is also updated in place, so it holds the new list even if the
                // caller ignores onDocChange.
                doc.imgs = next
                // Goes through the updated-state holder, so the latest onDocChange lambda is
                // called without re-registering the listener.
                currentOnDocChange.value(RecordImgsDoc(next))
            }
        }
        // The returned id lets onDispose remove only this handler and leave other listeners on the
        // same key.
        val id = EventUtil.on(EVENT_KEY) { value ->
            toImgsFiles(value)?.filterNotNull()?.let { next ->
                imgs = next
                doc.imgs = next
                currentOnDocChange.value(RecordImgsDoc(next))
            }
        }
        onDispose {
            EventUtil.off(EVENT_KEY, id)
        }
    }

    Row(
        Modifier
            .fillMaxWidth()
            .height(55.dp)
            .drawBehind {
                // The line's centre sits half a stroke above the bottom edge. A 0.5dp stroke
                // therefore spans from height minus 0.5dp to height and stays inside the row.
                drawLine(
                    color = borderColor,
                    start = Offset(0f, size.height - 0.5.dp.toPx() / 2),
                    end = Offset(size.width, size.height - 0.5.dp.toPx() / 2),
                    strokeWidth = 0.5.dp.toPx()
                )
            }
            .clickable(interactionSource = interactionSource, indication = null) {
                // Focus and keyboard are dropped before navigating, so no text field of the form
                // stays active behind the files page.
                hideInput(focusManager)
                val next = ImgsRouteParams(
                    title = "其他照片/文件",
                    files = imgs,
                    event = EVENT_KEY
                )
                // The current list is sent as files, so the files page opens with the existing
                // selection. Its result comes back on EVENT_KEY to the handlers above.
                onNavigate(FILES_ROUTE, next.toRouteMap())
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "其他照片/文件",
            color = labelColor,
            fontSize = displayService.getFontSize(15f).sp
        )

        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty list, including one returned as empty by the files page, shows the add
            // tile; any entry at all shows the bold uploaded text.
            if (imgs.isNotEmpty()) {
                Text(
                    "已上传",
                    Modifier.padding(end = 7.5f.dp),
                    color = actionColor,
                    textAlign = TextAlign.End,
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold
                )
            } else {
                Box(
                    Modifier
                        .padding(start = 7.5f.dp, end = 7.5f.dp)
                        .size(44.dp)
                        .background(emptyBackground, RoundedCornerShape(3.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Image(painterResource(R.drawable.add), contentDescription = null, Modifier.size(20.dp))
                }
            }
            Icon("\ueac3", 11f, iconColor)
        }
    }
}

/**
 * Clears Compose focus first, then asks Uni to hide the soft keyboard.
 */
private fun hideInput(focusManager: FocusManager) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

// Accepts a list, array or JSONArray directly, or unwraps the "files" entry of a map or JSONObject
@Suppress("UNCHECKED_CAST")
private fun toImgsFiles(value: Any?): List<Any?>? {
    // A map is unwrapped only by its "files" entry and then converted again. For example, a map
    // whose "files" entry is a JSONArray holding a and null yields [a, null], and the caller's
    // filterNotNull turns that into [a]. Any other type, or a missing entry, gives null, and the
    // handlers then leave the state unchanged.
    return when (value) {
        is List<*> -> value
        is Array<*> -> value.toList()
        is JSONArray -> List(value.length()) { index -> value.opt(index) }
        is Map<*, *> -> toImgsFiles(value["files"])
        is JSONObject -> toImgsFiles(value.opt("files"))
        else -> null
    }
}

/*
 * Renders one tappable form row for the contract-file field of a record being created. The row
 * shows bold status text when the file list has items and a grey add box when it is empty. Tapping
 * clears focus, hides the keyboard and asks the caller to navigate to the files page, passing the
 * current list and the event name "doc.files". The files page's reply comes back through EventUtil
 * under that same name, and toContractFiles turns the payload into a list. That list is written to
 * local state, assigned into the passed doc and reported through onDocChange.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.ContractFile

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
import cn.valrorio.common.models.ContractFileRouteParams
import cn.valrorio.common.models.RecordContractFileDoc
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import org.json.JSONArray
import org.json.JSONObject

/**
 * Route string handed to onNavigate; what it opens depends on the navigator the caller supplies.
 */
private const val FILES_ROUTE = "pages/book/manage/contacts/record/files/files"

/**
 * The doc is both read and changed in place: incoming file lists are assigned to doc.contractFile
 * before onDocChange receives a new RecordContractFileDoc wrapping the same list.
 */
@Composable
fun RecordCreateContractFile(
    bookId: Long = 0L,
    doc: RecordContractFileDoc = RecordContractFileDoc(),
    onDocChange: (RecordContractFileDoc) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val focusManager = LocalFocusManager.current
    val interactionSource = remember { MutableInteractionSource() }
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val primaryTextColor = colorResource(R.color.color_000000)
    val uploadedTextColor = colorResource(R.color.color_000000)
    val iconColor = colorResource(R.color.color_606060)
    val boxColor = colorResource(R.color.color_F0F0F0)

    // Keyed on doc, so a new doc instance recreates this state from its contractFile; the
    // LaunchedEffect below assigns the same value again after composition.
    val info = remember(doc) { mutableStateOf(doc.contractFile) }

    LaunchedEffect(doc) {
        info.value = doc.contractFile
    }

    // Receives the files chosen on the files page, both as a pending sticky event and as live events
    val currentOnDocChange = rememberUpdatedState(onDocChange)
    // Keyed on doc, so a new doc disposes the old listener, registers a new one and reads the
    // sticky value again; the sticky reply is applied before live events are listened for.
    DisposableEffect(doc) {
        val sticky = EventUtil.consumeSticky("doc.files")
        // A null result, from no sticky value or an unrecognised shape, leaves the state, the doc
        // and the caller untouched.
        toContractFiles(sticky)?.let { files ->
            info.value = files
            doc.contractFile = files
            currentOnDocChange.value(RecordContractFileDoc(files))
        }

        val id = EventUtil.on("doc.files") { detail ->
            toContractFiles(detail)?.let { files ->
                info.value = files
                doc.contractFile = files
                currentOnDocChange.value(RecordContractFileDoc(files))
            }
        }
        // Removes the listener by the id that on returned, so other "doc.files" listeners stay
        // registered.
        onDispose { EventUtil.off("doc.files", id) }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .drawBehind {
                // Half the stroke width is subtracted so the 0.5dp line lies inside the bottom
                // edge; for example, a 1.5px stroke on a 165px row is centred at y = 164.25.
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
                interactionSource = interactionSource,
                indication = null,
            ) {
                // Runs before navigation so a focused text field elsewhere in the form loses focus
                // and the keyboard closes first.
                hideInput(focusManager)
                // Sends info.value so the files page starts from the list now shown, and
                // "doc.files" names the event it should reply on, matching the listeners above.
                onNavigate(
                    FILES_ROUTE,
                    ContractFileRouteParams(
                        "劳动合同文件",
                        info.value,
                        "doc.files",
                    ).toRouteMap(),
                )
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "劳动合同文件",
            color = primaryTextColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
        )
        // weight(1f) takes the remaining width, pushing the status and the trailing icon to the
        // right end.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only emptiness is checked, so a list with any element at all shows the uploaded
            // text.
            if (info.value.isNotEmpty()) {
                Text(
                    text = "已上传",
                    modifier = Modifier.padding(end = 7.5.dp),
                    color = uploadedTextColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                )
            } else {
                Box(
                    modifier = Modifier
                        .padding(end = 7.5.dp)
                        .size(44.dp)
                        .background(
                            color = boxColor,
                            shape = RoundedCornerShape(3.dp),
                        ),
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
 * Clears Compose focus, then asks Uni to hide the soft keyboard.
 */
private fun hideInput(focusManager: FocusManager) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

@Suppress("UNCHECKED_CAST")
private fun toContractFiles(value: Any?): List<Any>? {
    return when (value) {
        is List<*> -> value as List<Any>
        is Array<*> -> value.toList() as List<Any>
        is JSONArray -> List(value.length()) { index -> value.opt(index) }
        is Map<*, *> -> toContractFiles(value["files"])
        is JSONObject -> toContractFiles(value.opt("files"))
        else -> null
    }
}

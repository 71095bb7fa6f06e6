/*
 * Shows one tappable row for a record's work status and lets the user change it through a label
 * picker. The status is an Int kept in local state that mirrors doc.workSt. Tapping the row clears
 * focus, hides the keyboard and opens the picker at the current item, using either the caller's
 * LabelPickerController or an internal one. Confirming a choice writes the Int to the state and to
 * doc, then passes a new RecordWorkStatusDoc to onDocChange.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.WorkStatus

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.models.RecordWorkStatusDoc
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

/**
 * Each item's value is the status number as a string. Lookups parse it with toIntOrNull and
 * compare it to the stored Int, so these strings must stay numeric.
 */
private val workStatusPickerItems = listOf(
    PickerItem(label = "在职", value = "0"),
    PickerItem(label = "离职", value = "1"),
    PickerItem(label = "休假中", value = "2"),
)

@Composable
fun RecordCreateWorkStatus(
    bookId: Long = 0L,
    doc: RecordWorkStatusDoc = RecordWorkStatusDoc(),
    pickerController: LabelPickerController? = null,
    onDocChange: (RecordWorkStatusDoc) -> Unit = {},
) {
    val focusManager = LocalFocusManager.current
    val internalPickerController = remember { LabelPickerController() }
    val currentPickerController = pickerController ?: internalPickerController
    val interactionSource = remember { MutableInteractionSource() }
    val sepLineColor = colorResource(R.color.color_DCDCDC)
    val titleColor = colorResource(R.color.color_000000)
    val contentColor = colorResource(R.color.color_000000)
    val placeholderColor = colorResource(R.color.color_8B8B8B)
    val arrowIconColor = colorResource(R.color.color_606060)
    // Keyed on doc, so a new doc instance creates fresh state seeded from its workSt.
    val selectedWorkStatus = remember(doc) { mutableStateOf(doc.workSt) }

    // Copies workSt into the state again after each doc change, including when an existing state
    // holder is reused.
    LaunchedEffect(doc) {
        selectedWorkStatus.value = doc.workSt
    }

    // Mutates the passed doc in place and also emits a new doc that carries only the chosen
    // status.
    fun notifyChange(value: Int) {
        selectedWorkStatus.value = value
        doc.workSt = value
        onDocChange(RecordWorkStatusDoc(value))
    }

    // Returns an empty string when no item matches the stored status, for example workSt = 5. The
    // row then shows the placeholder.
    fun currentStatusText(): String {
        return workStatusPickerItems.firstOrNull { it.value.toIntOrNull() == selectedWorkStatus.value }?.label.orEmpty()
    }

    fun openWorkStatusPicker() {
        focusManager.clearFocus(); Uni.hideKeyboard()
        // indexOfFirst gives -1 for an unknown status. coerceAtLeast turns that into 0, so the
        // picker opens on the first item instead of an invalid index.
        val currentIndex = workStatusPickerItems.indexOfFirst { it.value.toIntOrNull() == selectedWorkStatus.value }.coerceAtLeast(0)
        currentPickerController.open(
            LabelPickerOptions(
                data = workStatusPickerItems,
                value = listOf(currentIndex),
                onConfirm = { result -> result.value.firstOrNull()?.toIntOrNull()?.let { notifyChange(it) } },
            ),
        )
    }

    Column {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                // bottom separator line
                .drawBehind {
                    // The line is centred half a stroke above the bottom edge, so the 0.5dp stroke
                    // is drawn fully inside the row's bounds.
                    val strokeWidth = 0.5f.dp.toPx()
                    drawLine(
                        color = sepLineColor,
                        start = Offset(0f, size.height - strokeWidth / 2),
                        end = Offset(size.width, size.height - strokeWidth / 2),
                        strokeWidth = strokeWidth,
                    )
                }
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { openWorkStatusPicker() },
                ),
        ) {
            Text(
                text = "工作状态",
                color = titleColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
            // Takes the remaining width, which pushes the status text and arrow to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The blank check below drives the placeholder text, its grey colour and its
                // normal weight, all at once.
                val currentText = currentStatusText()
                Text(
                    text = currentText.ifBlank { "未选择" },
                    color = if (currentText.isBlank()) placeholderColor else contentColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = if (currentText.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(end = 5.dp),
                )
                Icon("\uEAB5", 11f, arrowIconColor)
            }
        }
        // The internal picker is composed only when no controller was passed in. A caller that
        // supplies a controller renders no picker here.
        if (pickerController == null) {
            LabelPicker(internalPickerController)
        }
    }
}

/*
 * Shows a single form row for picking an education level and keeps the chosen label in sync with a
 * RecordEducationDoc. Tapping the row clears focus, hides the keyboard and opens a label picker
 * with the current choice preselected. Confirming a choice updates local state, writes into the
 * passed doc and reports a new doc through onDocChange. When the caller supplies a picker
 * controller, the caller must render the picker. Otherwise the component creates its own
 * controller and renders the LabelPicker below the row.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.Education

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import cn.valrorio.common.models.RecordEducationDoc
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

@Composable
fun RecordCreateEducation(
    bookId: Long = 0,
    doc: RecordEducationDoc = RecordEducationDoc(),
    pickerController: LabelPickerController? = null,
    onDocChange: (RecordEducationDoc) -> Unit = {}
) {
    val focusManager = LocalFocusManager.current
    // Created on every composition, even when a controller is passed in, so the remembered calls
    // keep the same order either way.
    val internalPickerController = remember { LabelPickerController() }
    val pc = pickerController ?: internalPickerController
    val interactionSource = remember { MutableInteractionSource() }
    val lineColor = colorResource(id = R.color.color_DCDCDC)
    val titleColor = colorResource(id = R.color.color_000000)
    val textColor = colorResource(id = R.color.color_000000)
    val placeholderColor = colorResource(id = R.color.color_8B8B8B)
    val arrowColor = colorResource(id = R.color.color_606060)
    // Keyed on doc, so a different doc instance discards the local choice and starts from that
    // doc's value.
    var education by remember(doc) { mutableStateOf(doc.education) }

    LaunchedEffect(doc) {
        education = doc.education
    }

    // Updates three places: the displayed state, the passed doc (mutated in place), and a new
    // RecordEducationDoc sent to onDocChange that is built from the label alone.
    fun notifyChange(next: String) {
        education = next
        doc.education = next
        onDocChange(RecordEducationDoc(next))
    }

    fun open() {
        focusManager.clearFocus()
        Uni.hideKeyboard()
        // The result is -1 when education is blank or not a listed label, and coerceAtLeast(0)
        // then preselects the first entry. For example, "本科" gives index 5.
        val index = pickerItems.indexOfFirst { it.label == education }
        pc.open(
            LabelPickerOptions(
                data = pickerItems,
                value = listOf(index.coerceAtLeast(0)),
                onConfirm = { result ->
                    notifyChange(result.label)
                }
            )
        )
    }

    Column {
        // The row is 55dp tall and the whole row is clickable with no ripple indication, because
        // the indication is set to null.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                .drawBehind {
                    // thin divider line along the bottom edge
                    val strokeWidth = 0.5.dp.toPx()
                    // Moving the line up by half the stroke keeps it inside the bounds. With a
                    // 55dp height and a 0.5dp stroke, the line's centre sits at 54.75dp.
                    val y = size.height - strokeWidth / 2
                    drawLine(
                        color = lineColor,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = strokeWidth
                    )
                }
                .clickable(interactionSource = interactionSource, indication = null, onClick = ::open),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "学历",
                color = titleColor,
                fontSize = getDisplayService().getFontSize(15f).sp
            )

            // The weighted spacer pushes the value and the arrow to the right edge.
            Spacer(modifier = Modifier.weight(1f))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank or whitespace-only value shows the grey placeholder in normal weight. A
                // chosen label shows bold in one line and is ellipsized if too long.
                val empty = education.isBlank()
                Text(
                    text = if (empty) "未选择" else education,
                    modifier = Modifier.padding(end = 5.dp),
                    color = if (empty) placeholderColor else textColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = if (empty) FontWeight.Normal else FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Icon(
                    symbol = "\ueab5",
                    iconSize = 11f,
                    iconColor = arrowColor
                )
            }
        }

        // The picker is drawn here only when this component owns the controller.
        if (pickerController == null) {
            LabelPicker(internalPickerController)
        }
    }
}

/**
 * The list position is the picker index that open() uses for preselection, so reordering changes
 * which entry a stored label maps to. The value strings are not read in this component.
 */
private val pickerItems = listOf(
    PickerItem(label = "无学历", value = "0"),
    PickerItem(label = "小学", value = "1"),
    PickerItem(label = "初中", value = "2"),
    PickerItem(label = "高中", value = "3"),
    PickerItem(label = "大专", value = "4"),
    PickerItem(label = "本科", value = "5"),
    PickerItem(label = "硕士", value = "6"),
    PickerItem(label = "博士", value = "7")
)

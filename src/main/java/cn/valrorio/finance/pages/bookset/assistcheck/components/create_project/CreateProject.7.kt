package cn.valrorio.finance.pages.bookset.assistcheck.components.create_project

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

@Composable
private fun ActionFooter(
    formId: Long,
    safeAreaBottom: Dp,
    onSave: () -> Unit,
    onDelete: () -> Unit
) {
    val paddingBottom = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    // The if-expression binds to the end of the line, so this is 54dp plus either the inset or
    // 20dp. With a 34dp inset the footer is 88dp tall with 34dp bottom padding; with no inset it
    // is 74dp with 10dp padding.
    val footerHeight = 54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(footerHeight)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = paddingBottom),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A positive formId means an existing record, which shows modify and delete. Otherwise
            // one save button appears. Both modify and save call onSave, so the caller must tell
            // create from update.
            if (formId > 0L) {
                ActionButton(
                    text = "修改",
                    color = colorResource(R.color.color_F68B00),
                    modifier = Modifier.weight(1f),
                    onClick = onSave
                )
                ActionButton(
                    text = "删除",
                    color = colorResource(R.color.color_C40000),
                    modifier = Modifier.weight(1f),
                    onClick = onDelete
                )
            } else {
                ActionButton(
                    text = "保存",
                    color = colorResource(R.color.color_C40000),
                    modifier = Modifier.weight(1f),
                    onClick = onSave
                )
            }
        }
    }
}

@Composable
private fun ActionButton(
    text: String,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The same interaction source is handed to clickable, so its pressed state drives the
    // background swap. With indication null, that color change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val backgroundColor = if (pressed) colorResource(R.color.color_pressed) else color
    Row(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun Map<String, Any?>.toCreateProjectFormState(): CreateProjectFormState {
    // A missing or non-map itemObj becomes an empty map, so targetId and the type name fall back
    // to the converters' defaults, with the type defaulting to "项目".
    val targetObj = this["itemObj"].asMap() ?: emptyMap()
    val item = this["item"].asMap()

    val targetId = targetObj["id"].asLong()
    val typeName = targetObj["type"].asString("项目")
    val itemId = item?.get("id").asLong()
    val lastNum = this["lastNum"].asString()
    // Without a number of its own, the item takes the last used one, or "1"
    val num = item?.get("num").asString().ifBlank {
        if (lastNum.isBlank()) "1" else lastNum
    }

    // The title switches to the edit form only when itemId is above 0. The bookset id comes from
    // the current bookset, not from this map.
    return CreateProjectFormState(
        title = (if (itemId > 0) "编辑${typeName}" else "新增${typeName}"),
        bsId = booksetManagerService.getCurrentBsId(),
        event = this["event"].asString(),
        targetId = targetId,
        id = itemId,
        num = num,
        name = item?.get("name").asString(),
        zjm = item?.get("zjm").asString(),
        department = item?.get("department").asString(),
        username = item?.get("username").asString(),
        phone = item?.get("phone").asString(),
        startDate = item?.get("startDate").asString(),
        checkDate = item?.get("checkDate").asString(),
        comment = item?.get("comment").asString(),
        isUsing = item?.get("isUsing").asBoolText()
    )
}

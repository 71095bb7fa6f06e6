package cn.valrorio.finance.pages.bookset.assistcheck.components.create_department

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
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * Builds the form from raw page arguments. An item id above zero means an existing record is being
 * edited, which sets the title prefix and which footer buttons appear.
 */
private fun Map<String, Any?>.toCreateDepartmentFormState(): CreateDepartmentFormState {
    // A missing "itemObj" becomes an empty map, so the type lookups fall back to defaults ("部门"
    // for the type text).
    val itemObj = asMap(this["itemObj"]).orEmpty()
    val user = asMap(this["item"])
    val id = asLong(user?.get("id"))
    val typeId = asLong(itemObj["id"])
    val typeText = asString(itemObj["type"], "部门")
    val lastNum = asString(this["lastNum"])
    return CreateDepartmentFormState(
        title = (if (id > 0) "编辑" else "新增") + typeText,
        bsId = getBooksetManagerService().getCurrentBsId(),
        event = asString(this["event"]),
        typeId = typeId,
        id = id,
        // Falls back to the last used number, then to "1"
        number = asString(user?.get("num")).ifBlank { lastNum.ifBlank { "1" } },
        name = asString(user?.get("name")),
        zjm = asString(user?.get("zjm")),
        userName = asString(user?.get("username")),
        phone = asString(user?.get("phone")),
        establishTime = asString(user?.get("establishDate")),
        closeTime = asString(user?.get("revocationDate")),
        comment = asString(user?.get("comment")),
        isUsing = asBoolText(user?.get("isUsing")),
    )
}

@Composable
private fun ActionFooter(
    formId: Long,
    safeAreaBottom: Dp,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    val bottomOffset = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    // The footer grows by the bottom inset when there is one, otherwise by 20dp. For example, a
    // 34dp inset gives 88dp height with 34dp bottom padding, and no inset gives 74dp height with
    // 10dp padding.
    val footerHeight = 54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    Column(Modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(footerHeight)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = bottomOffset),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Existing records get two equal-weight buttons sharing the row. "修改" also calls
            // onSave. New records get one full-width save button.
            if (formId > 0) {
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
    onClick: () -> Unit,
) {
    // The same source is passed to clickable, so the pressed colour follows real presses. With
    // indication null, that colour swap is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(if (pressed) colorResource(R.color.color_pressed) else color)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

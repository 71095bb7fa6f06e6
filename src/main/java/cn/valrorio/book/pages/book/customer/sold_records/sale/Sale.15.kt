package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import kotlin.text.isBlank

/**
 * When canEdit is false the field is disabled and taps on the block go to onBlockedClick. When it
 * is true, edits flow through onValueChange.
 */
@Composable
private fun SaleRemarksBlock(
    value: String,
    canEdit: Boolean,
    onValueChange: (String) -> Unit,
    onBlockedClick: () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 10.dp)
            // The block only reacts to clicks while editing is not allowed.
            .clickable(enabled = !canEdit, onClick = onBlockedClick)
    ) {
        SaleTextArea(
            value = value,
            placeholder = "请输入备注信息",
            enabled = canEdit,
            onValueChange = onValueChange
        )
    }
}

@Composable
private fun SaleTextArea(
    value: String,
    placeholder: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp),
        enabled = enabled,
        textStyle = TextStyle(
            color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_333333),
            fontSize = getDisplayService().getFontSize(14f).sp
        ),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp)
                    .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(3.dp))
                    .padding(8.dp)
            ) {
                // Blank includes whitespace-only text, so the placeholder stays visible over
                // spaces. It is drawn before inner() so the typed text sits on top within the Box.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                }
                inner()
            }
        }
    )
}

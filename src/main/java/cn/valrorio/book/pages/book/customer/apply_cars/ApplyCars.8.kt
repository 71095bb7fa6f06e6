package cn.valrorio.book.pages.book.customer.apply_cars

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Form-row layout helpers: a labelled text input row, its row container, and the required-field label.
@Composable
private fun TextInputRow(
    title: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    maxLength: Int,
    onValueChange: (String) -> Unit,
    showDivider: Boolean = true,
) {
    FormRowContainer(showDivider = showDivider) {
        RequiredLabel(title)
        // weight(1f) gives the input all the width left after the fixed 106dp label. It is only
        // available because this lambda runs in RowScope.
        ApplyBasicInput(
            value,
            placeholder,
            keyboardType,
            maxLength,
            Modifier.weight(1f),
            onValueChange,
        )
    }
}

@Composable
private fun FormRowContainer(
    showDivider: Boolean = true,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick))
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
        if (showDivider) {
            // The 15dp start inset lines the divider up with the row content.
            Divider(
                modifier = Modifier.padding(start = 15.dp),
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
            )
        }
    }
}

@Composable
private fun RequiredLabel(title: String) {
    // A fixed label width keeps inputs aligned across stacked rows. Long titles are cut to one
    // line rather than pushing the input aside.
    Row(
        modifier = Modifier.width(106.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_272727),
            fontSize = getDisplayService().getFontSize(14f).sp,
            maxLines = 1,
        )
        // The asterisk is unconditional, so use this label only for required fields.
        Text(
            text = "*",
            modifier = Modifier.padding(start = 4.dp),
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(15f).sp,
        )
    }
}

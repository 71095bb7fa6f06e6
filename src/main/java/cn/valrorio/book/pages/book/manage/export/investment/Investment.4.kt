package cn.valrorio.book.pages.book.manage.export.investment

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.services.getDisplayService

private fun onTypeSelected(typeState: MutableState<String>, type: String) {
    typeState.value = type
}

private fun onStartDateClick(
    datePickerController: DatePickerController,
    activeDateField: MutableState<DateField>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>
) {
    // This and the end-date handler differ only in the DateField they pass. Both hand over both
    // date states.
    openDatePicker(datePickerController, activeDateField, startDateState, endDateState, DateField.START)
}

private fun onEndDateClick(
    datePickerController: DatePickerController,
    activeDateField: MutableState<DateField>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>
) {
    openDatePicker(datePickerController, activeDateField, startDateState, endDateState, DateField.END)
}

@Composable
private fun AccountRow(
    account: String,
    cardBg: Color,
    inputBg: Color,
    titleColor: Color,
    textColor: Color,
    onClick: () -> Unit
) {
    // The fixed 50dp height keeps the 37.5dp input box vertically centered.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(cardBg),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "导出账户",
            modifier = Modifier
                .padding(start = 15.dp, end = 10.dp),
            color = titleColor,
            fontSize = getDisplayService().getFontSize(15f).sp
        )

        // Weight 1f gives this box whatever width the label leaves. Padding comes before clip and
        // background, so the 15dp end gap stays outside the rounded fill. Clickable comes after
        // clip, so the touch ripple keeps the rounded shape.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(37.5.dp)
                .padding(end = 15.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(inputBg)
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One line with an ellipsis stops a long account name from wrapping or pushing the
            // arrow out of the box.
            Text(
                text = account,
                color = textColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // A null description makes screen readers skip the arrow, leaving the account text to
            // be read.
            Image(
                painter = painterResource(id = R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 5.dp)
                    .size(11.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 10.dp, bottom = 10.dp),
        color = color,
        fontSize = getDisplayService().getFontSize(13f).sp
    )
}

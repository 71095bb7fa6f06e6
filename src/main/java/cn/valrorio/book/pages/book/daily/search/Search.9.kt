package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.DailyStatisticsData

/**
 * Search bar with a keyword field and a cancel button. The field is controlled: every edit goes
 * straight to onSubmit, and the new text only appears once the caller passes it back as keyword.
 */
@Composable
private fun DailySearchHeader(
    keyword: String,
    onSubmit: (String) -> Unit,
    onFinished: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {

        // weight(1f) lets the field take all the width left over after its 15dp end padding and
        // the fixed 30dp cancel text.
        TextField(
            value = keyword,
            placeholder = {
                Text(
                    text = "关键字搜索",
                    textAlign = TextAlign.Start,
                )
            },
            modifier = Modifier
                .padding(end = 15.dp)
                .weight(1f),
            onValueChange = onSubmit,
            shape = RoundedCornerShape(5.dp),
            label = {},
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_282828),
                textAlign = TextAlign.Start,
                fontSize = 18.sp,
            ),
            maxLines = 1,
            colors = TextFieldDefaults.colors(
                unfocusedIndicatorColor = colorResource(id = R.color.color_F0F0F0),
                focusedContainerColor = colorResource(id = R.color.color_EEEEEE),
                unfocusedContainerColor = colorResource(id = R.color.color_DB),
                unfocusedTextColor = colorResource(id = R.color.color_282828),
            ),
        )
        // Tapping calls onFinished; the fixed 30dp width keeps the field's share of the row
        // stable.
        Text(
            text = "取消",
            color = colorResource(id = R.color.color_2E90FA),
            modifier = Modifier
                .width(30.dp)
                .noRippleClickable { onFinished() },
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Three equal-weight cells for expense, income and balance, separated by 10dp spacers.
 */
@Composable
private fun DailySearchSummaryRow(data: DailyStatisticsData) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank name is shown as "0", so a cell never renders an empty value.
        DailySearchSummaryCell(
            "总支出(元)",
            data.allCost.name.let { name ->
                if (name.isBlank()) "0" else name
            },
            R.color.color_279F45,
            R.color.color_F0F0F0,
            R.color.color_606060,
            Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(10.dp))

        DailySearchSummaryCell(
            "总收入(元)",
            data.allSale.name.let { name ->
                if (name.isBlank()) "0" else name
            },
            R.color.color_C40000,
            R.color.color_F0F0F0,
            R.color.color_606060,
            Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(10.dp))

        //颜色转换
        val backgroundId =
            if (data.earnings.value >= 0) R.color.color_C40000 else R.color.color_279F45
        val textColorId = R.color.color_FFFFFF
        val strokeColorId =
            if (data.earnings.value >= 0) R.color.color_C40000 else R.color.color_279F45


        DailySearchSummaryCell(
            "结余(元)",
            data.earnings.name.let { name ->
                if (name.isBlank()) "0" else name
            },
            strokeColorId,
            backgroundId,
            textColorId,
            Modifier.weight(1f)
        )
    }
}

/**
 * Title and value are both drawn in strokeColorId and aligned to the end of the cell.
 */
@Composable
private fun DailySearchSummaryCell(
    title: String,
    value: String,
    strokeColorId: Int,
    backgroundId: Int,
    textColorId: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxHeight(),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // padding(start = 5.dp) and the trailing 5dp spacer inset the text on both sides within
        // the cell's weighted width.
        Column(
            modifier = Modifier
                .padding(start = 5.dp)
                .weight(1f)
                .fillMaxHeight(),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = title,
                color = colorResource(id = strokeColorId),
                fontSize = 15.sp,
            )
            Text(
                text = value,
                color = colorResource(id = strokeColorId),
                fontSize = 15.sp,
            )
        }
        Spacer(modifier = Modifier.width(5.dp))
    }
}

package cn.valrorio.book.pages.book.daily.search

import cn.valrorio.common.utils.Logger
import java.text.SimpleDateFormat
import java.util.Locale

private val dailySearchLogger = Logger("DailySearchPage")
private val dailySearchLogger = Logger("DailySearchPage")
private val dailySearchLogger = Logger("DailySearchPage")
private val dailySearchLogger = Logger("DailySearchPage")

/**
 * A single logger is shared by every handler in this file.
 */
private val dailySearchLogger = Logger("DailySearchPage")

private val dailySearchTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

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

package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.services.getDisplayService
import java.util.Calendar

// This excerpt of the daily page holds the placeholder shown when there are no
// daily records, the shake-wrapped daily item, and a helper that builds the
// date strings used by the page.

@Composable
private fun DailyEmptyState(
    loading: Boolean,
    searching: Boolean,
    onTutorials: () -> Unit,
) {
    // The fixed height keeps the placeholder area the same size in the loading and empty states.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // While loading, only the animation shows, so "no records" text never flashes before data
        // arrives.
        if (loading) {
            GifResourceImage(
                resourceId = R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 100.dp)
                    .size(width = 90.dp, height = 60.dp),
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.default_img),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 80.dp)
                    .size(80.dp),
                contentScale = ContentScale.Fit,
            )
            Text(
                text = "暂无日常记账",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(id = R.color.color_C4C4C4),
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
            // The tutorial link is hidden during a search, since an empty result there means no
            // match rather than no records yet.
            if (!searching) {
                Row(
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .clickable { onTutorials() },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = "点击查看使用教程",
                        color = Color(0xFFC40000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        textAlign = TextAlign.Center,
                    )
                    Icon(
                        unicode = "\ueac3",
                        size = 10f,
                        tint = Color(0xFFC40000),
                        modifier = Modifier.padding(start = 2.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun DailyShakeItem(
    item: DailyItemData,
    qFormatStatus: Boolean?,
    shakeKey: String,
    showDate: Boolean,
    navigationPressed: Boolean,
    itemReturnShakeTick: Long,
    active: Boolean,
    onShakeStart: () -> Unit,
    onShakeEnd: () -> Unit,
    onItemClick: () -> Unit,
) {
    HomeReturnShakeItem(
        itemKey = shakeKey,
        returnShakeTick = itemReturnShakeTick,
        enabled = active,
        onShakeStart = onShakeStart,
        onShakeEnd = onShakeEnd,
    ) {
        // The item's click argument is dropped, and the caller's handler takes no parameters.
        DailyItem(
            item = item,
            qFormatStatus = qFormatStatus,
            isFloating = false,
            showDate = showDate,
            isPressed = navigationPressed,
            onClick = { _ -> onItemClick() },
        )
    }
}

/**
 * Builds the date strings from the device's current time and default time zone.
 */
private fun buildDailyDateInfo(): DailyDateInfo {
    val calendar = Calendar.getInstance()
    val year = calendar.get(Calendar.YEAR)
    // Calendar.MONTH counts from 0, so March reads as 2 and becomes 3.
    val month = calendar.get(Calendar.MONTH) + 1
    val day = calendar.get(Calendar.DAY_OF_MONTH)

    val calculatedCalendar = Calendar.getInstance()
    // Stepping back one month also rolls the year back in January, so on 2024-01-15 this gives
    // 2023, 12. A short month clamps the day, but only year and month are read.
    calculatedCalendar.add(Calendar.MONTH, -1)
    val calculatedYear = calculatedCalendar.get(Calendar.YEAR)
    val calculatedMonth = calculatedCalendar.get(Calendar.MONTH) + 1

    // Month values are zero-padded, so March 5, 2024 gives nowDate "2024-03", beforeDate "2024-02"
    // and dayDate "03-05".
    return DailyDateInfo(
        year = year.toString(),
        beforeDate = String.format("%04d-%02d", calculatedYear, calculatedMonth),
        nowDate = String.format("%04d-%02d", year, month),
        dayDate = String.format("%02d-%02d", month, day),
    )
}

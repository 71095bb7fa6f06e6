/*
 * Holds three composable lambdas as fixed singleton values that callers can pass as slot content:
 * a bold 18sp title, a column of four reminder-period tips spaced 8dp apart, and a row-scoped
 * label.
 */
package cn.valrorio.discover.pages.discover.notepad.add

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R

/**
 * Compose lambda 单例容器。
 */
    object ComposableSingletonsAddKt {
        /**
         * The color is read from a resource inside the composable, so it resolves when the lambda
         * is composed.
         */
        internal val lambda4479936: @Composable () -> Unit = {
            Text(
                text = "提醒周期说明",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(R.color.color_333333)
            )
        }

        /**
         * Each tip pairs a period label with its description, in the order single, yearly,
         * monthly, daily.
         */
        internal val lambda1605645983: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TipParagraph("单次提醒", "仅在设置的提醒日期提醒一次。")
                TipParagraph("每年提醒", "每年在设置日期的月日和时间提醒。")
                TipParagraph("每月提醒", "每月在设置日期的日和时间提醒。")
                TipParagraph("每日提醒", "每天在设置的时间提醒。")
            }
        }

        /**
         * The RowScope receiver means this lambda can only be invoked from a Row-scoped slot.
         */
        internal val lambda1730731047: @Composable RowScope.() -> Unit = {
            Text(text = "知道了", color = NotepadRed)
        }
    }

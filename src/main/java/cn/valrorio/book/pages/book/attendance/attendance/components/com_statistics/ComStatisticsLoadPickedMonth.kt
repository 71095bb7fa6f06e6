package cn.valrorio.book.pages.book.attendance.attendance.components.com_statistics

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

/**
 * 载入所选择月份的统计数据
 * ## 参数注释
 *  @param pickedMonth 选择的月份
 *  @param logger 打印对象
 *  @param nowDate 被选择的日期
 *  @param monthDate 被选中的日期以字符串显示
 *  @param dayData 统计数据
 *  @param list 成员的统计详情
 *  @param oldDate 旧日期
 */
suspend fun loadPickedMonth (
    pickedMonth: String,
    logger: Logger,
    nowDate: MutableState<ComStatisticsCalendarDateInfo?>,
    monthDate: MutableState<String>,
    dayData: MutableState<AttendanceDayData?>,
    list: MutableState<List<ComStatisticsMemberStatisticItem>>,
    oldDate : MutableState<String>
) {
    // 以所选月份的第一天加载
    getData(
        logger,
        nowDate,
        monthDate,
        dayData,
        list,
        oldDate,
        "$pickedMonth-01"
    )
}

/*
 * Forwards a picked month to getData as that month's first day, reusing the caller's logger and
 * state holders for the member statistics list.
 */
package cn.valrorio.book.pages.book.attendance.collect.member

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

/**
 * [pickedMonth] 为所选年月，拼接 "-01" 后按当月第一天加载数据。
 */
suspend fun loadPickedMonth(
    pickedMonth: String,
    logger: Logger,
    nowDate: MutableState<MemberCalendarDateInfo>,
    monthDate: MutableState<String>,
    list: MutableState<List<CollectMemberStatisticItem>>,
) {
    // Unlike the details loader, this call passes no typeName state.
    getData(
        logger = logger,
        nowDate = nowDate,
        monthDate = monthDate,
        list = list,
        strDate = "${pickedMonth}-01",
    )
}

package cn.valrorio.book.pages.book.common.attendance_member

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

/*
 * 考勤群成员：提交成员分组添加请求
 *
 * @param item 目标联系人
 * @param bookId 当前账本ID
 * @param groupId 考勤群ID
 * @return 接口响应
 */
suspend fun requestIfAdd(
    item: AttendanceContactItem,
    bookId: MutableState<Long>,
    groupId: MutableState<Long>
): Map<String, Any> {
    // Values are read from the states at call time, so a request sent after a switch carries the
    // current book and group, not the ones when the row was built.
    val params = mapOf(
        "userId" to item.userId,
        "bookId" to bookId.value,
        "groupId" to groupId.value
    )
    // The caller gets the raw response map; failures from the post propagate to the caller.
    return httpManager.post("attendance/group/member/ifAdd", params)
}

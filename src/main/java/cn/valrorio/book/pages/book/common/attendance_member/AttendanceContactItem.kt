package cn.valrorio.book.pages.book.common.attendance_member

/**
 * 考勤群成员界面：通讯录联系人条目数据
 *
 * @property userId 联系人用户ID
 * @property name 联系人姓名
 * @property phone 联系人手机号
 * @property portrait 头像
 * @property selected 是否被选中
 * @property added 是否已添加进该分组
 */
data class AttendanceContactItem(
    val userId: Long = 0,
    val name: String = "",
    val phone: String = "",
    val portrait: String = "",
    val selected: Boolean = false,
    val added: Boolean = false
)

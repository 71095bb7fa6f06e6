/*
 * Holds one member's identity, role and money figures for a profit row. Profit and earnings are
 * kept as strings and go to the row as they are, with earnings defaulting to the text "0".
 */
package cn.valrorio.book.pages.book.car.profit

data class ProfitMember(
    val name: String = "",              // 会员昵称
    val phone: String = "",             // 手机号
    val userId: Long = 0L,               // 用户ID
    val role: String = "",              // 类型
    val roleName: String = "",          // 角色名称
    val portrait: String = "https://static.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png",         // 用户头像
    val profit: String = "",            // 车辆利润
    val earnings: String = "0",          // 提成收益
)

package cn.valrorio.common.models

/**
 * 账单列表筛选--生效人员对象
 */
data class DailyPersonFilterRef (
    var name: String = "", //显示名字
    var userId: Long = 0, //员工id
    var portrait: String = "", //头像
)

package cn.valrorio.discover.pages.discover.car_details

// 操作按钮数据类
data class CarAction(
    val title: String,
    val icon: Int, // 使用资源ID
    val onClick: () -> Unit,
    val badgeCount: Int = 0,
    val pressKey: String = "",
    val isCenter: Boolean = false,
    val isLargeIcon: Boolean = false
)

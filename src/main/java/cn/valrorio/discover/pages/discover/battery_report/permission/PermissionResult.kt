package cn.valrorio.discover.pages.discover.battery_report.permission

/**
 * @description 权限变更调用结果
 * @param ok 是否成功
 * @param message 返回的消息
 */
internal data class PermissionResult(
    val ok: Boolean,
    val message: String = ""
)

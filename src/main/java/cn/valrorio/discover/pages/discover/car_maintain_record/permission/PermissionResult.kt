package cn.valrorio.discover.pages.discover.car_maintain_record.permission

// ── 操作结果 ──

/**
 * @param ok      是否成功
 * @param message 提示文案，默认为空字符串
 */
internal data class PermissionResult(val ok: Boolean, val message: String = "")

package cn.valrorio.common.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * 查找宿主 Activity
 *
 * 操作流程：
 * - 1、遍历 Context 包装链（ContextWrapper→baseContext），查找存活 Activity（未 finish 且未 destroy）。
 * - 1.1、找到则直接返回，不走兜底。
 * - 2、若 Context 链未找到，使用 `Uni.currentActivity` 兜底；存活则返回，否则返回 null。
 */
fun Context.findHostActivity(): Activity? {
    // 1、先遍历 Context 包装链查找存活 Activity
    var ctx: Context? = this
    // A finished or destroyed Activity is skipped rather than returned, and the walk continues
    // into its baseContext instead of stopping there.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) {
            // 1.1、验证 Activity 未 finish/destroy，避免使用无效实例
            if (!ctx.isFinishing && !ctx.isDestroyed) return ctx
            // Activity 已销毁，继续查找 baseContext
        }
        ctx = ctx.baseContext
    }
    // 2、Context 链未找到存活 Activity，尝试 Uni.currentActivity 兜底
    val activity = Uni.currentActivity
    // The fallback gets the same liveness check, so a stale current Activity yields null instead
    // of a dead instance.
    if (activity != null && !activity.isFinishing && !activity.isDestroyed) return activity
    // 无可用 Activity 时返回 null
    return null
}

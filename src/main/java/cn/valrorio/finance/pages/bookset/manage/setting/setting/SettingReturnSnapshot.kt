/*
 * Groups the bookset, its initial field map, an initialized flag and scroll position as one value.
 */
package cn.valrorio.finance.pages.bookset.manage.setting.setting

import cn.valrorio.common.models.Bookset

internal data class SettingReturnSnapshot(
    val bookset: Bookset,
    val initialBooksetSnapshot: Map<String, Any?>?,
    val isInitialized: Boolean,
    val scrollPosition: Int,
)

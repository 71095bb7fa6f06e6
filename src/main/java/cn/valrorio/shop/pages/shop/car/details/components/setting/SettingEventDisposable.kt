/*
 * Removes the setting page's event listeners when its effect is disposed, dropping fixed
 * subscriptions by event and key and temporary ones by key alone.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.utils.EventUtil

class SettingEventDisposable(
    private val subscriptions: List<Pair<String, String>>,
    private val tempEventKeys: SnapshotStateList<String>,
) : DisposableEffectResult {
    override fun dispose() {
        subscriptions.forEach { (event, eventKey) -> EventUtil.off(event, eventKey) }
        tempEventKeys.forEach { EventUtil.off(it) }
        // Clearing the temporary keys stops a repeated dispose from removing them again; the fixed
        // list stays unchanged.
        tempEventKeys.clear()
    }
}

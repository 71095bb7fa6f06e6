/*
 * Renders one row of the lazy notice-settings list. The index picks the item, and the shared
 * config and permission states are read. A channel click is then passed to onSettingClick along
 * with the config, permission and dirty states. Reading each state's value inside this composable
 * makes the row recompose when it changes.
 */
package cn.valrorio.user.pages.user.setting.notice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Keeps the states themselves rather than their values, so each invoke reads fresh values.
 */
internal class NoticeSettingItemContent(
    private val items: List<NoticeSettingItem>,
    private val xiaomiDevice: Boolean,
    private val colors: NoticePageColors,
    private val configState: MutableState<NoticeConfig>,
    private val notificationPermissionState: MutableState<Boolean>,
    private val dirtyState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items; a larger one throws IndexOutOfBoundsException.
        val item = items[index]
        // The snapshot read here is what the row draws on this pass.
        val config = configState.value
        val notificationPermissionEnabled = notificationPermissionState.value
        val currentItem = item
        // The click handler is rebuilt only when the config state or the row item changes.
        val onChannelClick = remember(configState, currentItem) {
            { channel: NoticeChannel ->
                onSettingClick(
                    configState,
                    notificationPermissionState,
                    dirtyState,
                    currentItem,
                    channel
                )
            }
        }
        // The row gets plain values plus the remembered callback, not the mutable states.
        NoticeSettingRow(
            item = item,
            config = config,
            notificationPermissionEnabled = notificationPermissionEnabled,
            xiaomiDevice = xiaomiDevice,
            colors = colors,
            onChannelClick = onChannelClick,
        )
    }
}

/*
 * Forwards a set-as-default request to setDefaultFlow with the template, the mutable route state,
 * and the state holders for the latest navigate and replace callbacks.
 */
package cn.valrorio.book.pages.book.contract.setting.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun setDefaultClickAction(
    template: SettingPreviewContractTemplate,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    routeState: MutableState<SettingPreviewRouteState>,
    latestOnReplace: State<(String, Map<String, Any?>) -> Unit>,
) = setDefaultFlow(template, latestOnNavigate, routeState, latestOnReplace)

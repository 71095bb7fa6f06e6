/*
 * Delegates deleting a template to deleteTemplate, passing along the state holding the latest back
 * callback.
 */
package cn.valrorio.book.pages.book.contract.setting.preview

import androidx.compose.runtime.State

internal suspend fun onMoreDeleteTemplate(
    template: SettingPreviewContractTemplate,
    latestOnBack: State<() -> Unit>,
) = deleteTemplate(template, latestOnBack)

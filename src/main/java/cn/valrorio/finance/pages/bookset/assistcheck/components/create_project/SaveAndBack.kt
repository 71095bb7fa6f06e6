/*
 * Forwards the logger, form state and back callback unchanged to saveProject, and suspends until
 * it returns, so callers need a coroutine.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_project

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun saveAndBack(
  logger: Logger,
  form: MutableState<CreateProjectFormState>,
  onBack: () -> Unit
) {
  saveProject(logger, form, onBack)
}

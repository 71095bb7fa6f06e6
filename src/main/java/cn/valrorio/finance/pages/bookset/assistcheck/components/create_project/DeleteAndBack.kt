/*
 * Forwards the logger, form state and back callback unchanged to deleteProject, and suspends until
 * it returns, so callers need a coroutine.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_project

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun deleteAndBack(
  logger: Logger,
  form: MutableState<CreateProjectFormState>,
  onBack: () -> Unit
) {
  deleteProject(logger, form, onBack)
}

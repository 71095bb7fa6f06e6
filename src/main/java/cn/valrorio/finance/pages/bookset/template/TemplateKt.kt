/*
 * Private suspend wrapper that forwards one item to deleteTemplate, reordering arguments so the
 * item goes last.
 */
package cn.valrorio.finance.pages.bookset.template

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

private suspend fun confirmDelete(item: TemplateItem, logger: Logger, userId: Long, bsId: MutableState<Long>, templates: MutableState<List<TemplateItem>>) {
    deleteTemplate(logger, userId, bsId, templates, item)
}

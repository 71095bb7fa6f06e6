/*
 * Runs the supplied suspend loader and returns its person list as is, adding nothing.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import cn.valrorio.common.models.PersonFilterRef

internal suspend fun openPersonPickerList(loader: suspend () -> List<PersonFilterRef>): List<PersonFilterRef> =
  loader()

/*
 * Runs the supplied suspending loader once and returns its list unchanged.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import cn.valrorio.common.models.PersonFilterRef

suspend fun loadPersonFilterList(
    loader: suspend () -> List<PersonFilterRef>
): List<PersonFilterRef> = loader()

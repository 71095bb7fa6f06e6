/*
 * Wraps a suspend lambda that yields person filter references. execute just runs it again on every
 * call, with no caching.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import cn.valrorio.common.models.PersonFilterRef

internal class PersonFilterListLoader(
    private val loader: suspend () -> List<PersonFilterRef>
) {
    suspend fun execute(): List<PersonFilterRef> = loader()
}

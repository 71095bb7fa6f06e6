/*
 * Turns a key function of index and record into one of index alone by looking the record up in
 * items.
 */
package cn.valrorio.discover.pages.discover.break_rules2

import cn.valrorio.discover.services.BreakRulesHistoryRecord

private class ItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<BreakRulesHistoryRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

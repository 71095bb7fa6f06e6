package cn.valrorio.discover.pages.discover.break_rules2

import cn.valrorio.discover.services.BreakRulesHistoryRecord

// All items share the default content type.
private class ItemContentType(
    private val items: List<BreakRulesHistoryRecord>,
) : (Int) -> Any? {
    /**
     * Indexing the list keeps an out-of-range index failing here as it would for a real content
     * type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

package cn.valrorio.book.pages.book.statistics.investment.record

// Items have no content type; the lookup only checks the index.
private fun InvestmentRecordItemType(items: List<Any>) = { index: Int ->
    items[index]
    null
}

package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

/** Forgets the saved list state of every tab, so the next visit starts from the first page. */
fun clearVoucherBookItemsStateCache() {
    VoucherBookItemsStateCache.clear()
}

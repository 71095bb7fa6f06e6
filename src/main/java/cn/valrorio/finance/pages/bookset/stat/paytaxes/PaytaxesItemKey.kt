package cn.valrorio.finance.pages.bookset.stat.paytaxes

import cn.valrorio.finance.pages.bookset.stat.paytaxes.components.item.PaytaxesItemData

// Maps a list index to the caller's key for the record at that index.
internal fun paytaxesItemKey(
    key: (index: Int, item: PaytaxesItemData) -> Any,
    items: List<PaytaxesItemData>
): (Int) -> Any = { index -> key(index, items[index]) }

package cn.valrorio.finance.pages.bookset.stat.paytaxes

import cn.valrorio.finance.pages.bookset.stat.paytaxes.components.item.PaytaxesItemData

// All records share the same (null) content type.
internal fun paytaxesItemContentType(items: List<PaytaxesItemData>): (Int) -> Any? = { index ->
    items[index]
    null
}

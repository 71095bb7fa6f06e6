/*
 * Adds one lazy list row per paytaxes record and draws each one with Item at the given screen
 * width.
 */
package cn.valrorio.finance.pages.bookset.stat.paytaxes

import androidx.compose.foundation.lazy.LazyListScope

import cn.valrorio.finance.pages.bookset.stat.paytaxes.components.item.Item
import cn.valrorio.finance.pages.bookset.stat.paytaxes.components.item.PaytaxesItemData

internal fun LazyListScope.paytaxesItems(
    paytaxes: List<PaytaxesItemData>,
    screenWidthVp: Float,
    key: (index: Int, item: PaytaxesItemData) -> Any
) {
    // The caller's key function must give a different key for each record, because Compose lazy
    // lists reject duplicate keys. All rows share the same null content type.
    items(
        count = paytaxes.size,
        key = paytaxesItemKey(key, paytaxes),
        contentType = paytaxesItemContentType(paytaxes)
    ) { index ->
        val data = paytaxes[index]
        Item(data, screenWidthVp = screenWidthVp)
    }
}

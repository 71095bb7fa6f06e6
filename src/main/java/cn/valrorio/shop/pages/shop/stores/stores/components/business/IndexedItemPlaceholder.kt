package cn.valrorio.shop.pages.shop.stores.stores.components.business

// Every row shares the same content type.
internal class IndexedItemPlaceholder(
    private val items: List<Any?>
) : (Int) -> Any? { override fun invoke(index: Int): Any? { items[index]; return null } }

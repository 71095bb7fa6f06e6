package cn.valrorio.book.pages.book.car.heche.heche

import cn.valrorio.book.pages.book.car.heche.HecheEntry

/**
 * One shared content type lets any row reuse another row's composition.
 */
private class HecheItemContentType(
    private val items: List<HecheEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // All items share the default content type.
        return null
    }
}

package cn.valrorio.book.pages.book.car.kaipiao

internal class KaipiaoItemType(
    private val items: List<KaipiaoItem>
) : (Int) -> Any? {
    // No content type: every item shares the default one.
    override fun invoke(index: Int): Any? {
        // Index check only: throws if out of range, like the key lookup.
        items[index]
        return null
    }
}

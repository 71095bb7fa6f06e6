package cn.valrorio.shop.pages.shop.manage.score.cars

private class NullItemKeyLambda(private val items: List<Any>) : (Int) -> Any? {
    // Every item shares the null content type.
    override fun invoke(index: Int): Any? {
        // Reading the item still throws for an out-of-range index.
        items[index]
        return null
    }
}

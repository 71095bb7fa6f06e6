package cn.valrorio.book.pages.book.car.share.stores

// Default item key: no key for any item.
internal object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}

package cn.valrorio.shop.pages.home.components

/** Default content type for the contact list items: always null. */
internal object ShopBusinessNullKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item reports the same null content type.
     */
    override fun invoke(ignored: Any?): Nothing? = null
}

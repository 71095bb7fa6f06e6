package cn.valrorio.finance.pages.bookset.checkout.components.step1

// Default content type of the list items: always null.
object Step1NoKey : Function1<Any?, Nothing?> {
    /**
     * Every item gets the same null content type, regardless of input.
     */
    override fun invoke(item: Any?): Nothing? = null
}

package cn.valrorio.finance.pages.bookset.checkout.components.step2

// Default content type of the list items: always null.
object Step2NoKey : Function1<Any?, Nothing?> {
    /**
     * Every voucher gets the same null content type, regardless of input.
     */
    override fun invoke(item: Any?): Nothing? = null
}

package cn.valrorio.book.pages.book.car.customer.bind_customer

// Replaces every character outside letters, digits, '_', '.' and '-' with '_'
internal object CacheKeySanitizer : (Any) -> CharSequence {
    /**
     * Example: "a b/c" becomes "a_b_c", so distinct inputs can map to the same key.
     */
    override fun invoke(it: Any) = it.toString().replace(Regex("[^A-Za-z0-9_.-]"), "_")
}

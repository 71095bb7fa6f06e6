/*
 * Holds price bill data in one shared in-memory map keyed by page cache key, for the life of the
 * process.
 */
package cn.valrorio.book.pages.book.car.price

internal object PricePageStateCache {
    private val bills = mutableMapOf<String, PriceBillData>()

    fun save(
        key: String,
        bill: PriceBillData,
    ) {
        // Blank keys are never stored, and saving under one does nothing.
        if (key.isBlank()) {
            return
        }

        bills[key] = bill
    }

    fun get(key: String): PriceBillData? = bills[key]

    fun remove(key: String) {
        bills.remove(key)
    }
}

/*
 * Holds in-memory cost drafts by key; consume hands a draft back once and removes it.
 */
package cn.valrorio.book.pages.book.customer.sold_records.cost

internal object CostPageStateStore {
  private val drafts = mutableMapOf<String, CostData>()

  fun consume(key: String): CostData? {
    return drafts.remove(key)
  }

  fun save(key: String, data: CostData) {
    drafts[key] = data
  }

  fun clear(key: String) {
    drafts.remove(key)
  }
}

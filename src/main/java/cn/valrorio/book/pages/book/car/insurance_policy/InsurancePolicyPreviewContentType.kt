package cn.valrorio.book.pages.book.car.insurance_policy

private class InsurancePolicyPreviewContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    // Items have no content type; the item is still looked up.
    override fun invoke(index: Int): Any? = items[index].let { null }
}

package cn.valrorio.finance.pages.bookset.add.subject

// Default content type lookup: no content type for any item.
object SubjectListNoKey : (Any?) -> Nothing? {
    /**
     * Always returns null, so no list item gets a key or content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

/*
 * Gives every index a null content type; items[index] still throws out of range.
 */
package cn.valrorio.finance.pages.bookset.add.file

class AddFileItemContentType(
    private val items: List<VoucherFileItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

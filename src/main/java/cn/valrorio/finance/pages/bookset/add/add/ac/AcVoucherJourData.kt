/*
 * Carries JourAcItem entries alongside a list of ignored strings; both default empty.
 */
package cn.valrorio.finance.pages.bookset.add.add.ac

data class AcVoucherJourData(
    val ac: List<JourAcItem> = emptyList(),
    val ignore: List<String> = emptyList()
)

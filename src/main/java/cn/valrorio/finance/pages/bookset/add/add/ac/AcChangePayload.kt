/*
 * Wraps the JourAcItem entries handed to the change callbacks, empty by default.
 */
package cn.valrorio.finance.pages.bookset.add.add.ac

data class AcChangePayload(
    val ac: List<JourAcItem> = emptyList()
)

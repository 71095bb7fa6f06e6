/*
 * Name-and-code pair that can turn itself into a string-keyed map.
 */
package cn.valrorio.finance.pages.bookset.stat.balance

data class SubjectOption(
    val name: String = "",
    val code: String = ""
) {

    fun toRouteMap(): Map<String, Any> {
        // Both keys are always present, even when the values are empty defaults.
        return mapOf("name" to name, "code" to code)
    }

}

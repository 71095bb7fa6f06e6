/*
 * Passes a label straight to getPlate, held as a reusable function object.
 */
package cn.valrorio.common.pages.common.location

private object PlateLookup : (String) -> String {
    override fun invoke(p: String): String = getPlate(p)
}

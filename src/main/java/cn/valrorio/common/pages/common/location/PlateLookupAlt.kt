/*
 * Same delegation to getPlate as PlateLookup, kept as a separate object.
 */
package cn.valrorio.common.pages.common.location

private object PlateLookupAlt : (String) -> String {
    override fun invoke(p: String): String = getPlate(p)
}

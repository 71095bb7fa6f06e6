/*
 * Callable wrapper that forwards the stored current ids and next params to the filter data
 * request.
 */
package cn.valrorio.discover.pages.discover.vin_filter

internal class VinFilterScreenRequestFilter(
    private val currentIds: List<String>,
    private val nextParams: List<VinFilterParamItem>,
) {
    suspend operator fun invoke(): VinFilterResultData {
        return requestFilterData(currentIds, nextParams)
    }
}

/*
 * Wraps one mutable Corp, which defaults to a new Corp() instance.
 */
package cn.valrorio.common.models

data class UcenterCorpRouteParams(
    var corp: Corp = Corp()
)

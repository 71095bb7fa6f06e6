/*
 * Holds whether parsing matched, together with the resulting shop list.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.Shop

internal data class ParsedShopListResult(val matched: Boolean, val shops: List<Shop>)

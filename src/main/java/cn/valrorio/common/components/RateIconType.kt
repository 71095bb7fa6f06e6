/*
 * Two icon shapes a rating icon can take: star or heart.
 */
package cn.valrorio.common.components

enum class RateIconType {
    STAR, HEART
}

/*
 * Picks the style string for a detail image from its URL alone.
 */
package cn.valrorio.discover.pages.discover.wholesale.details

fun resolveImageStyle(image: DetailImageItem): String = resolveWholesaleImageStyle(image.url)

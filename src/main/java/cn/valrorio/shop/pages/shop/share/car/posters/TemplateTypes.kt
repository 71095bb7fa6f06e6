/*
 * String constants naming template node kinds and the two preset categories, poster and pricetag.
 */
package cn.valrorio.shop.pages.shop.share.car.posters

const val POSTER_TEMPLATE_NODE_IMAGE = "image"

const val POSTER_TEMPLATE_NODE_TEXT = "text"

const val POSTER_TEMPLATE_NODE_VIEW = "view"

const val POSTER_PRESET_CATEGORY_POSTER = "poster"

const val POSTER_PRESET_CATEGORY_PRICETAG = "pricetag"

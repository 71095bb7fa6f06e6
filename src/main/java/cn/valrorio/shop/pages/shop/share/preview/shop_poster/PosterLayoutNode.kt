/*
 * Describes a positioned box: a JSON node, its style, coordinates, size and child boxes, forming a
 * tree.
 */
package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import org.json.JSONObject

data class PosterLayoutNode(
    val node: JSONObject,
    val style: JSONObject,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val children: List<PosterLayoutNode>
)

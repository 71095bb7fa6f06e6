/*
 * Holds one merchant article and turns it into the structure that is submitted.
 * normalizedForSubmit cleans the blocks and derives desc, imageUrls and havePic from them.
 * toPayload then builds a map from the fields, and toJson serializes that map. Call
 * normalizedForSubmit first so that imageurls and allList come from the same filtered blocks.
 */
package cn.valrorio.shop.services

import org.json.JSONObject

/**
 * 商家文章资料，包含正文组件和图片列表。
 */
data class ShopArticle(
    val id: String = "",
    val title: String = "",
    val pubDate: String = "",
    val channelName: String = "",
    val channelId: String = "0",
    val source: String = "",
    val link: String = "",
    val desc: String = "",
    val havePic: Boolean = false,
    val imageUrls: List<String> = emptyList(),
    /**
     * 图文组件顺序，图片和文字按这个顺序提交。
     */
    val blocks: List<ShopArticleBlock> = emptyList()
) {
    /**
     * 图片列表中的第一张，没有时为空串。
     */
    val primaryImage: String
        get() = imageUrls.firstOrNull().orEmpty()

    /**
     * 频道为“车商记”或 channelId 为 0 时允许编辑。
     */
    val editable: Boolean
        get() = channelName == "车商记" || channelId == "0"

    /**
     * 去掉空白组件，用首个文字组件作摘要、图片组件作图片列表，并设为“车商记”频道。
     */
    fun normalizedForSubmit(date: String): ShopArticle {
        // Blank blocks are dropped before anything is derived. For example, blocks [text "", image
        // "a.jpg", text "hi"] give imageUrls ["a.jpg"], desc "hi" and havePic true.
        val nonEmptyBlocks = blocks.filter { it.value.isNotBlank() }
        val nonEmptyImageBlocks = nonEmptyBlocks.filter { it.isImage }
        val imageValues = nonEmptyImageBlocks.map { it.value }
        // Only the first text block becomes the summary; with no text block, desc is an empty
        // string.
        val summaryText = nonEmptyBlocks.firstOrNull { !it.isImage }?.value.orEmpty()
        return copy(
            pubDate = date,
            channelName = "车商记",
            channelId = "0",
            source = "车商记",
            desc = summaryText,
            havePic = imageValues.isNotEmpty(),
            imageUrls = imageValues,
            blocks = nonEmptyBlocks
        )
    }

    /**
     * 提交用的正文结构：imageurls 中的图片宽高记为 0，allList 中图片组件为带宽高的对象，文字组件为纯文本。
     */
    fun toPayload(): Map<String, Any?> {
        // imageUrls holds only addresses, so sizes are written as 0 here; real sizes appear only
        // in allList.
        val imagePayloads = imageUrls.map { imageUrl ->
            mapOf(
                "url" to imageUrl,
                "width" to 0,
                "height" to 0
            )
        }
        // allList keeps block order and mixes image maps with plain strings.
        val allListPayloads = blocks.map { block ->
            if (block.isImage) {
                mapOf(
                    "url" to block.value,
                    "width" to block.width,
                    "height" to block.height
                )
            } else {
                block.value
            }
        }
        return mapOf(
            "id" to id,
            "title" to title,
            "pubDate" to pubDate,
            "channelName" to channelName,
            "channelId" to channelId,
            "source" to source,
            "link" to link,
            "desc" to desc,
            "havePic" to havePic,
            "imageurls" to imagePayloads,
            "allList" to allListPayloads
        )
    }

    fun toJson(): String = JSONObject(toPayload().toJsonValues()).toString()
}

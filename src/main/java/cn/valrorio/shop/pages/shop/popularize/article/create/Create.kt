/*
 * Renders the editor for a shop promotion article: a title field over an ordered list of text and
 * image blocks, with delete, preview and save actions in the nav bar and an image-insert bar at
 * the bottom. The starting article is decoded from the route params and passed through
 * ShopArticleDraftCache.consume, then the title and block list live in Compose state.
 * currentArticle folds that state back into a ShopArticle, and validate must pass before any
 * preview or save goes ahead. Save, delete and upload run in the composition's coroutine scope
 * with the network calls on Dispatchers.IO, while the saving and uploading flags disable the
 * buttons during a request.
 */
package cn.valrorio.shop.pages.shop.popularize.article.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.ossService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import cn.valrorio.shop.services.ShopArticle
import cn.valrorio.shop.services.ShopArticleBlock
import cn.valrorio.shop.services.ShopArticlePromotionContext
import cn.valrorio.shop.services.decodeShopArticle
import cn.valrorio.shop.services.decodeShopArticlePromotion
import cn.valrorio.shop.services.shopArticleService
import coil.compose.AsyncImage
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Route opened by the preview button; the article is handed over as a payload together with mode
 * "preview".
 */
private const val DETAILS_ROUTE = "pages/shop/popularize/article/details/details"
/**
 * Upper limit on image blocks in one article; the insert bar asks the picker only for the
 * remaining count.
 */
private const val MAX_IMAGE_COUNT = 10

val editorLogger = Logger("ShopArticleEditor")

/**
 * Pattern for the timestamp that currentArticle stamps on the article each time it is built for
 * submit or preview.
 */
private val ARTICLE_TIME_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/**
 * Route values may sit at the top level of params or nested under a "data" map, as resolved by
 * routeValue; onNavigate receives a route plus its parameter map.
 */
@Composable
fun ShopPopularizeArticleCreatePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // The save and delete coroutines call onBack only after suspending, so they read it through
    // this holder to get the latest callback rather than the one captured at launch.
    val latestOnBack = rememberUpdatedState(onBack)
    // Keyed on params, so a new params map decodes the promotion, mode and article again.
    val promotion = remember(params) { decodeShopArticlePromotion(params) }
    // A missing mode becomes an empty string, which never equals "edit".
    val mode = remember(params) { params.routeValue("mode")?.toString().orEmpty() }
    // When no article can be decoded, editing starts from a fresh ShopArticle with only its source
    // set.
    val article = remember(params) {
        decodeShopArticle(params.routeValue("article"))
            ?: ShopArticle(source = "示例店铺")
    }
    // Title and blocks below are keyed on this draft, so a different draft resets both fields
    // instead of keeping the old edits.
    val draft = remember(article) { ShopArticleDraftCache.consume(article) }
    // An existing id also counts as editing: mode "" with draft id "42" still makes save call
    // modifyArticle and shows the delete button.
    val isEdit = mode == "edit" || draft.id.isNotBlank()
    val title = remember(draft) { mutableStateOf(draft.title) }
    // An empty block list becomes a single text block so there is always an input; for example
    // [text, image] becomes [text, image, text].
    val blocks = remember(draft) {
        mutableStateOf(
            draft.blocks
                .ifEmpty { listOf(ShopArticleBlock(type = "text")) }
                .let { initialBlocks ->
                    // Keep a trailing text block so the user can continue typing after an image
                    if (initialBlocks.lastOrNull()?.isImage == true) {
                        initialBlocks + ShopArticleBlock(type = "text")
                    } else {
                        initialBlocks
                    }
                },
        )
    }
    // Not keyed on the draft, so both flags keep their value if the draft changes while a request
    // is running.
    val saving = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }

    // Used by the nav bar back button; the draft cache is cleared before the back callback runs.
    fun leave() {
        ShopArticleDraftCache.clear()
        latestOnBack.value()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // The snapshot is the current title and block list, resetKey ties it to the draft, and the
        // result is passed to NavBar as confirmUnsavedChanges.
        val hasUnsavedChanges = rememberHasUnsavedChanges(
            snapshot = listOf(title.value, blocks.value),
            resetKey = draft,
        )
        NavBar(
            title = "编辑软文",
            onBackClick = { leave() },
            rightButton = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Delete is offered only in edit mode.
                    if (isEdit) {
                        Text(
                            text = "删除",
                            color = colorResource(R.color.color_C40000),
                            fontSize = displayService.getFontSize(16f).sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clickable(enabled = !saving.value) {
                                    // The handler checks the id as well, so an article opened with
                                    // mode "edit" but a blank id is never sent for deletion.
                                    if (!isEdit || draft.id.isBlank() || saving.value) return@clickable
                                    Uni.showModal(
                                        content = "确定要删除该文章吗？",
                                        confirmText = "删除",
                                        showCancel = true,
                                    ) { result ->
                                        if (!result.confirm) return@showModal
                                        // Set before launching so the buttons disable at once;
                                        // deleteArticle turns it back off whether the call
                                        // succeeds or fails.
                                        saving.value = true
                                        scope.launch {
                                            deleteArticle(
                                                article = draft,
                                                saving = saving,
                                                latestOnBack = latestOnBack,
                                            )
                                        }
                                    }
                                }
                                .padding(7.dp),
                        )
                    }
                    // Preview builds the article the same way as save but only stores it and
                    // navigates, without calling the service.
                    Text(
                        text = "预览",
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable(enabled = !saving.value && !uploading.value) {
                                // Built fresh on each click, so the preview carries a new
                                // timestamp and the trimmed title.
                                val nextArticle = currentArticle(draft, title, blocks)
                                if (!validate(nextArticle)) return@clickable
                                // The article is kept in the draft cache and also sent as a
                                // payload in the route params.
                                ShopArticleDraftCache.save(nextArticle)
                                // Kotlin map addition lets the right-hand map win on key clashes,
                                // so these "mode" and "article" values replace any with the same
                                // keys from the promotion params.
                                onNavigate(
                                    DETAILS_ROUTE,
                                    promotion.toRouteParams() + mapOf(
                                        "mode" to "preview",
                                        "article" to nextArticle.toPayload(),
                                    ),
                                )
                            }
                            .padding(7.dp),
                    )
                    Text(
                        text = "保存",
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable(enabled = !saving.value && !uploading.value) {
                                // The flags are checked inside the handler as well as in enabled,
                                // so a second save cannot start while one is still in progress.
                                if (saving.value || uploading.value) return@clickable
                                val nextArticle = currentArticle(draft, title, blocks)
                                if (!validate(nextArticle)) return@clickable
                                saving.value = true
                                scope.launch {
                                    Uni.showLoading(title = "正在保存...")
                                    // A stored promotion id is used only when positive; with
                                    // storeId 0 the shop service supplies it. The id matters only
                                    // when adding.
                                    val storeId = promotion.storeId.takeIf { it > 0L } ?: shopService.getStoreId()
                                    // isEdit picks the call: modifyArticle for an existing
                                    // article, addArticle with the store id for a new one.
                                    val result = withContext(Dispatchers.IO) {
                                        if (isEdit) {
                                            shopArticleService.modifyArticle(nextArticle)
                                        } else {
                                            shopArticleService.addArticle(storeId, nextArticle)
                                        }
                                    }
                                    // The loading dialog is hidden before either toast is shown.
                                    Uni.hideLoading()
                                    // Cleared only when the save failed, so the user can retry; after
                                    // a success the buttons stay off until the page closes.
                                    saving.value = result.success
                                    if (!result.success) {
                                        Uni.showFailToast(result.message.ifBlank { "保存失败" })
                                        return@launch
                                    }
                                    // Only edits publish the sticky change event with the id and
                                    // payload; a newly added article publishes none.
                                    if (isEdit) {
                                        EventUtil.fireSticky(
                                            "shop.article.changed",
                                            mapOf(
                                                "action" to "modify",
                                                "id" to nextArticle.id,
                                                "article" to nextArticle.toPayload(),
                                            ),
                                        )
                                    }
                                    Uni.showSuccessToast("保存成功")
                                    // The cache is cleared before the delay, so a draft is not
                                    // left behind even though the page stays open for another 800
                                    // ms.
                                    ShopArticleDraftCache.clear()
                                    delay(800)
                                    latestOnBack.value()
                                }
                            }
                            .padding(7.dp),
                    )
                }
            },
            confirmUnsavedChanges = hasUnsavedChanges,
            onSaveUnsavedChanges = {
                if (saving.value || uploading.value) return@NavBar
                val nextArticle = currentArticle(draft, title, blocks)
                if (!validate(nextArticle)) return@NavBar
                saving.value = true
                scope.launch {
                    // Same sequence as the save button: resolve the store id, add or modify on IO,
                    // toast on failure, publish the change event for edits, then clear the cache
                    // and close after 800 ms.
                    Uni.showLoading(title = "正在保存...")
                    val storeId = promotion.storeId.takeIf { it > 0L } ?: shopService.getStoreId()
                    val result = withContext(Dispatchers.IO) {
                        if (isEdit) {
                            shopArticleService.modifyArticle(nextArticle)
                        } else {
                            shopArticleService.addArticle(storeId, nextArticle)
                        }
                    }
                    Uni.hideLoading()
                    // As on 保存: kept on after a success until the page closes.
                    saving.value = result.success
                    if (!result.success) {
                        Uni.showFailToast(result.message.ifBlank { "保存失败" })
                        return@launch
                    }
                    if (isEdit) {
                        EventUtil.fireSticky(
                            "shop.article.changed",
                            mapOf(
                                "action" to "modify",
                                "id" to nextArticle.id,
                                "article" to nextArticle.toPayload(),
                            ),
                        )
                    }
                    Uni.showSuccessToast("保存成功")
                    ShopArticleDraftCache.clear()
                    delay(800)
                    latestOnBack.value()
                }
            },
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 15.dp, vertical = 10.dp),
        ) {
            // Input is cut to 50 characters, so pasting 60 characters keeps the first 50.
            BasicTextField(
                value = title.value,
                onValueChange = { title.value = it.take(50) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(21f).sp,
                    fontWeight = FontWeight.Bold,
                ),
                decorationBox = { inner ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 15.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The hint is drawn in the same Box as the field and only while the title
                        // is blank.
                        if (title.value.isBlank()) {
                            Text(
                                text = "输入标题",
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(21f).sp,
                            )
                        }
                        inner()
                    }
                },
            )
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
            )

            // Each block is drawn by its position; that index is what text edits and image
            // deletion use to find the block.
            blocks.value.forEachIndexed { index, block ->
                if (block.isImage) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The block value is the uploaded image URL, used directly as the image
                        // model.
                        AsyncImage(
                            model = block.value,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(220.dp)
                                .clip(RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        // Round delete button over the image's top-right corner; deleteBlock asks
                        // for confirmation before removing anything.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(8.dp)
                                .size(30.dp)
                                .clip(RoundedCornerShape(15.dp))
                                .background(Color(0x99000000))
                                .clickable { deleteBlock(blocks, index) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon("\uea7d", iconSize = 14f, iconColor = Color.White)
                        }
                    }
                } else {
                    // Each edit copies the list, replaces the block at this index with its value
                    // cut to 500 characters, and assigns a new list, so the state holds a new
                    // value instead of a mutated one.
                    BasicTextField(
                        value = block.value,
                        onValueChange = { value ->
                            val next = blocks.value.toMutableList()
                            next[index] = block.copy(value = value.take(500))
                            blocks.value = next
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 100.dp),
                        textStyle = TextStyle(
                            color = colorResource(R.color.color_333333),
                            fontSize = displayService.getFontSize(16f).sp,
                            lineHeight = displayService.getFontSize(24f).sp,
                        ),
                        decorationBox = { inner ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 12.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // The hint shows only on empty blocks and changes wording once the
                                // article has more than one block.
                                if (block.value.isBlank()) {
                                    Text(
                                        text = if (blocks.value.size == 1) "输入内容..." else "继续输入内容...",
                                        color = colorResource(R.color.color_A9A9A9),
                                        fontSize = displayService.getFontSize(16f).sp,
                                    )
                                }
                                inner()
                            }
                        },
                    )
                }
            }

            // Keeps space at the end of the scrolling content.
            Spacer(modifier = Modifier.height(30.dp))
        }

        // Bottom bar for inserting images, disabled while an upload or save is running.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .navigationBarsPadding()
                .height(54.dp)
                .clickable(enabled = !uploading.value && !saving.value) {
                    if (uploading.value) return@clickable
                    // Remaining room is the cap minus current images: with 4 images, max is 6 and
                    // the picker is asked for 6.
                    val selected = blocks.value.count { it.isImage }
                    val max = MAX_IMAGE_COUNT - selected
                    if (max <= 0) {
                        Uni.showToast("最多插入${MAX_IMAGE_COUNT}张图片")
                        return@clickable
                    }
                    Uni.chooseImage(
                        count = max,
                        sourceType = listOf("album"),
                    ) { uris ->
                        val files = uris.take(max)
                        // The result is cut to max again; an empty selection returns without
                        // starting an upload.
                        if (files.isEmpty()) return@chooseImage
                        scope.launch { uploadImages(files, uploading, blocks) }
                    }
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon("\uea7e", iconSize = 18f, iconColor = colorResource(R.color.color_333333))
            Text(
                text = if (uploading.value) "正在上传..." else "插入图片",
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(15f).sp,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

/**
 * Copies the draft, so its id and other fields carry over, swapping in the trimmed title and the
 * current blocks, then applies normalizedForSubmit with the current time.
 */
private fun currentArticle(
    article: ShopArticle,
    title: MutableState<String>,
    blocks: MutableState<List<ShopArticleBlock>>,
): ShopArticle {
    val nextArticle = article.copy(
        title = title.value.trim(),
        blocks = blocks.value,
    )
    val now = LocalDateTime.now().format(ARTICLE_TIME_FORMATTER)
    return nextArticle.normalizedForSubmit(date = now)
}

/**
 * Shows a toast and returns false on the first failed check. The title is already trimmed, so "
 * " fails; content passes when any block has a non-blank value, which includes image blocks
 * because their value is the URL.
 */
private fun validate(article: ShopArticle): Boolean {
    if (article.title.isBlank()) {
        Uni.showToast("请输入标题")
        return false
    }
    if (article.blocks.none { it.value.isNotBlank() }) {
        Uni.showToast("请输入内容")
        return false
    }
    return true
}

/**
 * Runs the delete on IO and resets saving in both outcomes. On failure it shows the server message
 * or a default text; on success it clears the draft cache and calls the latest onBack.
 */
private suspend fun deleteArticle(
    article: ShopArticle,
    saving: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
) {
    val result = withContext(Dispatchers.IO) { shopArticleService.deleteArticle(article.id) }
    saving.value = false
    if (!result.success) {
        Uni.showFailToast(result.message.ifBlank { "删除失败" })
        return
    }
    ShopArticleDraftCache.clear()
    latestOnBack.value()
}

/**
 * Uploads the URIs one at a time on IO. runCatching drops any upload that throws, so 3 picked with
 * 1 failing appends 2 image blocks; the blocks and a new trailing text block go at the end of the
 * list, and if every upload fails the blocks stay as they were.
 */
private suspend fun uploadImages(
    uris: List<String>,
    uploading: MutableState<Boolean>,
    blocks: MutableState<List<ShopArticleBlock>>,
) {
    uploading.value = true
    val urls = withContext(Dispatchers.IO) { uris.mapNotNull { runCatching { ossService.uploadImage(it).url }.getOrNull() } }
    uploading.value = false
    if (urls.isEmpty()) return
    blocks.value = blocks.value +
        urls.map { ShopArticleBlock(type = "image", value = it) } +
        ShopArticleBlock(type = "text")
}

/**
 * The index is checked against the list before the modal and used on the list current at confirm
 * time. Removing the only block leaves an empty list, which is replaced by one text block, so the
 * editor never renders no blocks.
 */
private fun deleteBlock(blocks: MutableState<List<ShopArticleBlock>>, index: Int) {
    if (index < 0 || index >= blocks.value.size) return
    Uni.showModal(
        content = "确定删除这张图片吗？",
        confirmText = "删除",
        showCancel = true,
    ) { result ->
        if (!result.confirm) return@showModal
        val list = blocks.value.toMutableList()
        list.removeAt(index)
        blocks.value = list.ifEmpty {
            listOf(ShopArticleBlock(type = "text"))
        }
    }
}

/**
 * Looks in the nested "data" map first and falls back to the top-level key when that map is
 * missing or maps the key to null: {"data": {"mode": "edit"}, "mode": "x"} gives "edit".
 */
private fun Map<String, Any?>.routeValue(key: String): Any? {
    val data = this["data"] as? Map<*, *>
    return data?.get(key) ?: this[key]
}

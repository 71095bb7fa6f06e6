/*
 * Turns a poster template JSON string and a flat map of string values into a render tree of
 * PosterCssNode, each carrying mapped PosterTemplateCss. The JSON goes through lenient converters
 * that accept JSONObject, Map, List, array or JSON text; blank or unparsable input gives a single
 * full-size fallback image instead. mapTemplateNodes then walks the tree recursively, filling
 * {{expr}} and then __VAR__ placeholders from the value map and expanding margin and padding
 * shorthands. It also rewrites CSS for car titles, the QR scan hint text, the installment banner
 * and the generated config rows. Flags on the payload switch the hint fitting and the toggle-icon
 * removal, and the only state passed between levels is the QR hint fit handed from a container to
 * its direct children.
 */
package cn.valrorio.shop.pages.shop.share.render

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Image for each generated config cell; those rows are appended straight to the output and never
 * reach the hideToggleIcon check in mapTemplateNodes.
 */
private const val TASKPOOL_CONFIG_TOGGLE_ICON = "https://download.example/poster/puzzle/bg/toggle.png"
/**
 * Top margin given to an auto-wrapped hint once it is forced onto one line beside a QR code.
 */
private const val QR_HINT_MARGIN_TOP_RPX = 10f
/**
 * Added to the hint's own rpx width to get the container width, e.g. a 180rpx hint gives a 200rpx
 * container.
 */
private const val QR_HINT_SINGLE_LINE_WIDTH_EXTRA_RPX = 20f
/**
 * In fitSingleLineQrCarDetailHint, numeric widths above this are kept as they are; narrower ones
 * may be widened.
 */
private const val QR_HINT_COMPACT_MAX_WIDTH_RPX = 200f
/**
 * Font size used when fontSize is missing or not a number ending in "rpx".
 */
private const val QR_HINT_DEFAULT_FONT_SIZE_RPX = 20f
/**
 * Slack added to fontSize × character count when computing the minimum single-line hint width.
 */
private const val QR_HINT_ANDROID_GLYPH_BUFFER_RPX = 4f

/**
 * 海报设计器：在默认调度器上构建模板样式数据。
 */
suspend fun buildTemplateCssDataByTaskpool(payload: BuildTemplateCssPayload): PosterCssData {
    // JSON parsing, regex work and recursion run on the Default pool, and the result comes back in
    // the caller's context.
    return withContext(Dispatchers.Default) {
        buildTemplateCssData(payload)
    }
}

/**
 * 海报设计器：解析模板并生成样式数据，背景缺省时补白色。
 */
fun buildTemplateCssData(payload: BuildTemplateCssPayload): PosterCssData {
    // A null document (blank or invalid JSON) switches to the fallback tree.
    val document = parseTemplateDocument(payload.templateJson) ?: return buildFallbackCssData(payload)
    val mappedCss = mapTemplateCss(document.css)
    return PosterCssData(
        css = if (mappedCss.backgroundColor.isNullOrBlank() && mappedCss.background.isNullOrBlank()) {
            // White is added only when both backgroundColor and background are blank, so a
            // template that sets either one keeps it.
            mappedCss.copy(backgroundColor = "#FFFFFF")
        } else {
            mappedCss
        },
        views = mapTemplateNodes(document.views, payload)
    )
}

/**
 * 海报设计器：模板不存在或无法解析时返回兜底样式。
 */
private fun buildFallbackCssData(payload: BuildTemplateCssPayload): PosterCssData {
    // Page size is designWidth × designHeight in rpx, e.g. 750 gives "750rpx", with one image that
    // fills the page and is contained and centered.
    return PosterCssData(
        css = createPosterCssStyle().copy(
            width = "${payload.designWidth}rpx",
            height = "${payload.designHeight}rpx",
            background = "#FFFFFF"
        ),
        views = listOf(
            PosterCssNode(
                type = "image",
                src = payload.fallbackImageUrl,
                css = createPosterCssStyle().copy(
                    width = "${payload.designWidth}rpx",
                    height = "${payload.designHeight}rpx",
                    objectFit = "contain",
                    objectPosition = "50% 50%"
                )
            )
        )
    )
}

/**
 * 海报设计器：解析模板 JSON，失败时返回 null。
 */
private fun parseTemplateDocument(templateJson: String): PosterTemplateDocument? {
    // Trimming makes whitespace-only input count as empty.
    val text = templateJson.trim()
    if (text.isEmpty()) return null

    // runCatching turns a JSON syntax error or any exception thrown during conversion into null.
    return runCatching {
        JSONObject(text).toPosterTemplateDocument()
    }.getOrNull()
}

/**
 * 海报设计器：把模板节点递归转换成渲染节点树。
 */
private fun mapTemplateNodes(
    nodes: List<PosterTemplateNode>,
    payload: BuildTemplateCssPayload,
    parentQrHintFit: QrHintContainerFit? = null
): List<PosterCssNode> {
    // Base case of the recursion; leaf nodes reach it through their empty child lists.
    if (nodes.isEmpty()) return emptyList()
    val mappedNodes = mutableListOf<PosterCssNode>()
    // Only the first config placeholder that actually produces rows expands. Every placeholder,
    // expanded or not, is left out of the output.
    var hasConfigRow = false
    nodes.forEach { node ->
        if (!hasConfigRow && node.isConfigPlaceholder()) {
            // Read directly from valueMap with no expression handling; a missing or non-numeric
            // count gives null, so no rows are built.
            val configCount = resolveTaskpoolExpressionValue("__configs_count__", payload.valueMap).toIntOrNull()
            if (configCount != null && configCount > 0) {
                // Capped at 12 cells. Stepping by 3 gives at most 4 rows; e.g. a count of 7 gives
                // rows starting at 0, 3 and 6 with 3, 3 and 1 cells.
                val safeCount = minOf(configCount, 12)
                for (index in 0 until safeCount step 3) {
                    mappedNodes += buildTaskpoolConfigRow(index, safeCount, payload.valueMap)
                }
                hasConfigRow = true
            }
            return@forEach
        }

        // Car-title detection must look at the raw template, because resolving it replaces the
        // variables it checks for.
        val rawText = node.text.orEmpty()
        val isCarTitleText = rawText.isCarTitleTemplate()
        // Order: substitute values, then turn escaped "\n" sequences into real breaks, then
        // collapse whitespace for titles only.
        val resolvedText = resolveTemplateText(rawText, payload.valueMap)
            .decodeEscapedTemplateLineBreaks()
            .normalizeCarTitleWhitespace(isCarTitleText)
        // Single-line fitting needs a known hint phrase with no real line break and a lineClamp
        // that is absent or at most 1.
        val isQrCarDetailHintText = resolvedText.isQrCarDetailHint()
        val shouldFitSingleLineHint = isQrCarDetailHintText && !(
            resolvedText.hasExplicitLineBreak() ||
                (node.css?.lineClamp ?: 0) > 1
            )
        // Whitespace is stripped from the hint only when the payload flag is set as well.
        val safeText = if (payload.fitQrHintTextWithoutTruncation && shouldFitSingleLineHint) {
            resolvedText.normalizeSingleLineQrCarDetailHint()
        } else {
            resolvedText
        }
        // Sources are resolved the same way as text, e.g. "__SCANCODE__" becomes the qr.url value.
        val safeSrc = resolveTemplateText(node.src.orEmpty(), payload.valueMap)
        // Computed from this node's raw children. It sets this node's width below and is passed
        // down to those children.
        val nestedQrHintFit = node.singleLineQrHintContainerFit(payload)
        // lineClamp is raised for explicit breaks first; the branches below either apply only when
        // there is no break or keep an existing lineClamp.
        var mappedCss = mapTemplateCss(node.css).withExplicitLineBreakLineClamp(safeText)
        // Only the first matching branch applies, and banner images are tested on the resolved
        // src; an objectPosition already set is kept.
        if (node.type == "image" && isInstallmentBanner(safeSrc)) {
            mappedCss = mappedCss.copy(
                objectFit = "contain",
                objectPosition = mappedCss.objectPosition ?: "50% 50%"
            )
        } else if (node.type == "text" && safeText.isQrCarDetailHint() && payload.fitQrHintTextWithoutTruncation && shouldFitSingleLineHint) {
            // Widens the hint box and locks it to one line.
            mappedCss = mappedCss.fitSingleLineQrCarDetailHint(safeText)
        } else if (node.type == "text" && isCarTitleText) {
            mappedCss = mappedCss.asCarTitle()
        }
        // Inside a fitted container, the wrapped hint child is sized to the container and locked
        // to one line. This test uses the resolved text before whitespace is stripped.
        if (parentQrHintFit != null && node.type == "text" && resolvedText.isAutoWrappedQrHintText(node.css?.lineClamp)) {
            mappedCss = mappedCss.fitAutoWrappedQrHintSingleLine(parentQrHintFit)
        } else if (parentQrHintFit != null && node.containsQrImage()) {
            mappedCss = mappedCss.copy(
                marginLeft = (parentQrHintFit.containerWidthRpx - parentQrHintFit.qrAnchorWidthRpx).asRpx()
            )
        } else if (nestedQrHintFit != null) {
            mappedCss = mappedCss.copy(width = nestedQrHintFit.containerWidthRpx.asRpx())
        }
        // display can hold an expression such as "{{configs[0].iconDisplay}}", which resolves
        // through the value map or the name-based fallback.
        mappedCss = mappedCss.copy(display = mappedCss.display?.let { resolveTemplateText(it, payload.valueMap) })

        // Children receive this node's own fit, so a fit reaches only direct children;
        // grandchildren get their parent's fit, which is usually null.
        val mappedNode = PosterCssNode(
            type = node.type ?: "view",
            src = safeSrc,
            text = safeText,
            css = mappedCss,
            views = mapTemplateNodes(node.views.orEmpty(), payload, nestedQrHintFit)
        ).withFallbackImage(node, payload)

        // Checks both the raw and the resolved src, and drops the whole subtree of a matching
        // image.
        if (payload.hideToggleIcon && mappedNode.type == "image") {
            val rawSrc = node.src.orEmpty()
            val isToggleIcon = rawSrc.isToggleIconSource(mappedNode.src)
            if (isToggleIcon) return@forEach
        }
        mappedNodes += mappedNode
    }
    return mappedNodes
}

/**
 * An empty JSON object {} in views gives such a node, because every optAny call returns null and
 * views is only set when the key is present.
 */
private fun PosterTemplateNode.isConfigPlaceholder(): Boolean {
    return type == null &&
        css == null &&
        text == null &&
        src == null &&
        views == null
}

/** 海报设计器：空的图片节点使用兜底图，二维码和图片列表占位除外。 */
private fun PosterCssNode.withFallbackImage(rawNode: PosterTemplateNode, payload: BuildTemplateCssPayload): PosterCssNode {
    // Only image nodes whose resolved src is blank get the fallback image.
    if (type != "image") return this
    if (src.trim().isNotEmpty()) return this
    val rawSrc = rawNode.src.orEmpty()
    // Raw QR and image-list placeholders that resolve to nothing stay blank instead of showing the
    // fallback picture.
    if (rawSrc.isQrImageSource() || rawSrc.isImageListSource()) return this
    return copy(src = payload.fallbackImageUrl)
}

private fun String.isImageListSource(): Boolean {
    // Whitespace is removed first, so "{{ imgList[0] }}" also matches.
    return replace(Regex("\\s"), "").let { raw ->
        raw.startsWith("{{imgList[") || raw.startsWith("__IMAGELIST")
    }
}

private fun isInstallmentBanner(source: String): Boolean {
    // The query string is cut off before a case-insensitive suffix match.
    return source.substringBefore('?').endsWith("/poster/puzzle/bg/bg004.png", ignoreCase = true)
}

/** 海报设计器：判断文本是否只由品牌、车型等标题变量和分隔符组成。 */
private fun String.isCarTitleTemplate(): Boolean {
    // Example: "{{car.pinpai}} - {{car.chexing}}" compacts and strips to "-", which returns true.
    // Any leftover letters, or brand without model, returns false.
    val compact = replace(Regex("\\s"), "")
    val hasTitleVariables = (compact.contains("{{car.pinpai}}") && compact.contains("{{car.chexing}}")) ||
        (compact.contains("__BRAND__") && compact.contains("__CHEXING__"))
    if (!hasTitleVariables) return false

    val stripped = compact
        .replace("{{car.pinpai}}", "")
        .replace("{{car.chexing}}", "")
        .replace("{{car.niankuan}}", "")
        .replace("{{car.licenceDate}}", "")
        .replace("__BRAND__", "")
        .replace("__CHEXING__", "")
        .replace("__licenceDate__", "")
    // An empty remainder also passes, since all() is true on an empty string.
    return stripped.all { it in "-/|·" }
}

/** 海报设计器：标题文本去掉首尾空白并合并连续的空格和制表符。 */
private fun String.normalizeCarTitleWhitespace(isCarTitle: Boolean): String {
    // Only spaces and tabs are merged; newlines decoded earlier are kept.
    return if (isCarTitle) trim().replace(Regex("[\\t ]+"), " ") else this
}

private fun String.isQrCarDetailHint(): Boolean {
    // Compared with all whitespace removed, so spaced or wrapped variants of the three phrases
    // match.
    val compact = replace(Regex("\\s"), "")
    return compact == "扫码查看车辆详情" ||
        compact == "扫一扫看车辆详情" ||
        compact == "扫一扫查看车辆详情"
}

private fun String.isFullScanQrCarDetailHint(): Boolean {
    // Only the full phrase counts here, unlike isQrCarDetailHint.
    return replace(Regex("\\s"), "") == "扫一扫查看车辆详情"
}

private fun String.hasExplicitLineBreak(): Boolean = contains('\n') || contains('\r')

/** 海报设计器：模板文本里的反斜杠换行按真实换行处理。 */
private fun String.decodeEscapedTemplateLineBreaks(): String {
    // The escaped "\r\n" pair goes first so it becomes one break, not two. Real CRLF and CR
    // follow, leaving only '\n'.
    return replace("\\r\\n", "\n")
        .replace("\\n", "\n")
        .replace("\\r", "\n")
        .replace("\r\n", "\n")
        .replace('\r', '\n')
}

/** 海报设计器：图纸或变量里带换行时，必须按多行文本完整展示。 */
private fun PosterTemplateCss.withExplicitLineBreakLineClamp(text: String): PosterTemplateCss {
    if (!text.hasExplicitLineBreak()) return this
    // Example: "A\nB\nC" gives 3 lines; lineClamp 2 becomes 3, while lineClamp 5 stays 5, because
    // the value is only ever raised.
    val lineCount = text.count { it == '\n' } + 1
    return copy(lineClamp = maxOf(lineClamp ?: 1, lineCount))
}

private fun String?.rpxValue(): Float? {
    val raw = orEmpty().trim()
    // Only values ending in rpx, in any case, are numeric here; "50%" or "120px" give null, which
    // cancels a QR hint fit.
    if (!raw.endsWith("rpx", ignoreCase = true)) return null
    return raw.dropLast(3).toFloatOrNull()
}

private fun Float.asRpx(): String {
    // Whole numbers drop the ".0", e.g. 200f gives "200rpx" and 12.5f gives "12.5rpx".
    val value = if (this % 1f == 0f) toInt().toString() else toString()
    return "${value}rpx"
}

private fun PosterTemplateNode.containsQrImage(): Boolean {
    // Searches the whole subtree, so a QR image nested in a wrapper still counts.
    if (type == "image" && src.orEmpty().isQrImageSource()) return true
    return views.orEmpty().any { it.containsQrImage() }
}

private fun String.isAutoWrappedQrHintText(lineClamp: Int?): Boolean {
    // A full hint with no break but lineClamp above 1 is text the template expects to wrap.
    return isFullScanQrCarDetailHint() && !hasExplicitLineBreak() && (lineClamp ?: 0) > 1
}

/** 海报设计器：二维码节点后紧跟自动换行的扫码提示时，计算让提示单行展示的容器宽度。 */
private fun PosterTemplateNode.singleLineQrHintContainerFit(payload: BuildTemplateCssPayload): QrHintContainerFit? {
    // Needs the flag, a hint child that is not first, and a sibling just before it that contains a
    // QR image. hintIndex <= 0 covers both "not found" (-1) and "first child" (0).
    if (!payload.fitAutoWrappedQrHintSingleLine) return null
    val children = views.orEmpty()
    val hintIndex = children.indexOfFirst { node ->
        node.type == "text" && node.text.orEmpty().isAutoWrappedQrHintText(node.css?.lineClamp)
    }
    if (hintIndex <= 0) return null
    val anchorNode = children[hintIndex - 1].takeIf { it.containsQrImage() } ?: return null
    // Both widths must be rpx. Example: QR 120rpx and hint 180rpx give container 200rpx and anchor
    // 120rpx. Only the first matching hint is considered.
    val qrWidth = anchorNode.css?.width.rpxValue() ?: return null
    val hintWidth = children[hintIndex].css?.width.rpxValue() ?: return null
    return QrHintContainerFit(
        containerWidthRpx = hintWidth + QR_HINT_SINGLE_LINE_WIDTH_EXTRA_RPX,
        qrAnchorWidthRpx = qrWidth
    )
}

private fun PosterTemplateCss.fitAutoWrappedQrHintSingleLine(fit: QrHintContainerFit): PosterTemplateCss {
    // Border and overflow are cleared and the left margin reset, so the hint sits directly under
    // the shifted QR at full container width.
    return copy(
        width = fit.containerWidthRpx.asRpx(),
        marginTop = QR_HINT_MARGIN_TOP_RPX.asRpx(),
        marginLeft = "0rpx",
        border = null,
        lineClamp = 1,
        overflow = null
    )
}

/** 海报设计器：扫码引导文案去掉空白，按单行展示。 */
private fun String.normalizeSingleLineQrCarDetailHint(): String {
    // Text that is not a known phrase is returned unchanged.
    if (!isQrCarDetailHint()) return this
    return replace(Regex("\\s"), "")
}

/** 海报设计器：扫码引导文案硬编码单行，宽度不足时由渲染层按文本长度补足。 */
private fun PosterTemplateCss.fitSingleLineQrCarDetailHint(hintText: String): PosterTemplateCss {
    val baseWidth = width
    // Unlike rpxValue, this removeSuffix is case-sensitive, and "50%" parses to null.
    val baseWidthValue = baseWidth?.trim()?.removeSuffix("rpx")?.toFloatOrNull()
    val fontSizeValue = fontSize?.trim()?.removeSuffix("rpx")?.toFloatOrNull() ?: QR_HINT_DEFAULT_FONT_SIZE_RPX
    // Example: the default 20rpx font with an 8-character phrase gives 20 × 8 + 4 = 164rpx.
    val minimumWidth = fontSizeValue * hintText.length + QR_HINT_ANDROID_GLYPH_BUFFER_RPX
    // Kept when the width is non-numeric (e.g. "50%") or wider than 200rpx. Otherwise "150rpx"
    // with 24rpx font gives max(150, 196) = "196rpx", and a missing width gives the minimum alone;
    // toInt truncates.
    val keepOriginalWidth = !baseWidth.isNullOrBlank() &&
        (baseWidthValue == null || baseWidthValue > QR_HINT_COMPACT_MAX_WIDTH_RPX)
    val width = if (keepOriginalWidth) {
        baseWidth
    } else {
        "${maxOf(baseWidthValue ?: 0f, minimumWidth).toInt()}rpx"
    }
    return copy(
        width = width,
        lineClamp = 1
    )
}

/** 海报设计器：标题行默认占满宽度、单行展示，超出部分隐藏。 */
private fun PosterTemplateCss.asCarTitle(): PosterTemplateCss {
    // A blank width becomes "100%". lineClamp is only defaulted, so a larger value from explicit
    // line breaks survives.
    return copy(
        width = width?.takeIf { it.isNotBlank() } ?: "100%",
        lineClamp = lineClamp ?: 1,
        overflow = "hidden"
    )
}

private fun mapTemplateCss(css: PosterTemplateCss?): PosterTemplateCss {
    // A missing css becomes the default style, so callers always get a non-null object.
    val source = css ?: createPosterCssStyle()
    return applySpacingShorthand(source)
}

private fun applySpacingShorthand(source: PosterTemplateCss): PosterTemplateCss {
    var mapped = source
    // CSS shorthand order: one value sets all sides; two set top/bottom and right/left; three set
    // top, right/left and bottom; four set each side. Longhands set in the template win, and the
    // shorthand field itself is left in place.
    splitSpacingValue(source.margin).takeIf { it.isNotEmpty() }?.let { values ->
        mapped = mapped.copy(
            marginTop = source.marginTop ?: values[0],
            marginRight = source.marginRight ?: values.getOrElse(1) { values[0] },
            marginBottom = source.marginBottom ?: values.getOrElse(2) { values[0] },
            marginLeft = source.marginLeft ?: values.getOrElse(3) { values.getOrElse(1) { values[0] } }
        )
    }

    // Example: padding "10rpx 20rpx" fills top 10rpx, right 20rpx, bottom 10rpx and left 20rpx
    // wherever those are still null.
    splitSpacingValue(source.padding).takeIf { it.isNotEmpty() }?.let { values ->
        mapped = mapped.copy(
            paddingTop = mapped.paddingTop ?: values[0],
            paddingRight = mapped.paddingRight ?: values.getOrElse(1) { values[0] },
            paddingBottom = mapped.paddingBottom ?: values.getOrElse(2) { values[0] },
            paddingLeft = mapped.paddingLeft ?: values.getOrElse(3) { values.getOrElse(1) { values[0] } }
        )
    }
    return mapped
}

private fun splitSpacingValue(value: String?): List<String> {
    val normalized = value.orEmpty().trim()
    // Splits on single spaces and drops empty pieces, so repeated spaces are fine; tabs are not
    // separators.
    return normalized.split(" ").mapNotNull { it.trim().takeIf(String::isNotEmpty) }
}

/** 海报设计器：表达式优先取 valueMap，配置图标显隐缺省时按配置名称推断。 */
private fun resolveExpressionValue(expression: String, valueMap: Map<String, String>): String {
    // A value-map entry wins. Unknown expressions other than configs[n].iconDisplay give an empty
    // string.
    return valueMap[expression] ?: resolveConfigIconDisplayFallback(expression, valueMap).ifEmpty { "" }
}

private fun resolveConfigIconDisplayFallback(expression: String, valueMap: Map<String, String>): String {
    // Example: "configs[2].iconDisplay" looks up configs[2].name; a non-blank name shows the icon,
    // a blank one hides it.
    val match = Regex("^configs\\[(\\d+)]\\.iconDisplay$").find(expression) ?: return ""
    val index = match.groupValues.getOrNull(1)?.toIntOrNull() ?: return ""
    return if (valueMap["configs[$index].name"].orEmpty().trim().isNotEmpty()) {
        "inline-block"
    } else {
        "none"
    }
}

private fun resolveTemplateText(template: String, valueMap: Map<String, String>): String {
    // Braces are resolved first, so values they insert are then scanned for __VAR__ pairs as well.
    if (template.isEmpty()) return ""
    return resolveBraceExpressions(template, valueMap)
        .resolveTaskpoolVariables(valueMap)
}

/** 海报设计器：处理 {{car.xxx}}、{{shop.xxx}}、{{imgList[i]}} 等表达式。 */
private fun resolveBraceExpressions(template: String, valueMap: Map<String, String>): String {
    val result = StringBuilder()
    var cursor = 0

    while (cursor < template.length) {
        val start = template.indexOf("{{", cursor)
        if (start < 0) {
            result.append(template.substring(cursor))
            break
        }

        result.append(template.substring(cursor, start))
        // An unclosed "{{" and everything after it is copied literally.
        val end = template.indexOf("}}", start + 2)
        if (end < 0) {
            result.append(template.substring(start))
            break
        }

        // Example: "Price {{ car.price }}" with car.price "12" gives "Price 12". Inner spaces are
        // trimmed, and unknown keys become empty.
        result.append(resolveExpressionValue(template.substring(start + 2, end).trim(), valueMap))
        cursor = end + 2
    }

    return result.toString()
}

/** 海报设计器：把模板里的 __VAR__ 变量替换成后台数据。 */
private fun String.resolveTaskpoolVariables(valueMap: Map<String, String>): String {
    val template = this
    val result = StringBuilder()
    var cursor = 0
    while (cursor < template.length) {
        val start = template.indexOf("__", cursor)
        if (start < 0) {
            result.append(template.substring(cursor))
            break
        }
        result.append(template.substring(cursor, start))
        // Each "__" is paired with the next one; e.g. in "a__b__c" the token "__b__" is looked up.
        val end = template.indexOf("__", start + 2)
        if (end < 0) {
            result.append(template.substring(start))
            break
        }
        val vueVar = template.substring(start, end + 2)
        // Unknown tokens come back unchanged, so the original text is kept.
        result.append(resolveTaskpoolVueVar(vueVar, valueMap))
        cursor = end + 2
    }
    return result.toString()
}

/** 海报设计器：__VAR__ 变量映射，数据由 valueMap 提供。 */
private fun resolveTaskpoolVueVar(vueVar: String, valueMap: Map<String, String>): String {
    return when (vueVar) {
        "__PRICE_ONLY_NUMBER__", "__PRICEORIGINAL__", "__PAYFREE__" ->
            resolveExpressionValue("car.price", valueMap).let { if (it == "-1" || it.isBlank()) "面议" else it }
        "__PRICEXX0__", "__PRICE0X__" -> resolveExpressionValue("car.price", valueMap)
        "__STAGES__" -> {
            val stages = resolveExpressionValue("car.stages", valueMap)
            // Only this exact stages value is shown as-is; any other value shows the first-payment
            // text.
            if (stages == "零首付购车") stages else resolveExpressionValue("car.firstPay", valueMap)
        }
        "__FIRSTPAY_NO_PREFIX__", "__FIRSTPAY__" -> resolveExpressionValue("car.firstPayVal", valueMap)
        "__SpecialUNIT__" -> {
            val price = resolveExpressionValue("car.price", valueMap)
            // The 万 unit is shown only when there is a real price.
            if (price == "-1" || price == "面议" || price.isBlank()) "" else "万"
        }
        "__SpecialUNIT_COLOR__", "__FIRSTPAYUNIT_COLOR__" -> "black"
        "__FIRSTPAYUNIT__" -> "万左右"
        "__BRAND__" -> resolveExpressionValue("car.pinpai", valueMap)
        "__CHEXING__" -> resolveExpressionValue("car.chexing", valueMap)
        "__licenceDate__" -> resolveExpressionValue("car.licenceDate", valueMap)
        "__carNum__" -> resolveExpressionValue("car.carNum", valueMap)
        "__annualInspection__" -> resolveExpressionValue("car.annualInspection", valueMap)
        "__gearbox__" -> resolveExpressionValue("car.gearbox", valueMap)
        "__huanbaobiaozhun__" -> resolveExpressionValue("car.huanbaobiaozhun", valueMap)
        "__zuoweishu__" -> resolveExpressionValue("car.zuoweishu", valueMap)
        "__biansuxiang__" -> resolveExpressionValue("car.biansuxiang", valueMap)
        "__fadongji__" -> resolveExpressionValue("car.fadongji", valueMap)
        "__mileage__" -> resolveExpressionValue("car.mileage", valueMap)
        "__changkuangao__" -> resolveExpressionValue("car.changkuangao", valueMap)
        "__VIN__" -> resolveExpressionValue("car.vin", valueMap)
        "__chundianxuhang__" -> resolveExpressionValue("car.batteryLife", valueMap)
        "__monthPay__" -> resolveExpressionValue("car.monthPay", valueMap)
        "__carIntro__" -> resolveExpressionValue("car.introduce", valueMap)
        "__location__" -> resolveExpressionValue("car.location", valueMap)
        "__compulsoryInsurance__" -> resolveExpressionValue("car.compulsoryInsurance", valueMap)
        "__zhidaojia__" -> resolveExpressionValue("car.zhidaojiaPrice", valueMap)
        "__newPrice__" -> resolveExpressionValue("car.newPrice", valueMap)
        "__newPriceForTag__" -> resolveExpressionValue("car.newPriceForTag", valueMap)
        "__freePrice__" -> resolveExpressionValue("car.freePrice", valueMap)
        "__SCANCODE__" -> resolveExpressionValue("qr.url", valueMap)
        "__storeName__" -> resolveExpressionValue("shop.storeName", valueMap)
        "__storePortrait__" -> resolveExpressionValue("shop.storePortrait", valueMap)
        "__storeContactName__" -> resolveExpressionValue("shop.uinfo.nickname", valueMap)
        "__storeContactPortrait__" -> resolveExpressionValue("shop.uinfo.portraitUrl", valueMap)
        "__storeContactPhone__" -> resolveExpressionValue("shop.uinfo.phone", valueMap)
        "__input__" -> resolveExpressionValue("customText", valueMap)
        "__BGIMAGE__" -> ""
        else -> mapTaskpoolVueVarToExpr(vueVar).takeIf { it.isNotEmpty() }?.let { resolveExpressionValue(it, valueMap) } ?: vueVar
    }
}

/**
 * Tokens not listed in resolveTaskpoolVueVar reach this only through its else branch, so the
 * image-list pattern is the part of this mapping it uses.
 */
private fun mapTaskpoolVueVarToExpr(vueVar: String): String {
    // Example: "__IMAGELIST3__" maps to "imgList[3]". \d+ never yields a negative, and an index
    // too large for Int gives null and falls through to the when.
    val imageIndex = Regex("^__IMAGELIST(\\d+)__$").find(vueVar)?.groupValues?.getOrNull(1)?.toIntOrNull()
    if (imageIndex != null && imageIndex >= 0) return "imgList[$imageIndex]"
    return when (vueVar) {
        "__FIRSTPAY_NO_PREFIX__" -> "car.firstPayVal"
        "__storePortrait__" -> "shop.storePortrait"
        "__biansuxiang__" -> "car.biansuxiang"
        "__annualInspection__" -> "car.annualInspection"
        "__mileage__" -> "car.mileage"
        "__carNum__" -> "car.carNum"
        "__changkuangao__" -> "car.changkuangao"
        "__monthPay__" -> "car.monthPay"
        "__zhidaojia__" -> "car.zhidaojiaPrice"
        "__BRAND__" -> "car.pinpai"
        "__PRICE_ONLY_NUMBER__" -> "car.price"
        "__CHEXING__" -> "car.chexing"
        "__carIntro__" -> "car.introduce"
        "__PRICEXX0__" -> "car.price"
        "__fadongji__" -> "car.fadongji"
        "__PRICEORIGINAL__" -> "car.price"
        "__storeName__" -> "shop.storeName"
        "__input__" -> "customText"
        "__PRICE0X__" -> "car.price"
        "__SCANCODE__" -> "qr.url"
        "__storeContactPortrait__" -> "shop.uinfo.portraitUrl"
        "__licenceDate__" -> "car.licenceDate"
        "__zuoweishu__" -> "car.zuoweishu"
        "__STAGES__" -> "car.stages"
        "__newPrice__" -> "car.newPrice"
        "__FIRSTPAY__" -> "car.firstPayVal"
        "__compulsoryInsurance__" -> "car.compulsoryInsurance"
        "__chundianxuhang__" -> "car.batteryLife"
        "__freePrice__" -> "car.freePrice"
        "__VIN__" -> "car.vin"
        "__storeContactName__" -> "shop.uinfo.nickname"
        "__newPriceForTag__" -> "car.newPriceForTag"
        "__gearbox__" -> "car.gearbox"
        "__location__" -> "car.location"
        "__huanbaobiaozhun__" -> "car.huanbaobiaozhun"
        "__storeContactPhone__" -> "shop.uinfo.phone"
        "__PAYFREE__" -> "car.price"
        else -> ""
    }
}

private fun resolveTaskpoolExpressionValue(expression: String, valueMap: Map<String, String>): String {
    // A plain lookup with no iconDisplay fallback; a missing key gives "".
    return valueMap[expression].orEmpty()
}

/** 海报设计器：配置区一行最多 3 个。 */
private fun buildTaskpoolConfigRow(startIndex: Int, totalCount: Int, valueMap: Map<String, String>): PosterCssNode {
    val children = mutableListOf<PosterCssNode>()
    // Example: startIndex 3 and totalCount 7 give cells 3, 4 and 5.
    val endIndex = minOf(startIndex + 3, totalCount)
    for (index in startIndex until endIndex) {
        children += buildTaskpoolConfigCell(index, valueMap)
    }
    // Row width 630rpx fits three 210rpx cells, and only rows after the first get a 4rpx top gap.
    return PosterCssNode(
        type = "view",
        css = createPosterCssStyle().copy(
            width = "630rpx",
            height = "25rpx",
            marginTop = if (startIndex > 0) "4rpx" else null,
            verticalAlign = "top"
        ),
        views = children
    )
}

private fun buildTaskpoolConfigCell(index: Int, valueMap: Map<String, String>): PosterCssNode {
    val configName = resolveTaskpoolExpressionValue("configs[$index].name", valueMap)
    // A blank value falls back to the same name-based rule as resolveConfigIconDisplayFallback.
    val iconDisplay = resolveTaskpoolExpressionValue("configs[$index].iconDisplay", valueMap)
        .ifBlank { if (configName.trim().isEmpty()) "none" else "inline-block" }
    // Each cell holds a 16rpx icon, a 6rpx gap and 188rpx of text, totalling 210rpx, with overflow
    // hidden.
    return PosterCssNode(
        type = "view",
        css = createPosterCssStyle().copy(
            width = "210rpx",
            height = "25rpx",
            display = "inline-block",
            verticalAlign = "top",
            overflow = "hidden"
        ),
        views = listOf(
            PosterCssNode(
                type = "image",
                src = TASKPOOL_CONFIG_TOGGLE_ICON,
                css = createPosterCssStyle().copy(
                    width = "16rpx",
                    height = "16rpx",
                    marginTop = "4rpx",
                    display = iconDisplay,
                    verticalAlign = "top"
                )
            ),
            PosterCssNode(
                type = "text",
                text = configName,
                css = createPosterCssStyle().copy(
                    width = "188rpx",
                    marginLeft = "6rpx",
                    display = "inline-block",
                    verticalAlign = "top",
                    color = "#000000",
                    fontSize = "17rpx",
                    lineClamp = 1
                )
            )
        )
    )
}

/** 任务池：判断原始或解析后的图片地址是否为开关图标。 */
private fun String.isToggleIconSource(resolvedSource: String): Boolean {
    // Case-insensitive, so a path ending in "/Toggle.PNG" matches; a query string after the file
    // name or "toggle.png.bak" does not.
    val normalized = trim().lowercase(Locale.ROOT)
    val resolved = resolvedSource.trim().lowercase(Locale.ROOT)
    val filename = "toggle.png"
    return normalized.endsWith("/$filename") || normalized == filename ||
        resolved.endsWith("/$filename") || resolved == filename
}

private fun String.isQrImageSource(): Boolean {
    val raw = trim()
    if (raw.isEmpty()) return false
    // After trimming, only the exact token "__SCANCODE__" or "{{qr.url}}" with any spacing counts
    // as a QR source.
    if (raw == "__SCANCODE__") return true
    return raw.replace(Regex("\\s"), "") == "{{qr.url}}"
}

private fun JSONObject.toPosterTemplateDocument(): PosterTemplateDocument {
    // A missing root css becomes a default style, and missing views become an empty list.
    return PosterTemplateDocument(
        css = optAny("css").asPosterTemplateCss(),
        views = optAny("views").asPosterTemplateNodeList()
    )
}

private fun Any?.asPosterTemplateNodeList(): List<PosterTemplateNode> {
    return when (this) {
        null, JSONObject.NULL -> emptyList()
        is JSONArray -> List(length()) { index -> opt(index).asPosterTemplateNode() }
        is List<*> -> map { it.asPosterTemplateNode() }
        is Array<*> -> map { it.asPosterTemplateNode() }
        is String -> runCatching { JSONArray(this).asPosterTemplateNodeList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asPosterTemplateNode(): PosterTemplateNode {
    return when (this) {
        is PosterTemplateNode -> this
        is JSONObject -> PosterTemplateNode(
            type = optAny("type").asNullableString(),
            src = optAny("src").asNullableString(),
            text = optAny("text").asNullableString(),
            css = optAny("css").asPosterTemplateCssOrNull(),
            views = optAny("views")?.asPosterTemplateNodeList()
        )

        is Map<*, *> -> {
            // Unchecked cast; entries are read by string key only.
            val map = this as Map<String, Any?>
            PosterTemplateNode(
                type = map["type"].asNullableString(),
                src = map["src"].asNullableString(),
                text = map["text"].asNullableString(),
                css = map["css"]?.asPosterTemplateCss(),
                views = map["views"]?.asPosterTemplateNodeList()
            )
        }

        else -> PosterTemplateNode()
    }
}

/**
 * A null or unusable value becomes a default style.
 */
private fun Any?.asPosterTemplateCss(): PosterTemplateCss = asPosterTemplateCssOrNull() ?: PosterTemplateCss()

private fun Any?.asPosterTemplateCssOrNull(): PosterTemplateCss? {
    return when (this) {
        null, JSONObject.NULL -> null
        is PosterTemplateCss -> this
        is JSONObject -> PosterTemplateCss(
            width = optAny("width").asNullableString(),
            height = optAny("height").asNullableString(),
            left = optAny("left").asNullableString(),
            top = optAny("top").asNullableString(),
            right = optAny("right").asNullableString(),
            bottom = optAny("bottom").asNullableString(),
            margin = optAny("margin").asNullableString(),
            marginTop = optAny("marginTop").asNullableString(),
            marginRight = optAny("marginRight").asNullableString(),
            marginBottom = optAny("marginBottom").asNullableString(),
            marginLeft = optAny("marginLeft").asNullableString(),
            padding = optAny("padding").asNullableString(),
            paddingTop = optAny("paddingTop").asNullableString(),
            paddingRight = optAny("paddingRight").asNullableString(),
            paddingBottom = optAny("paddingBottom").asNullableString(),
            paddingLeft = optAny("paddingLeft").asNullableString(),
            border = optAny("border").asNullableString(),
            borderBottom = optAny("borderBottom").asNullableString(),
            borderLeft = optAny("borderLeft").asNullableString(),
            borderRadius = optAny("borderRadius").asNullableString(),
            position = optAny("position").asNullableString(),
            display = optAny("display").asNullableString(),
            cssFloat = optAny("float").asNullableString(),
            verticalAlign = optAny("verticalAlign").asNullableString(),
            background = optAny("background").asNullableString(),
            backgroundColor = optAny("backgroundColor").asNullableString(),
            color = optAny("color").asNullableString(),
            fontSize = optAny("fontSize").asNullableString(),
            fontWeight = optAny("fontWeight").asNullableString(),
            lineClamp = optAny("lineClamp").asNullableInt(),
            lineHeight = optAny("lineHeight").asNullableString(),
            textAlign = optAny("textAlign").asNullableString(),
            textDecoration = optAny("textDecoration").asNullableString(),
            objectFit = optAny("objectFit").asNullableString(),
            objectPosition = optAny("objectPosition").asNullableString(),
            overflow = optAny("overflow").asNullableString(),
            boxSizing = optAny("boxSizing").asNullableString(),
            zIndex = optAny("zIndex").asNullableFloat(),
            opacity = optAny("opacity").asNullableFloat()
        )

        is Map<*, *> -> {
            val map = this as Map<String, Any?>
            PosterTemplateCss(
                width = map["width"].asNullableString(),
                height = map["height"].asNullableString(),
                left = map["left"].asNullableString(),
                top = map["top"].asNullableString(),
                right = map["right"].asNullableString(),
                bottom = map["bottom"].asNullableString(),
                margin = map["margin"].asNullableString(),
                marginTop = map["marginTop"].asNullableString(),
                marginRight = map["marginRight"].asNullableString(),
                marginBottom = map["marginBottom"].asNullableString(),
                marginLeft = map["marginLeft"].asNullableString(),
                padding = map["padding"].asNullableString(),
                paddingTop = map["paddingTop"].asNullableString(),
                paddingRight = map["paddingRight"].asNullableString(),
                paddingBottom = map["paddingBottom"].asNullableString(),
                paddingLeft = map["paddingLeft"].asNullableString(),
                border = map["border"].asNullableString(),
                borderBottom = map["borderBottom"].asNullableString(),
                borderLeft = map["borderLeft"].asNullableString(),
                borderRadius = map["borderRadius"].asNullableString(),
                position = map["position"].asNullableString(),
                display = map["display"].asNullableString(),
                cssFloat = map["float"].asNullableString(),
                verticalAlign = map["verticalAlign"].asNullableString(),
                background = map["background"].asNullableString(),
                backgroundColor = map["backgroundColor"].asNullableString(),
                color = map["color"].asNullableString(),
                fontSize = map["fontSize"].asNullableString(),
                fontWeight = map["fontWeight"].asNullableString(),
                lineClamp = map["lineClamp"].asNullableInt(),
                lineHeight = map["lineHeight"].asNullableString(),
                textAlign = map["textAlign"].asNullableString(),
                textDecoration = map["textDecoration"].asNullableString(),
                objectFit = map["objectFit"].asNullableString(),
                objectPosition = map["objectPosition"].asNullableString(),
                overflow = map["overflow"].asNullableString(),
                boxSizing = map["boxSizing"].asNullableString(),
                zIndex = map["zIndex"].asNullableFloat(),
                opacity = map["opacity"].asNullableFloat()
            )
        }

        else -> PosterTemplateCss()
    }
}

private fun JSONObject.optAny(key: String): Any? {
    // Both a missing key and an explicit JSON null return null.
    return if (has(key) && !isNull(key)) opt(key) else null
}

private fun Any?.asNullableString(): String? {
    return when (this) {
        null, JSONObject.NULL -> null
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> null
    }
}

private fun Any?.asNullableInt(): Int? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Number -> toInt()
        is String -> toIntOrNull()
        else -> null
    }
}

private fun Any?.asNullableFloat(): Float? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Number -> toFloat()
        is String -> toFloatOrNull()
        else -> null
    }
}

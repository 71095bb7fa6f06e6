/*
 * Lays out a poster described by a tree of CSS-like nodes measured in design units, then draws it
 * with Compose at a requested size. buildRootLayouts passes the node tree to buildLayoutChildren,
 * which recursively resolves each node's width, height and position against its parent's content
 * box. It handles stacked blocks, wrapping inline rows and nodes placed by left/top/right/bottom.
 * SharePosterTemplateRenderComponent caches the resulting PosterTemplateLayoutNode tree per
 * cssData and draws it recursively, multiplying every coordinate by one factor taken from the root
 * width, so layout stays in design units and only drawing is scaled. Small parsers turn the style
 * strings for lengths, borders and colours into numbers, falling back to zero, transparent or
 * fixed defaults on anything unreadable.
 */
package cn.valrorio.shop.pages.shop.share.render

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun SharePosterTemplateRenderComponent(
    cssData: PosterCssData = createPosterCssData(),
    renderWidthPx: Float = 220f,
    renderHeightPx: Float = 440f,
    modifier: Modifier = Modifier
) {
    // The design width defaults to 750 when unset; a 220-wide render of a 750-wide design gives a
    // factor of about 0.293, so a node at x 375 is drawn at about 110.
    val rootWidth = resolveRootWidth(cssData)
    val layoutScaleX = if (rootWidth <= 0f) 1f else renderWidthPx / rootWidth
    // The vertical factor reuses the horizontal one, so proportions are kept and renderHeightPx
    // only sizes and clips the box; content taller than it is cut off.
    val layoutScaleY = layoutScaleX

    // Layout depends only on cssData, not on the render size, so resizing reuses the cached tree
    // and only the scale factors change.
    val layouts = remember(cssData) {
        buildRootLayouts(cssData)
    }

    // renderWidthPx and renderHeightPx are applied as dp values; clipToBounds cuts off nodes
    // positioned past the poster edges.
    Box(
        modifier = modifier
            .width(renderWidthPx.dp)
            .height(renderHeightPx.dp)
            .background(resolveNodeColor(cssData.css))
            .clipToBounds(),
        contentAlignment = Alignment.TopStart
    ) {
        // Each top-level node is offset from the box's top-start corner, so the layout coordinates
        // act as absolute positions inside the poster.
        layouts.forEach { layoutNode ->
            SharePosterTemplateRenderNodeComponent(
                layoutNode = layoutNode,
                scaleXValue = layoutScaleX,
                scaleYValue = layoutScaleY
            )
        }
    }
}

@Composable
private fun SharePosterTemplateRenderNodeComponent(
    layoutNode: PosterTemplateLayoutNode,
    scaleXValue: Float,
    scaleYValue: Float
) {
    // Text sizes, border widths and corner radii use the smaller of the two factors; since both
    // are equal here, every value is scaled by the same amount.
    val scaleTextValue = min(scaleXValue, scaleYValue)
    val shape = RoundedCornerShape(nodeBorderRadius(layoutNode, scaleTextValue).dp)
    val borderWidth = nodeBorderWidth(layoutNode, scaleTextValue)
    val borderColor = parseCssColor(parseBorderColor(layoutNode.style.border), Color.Transparent)
    // Any positive radius turns clipping on, so a rounded container also trims its image or
    // children to the rounded shape.
    val clip = nodeClip(layoutNode, nodeBorderRadius(layoutNode, scaleTextValue))

    // Layout x/y are relative to the parent node's box, which is why offset from the parent's
    // top-start corner places the node. Alpha comes before background, so opacity also fades the
    // border and everything drawn inside.
    var nodeModifier: Modifier = Modifier
        .offset(x = scaleX(layoutNode.x, scaleXValue).dp, y = scaleY(layoutNode.y, scaleYValue).dp)
        .width(scaleX(layoutNode.width, scaleXValue).dp)
        .height(scaleY(layoutNode.height, scaleYValue).dp)
        .zIndex(nodeZIndex(layoutNode).toFloat())
        .alpha(nodeOpacity(layoutNode))
        .background(resolveNodeColor(layoutNode.style), shape)

    if (borderWidth > 0f) {
        nodeModifier = nodeModifier.border(borderWidth.dp, borderColor, shape)
    }
    if (clip) {
        nodeModifier = nodeModifier.clip(shape).clipToBounds()
    }

    Box(modifier = nodeModifier, contentAlignment = Alignment.TopStart) {
        // Only node types other than image and text draw their laid-out children; an image or text
        // node shows just its own content.
        when (layoutNode.node.type) {
            "image" -> RenderTemplateImage(layoutNode)
            "text" -> RenderTemplateText(layoutNode, scaleXValue, scaleYValue, scaleTextValue)
            else -> layoutNode.children.forEach { childNode ->
                SharePosterTemplateRenderNodeComponent(childNode, scaleXValue, scaleYValue)
            }
        }
        // These edge borders are drawn after the content, so they sit on top of it rather than
        // being covered.
        RenderNodeLeftBorder(layoutNode, scaleTextValue)
        RenderNodeBottomBorder(layoutNode, scaleTextValue)
    }
}

@Composable
private fun RenderTemplateImage(layoutNode: PosterTemplateLayoutNode) {
    val source = layoutNode.node.src.trim()
    // The query string is stripped before the suffix check, so a source like
    // ".../static/icon/alpha.png?v=2" is still skipped; in that case only the node's background
    // shows.
    if (source.isEmpty() || source.isPosterAlphaPlaceholder()) return
    // The same empty drawable is used while loading, on failure and for a null model, so a broken
    // image leaves a blank area instead of throwing.
    AsyncImage(
        model = source,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        placeholder = painterResource(R.drawable.empty),
        error = painterResource(R.drawable.empty),
        fallback = painterResource(R.drawable.empty),
        contentScale = nodeImageFit(layoutNode)
    )
}

private fun String.isPosterAlphaPlaceholder(): Boolean {
    return substringBefore('?').endsWith("/static/icon/alpha.png", ignoreCase = true)
}

@Composable
private fun RenderTemplateText(
    layoutNode: PosterTemplateLayoutNode,
    scaleXValue: Float,
    scaleYValue: Float,
    scaleTextValue: Float
) {
    val density = LocalDensity.current
    // Sizes are computed in dp and turned into sp through the current density, which cancels the
    // system font scale, so text keeps its proportion to the poster's boxes.
    val fontSize = with(density) { nodeFontSize(layoutNode, scaleTextValue).dp.toSp() }
    val lineHeightSp = with(density) { nodeLineHeight(layoutNode, scaleYValue, scaleTextValue).dp.toSp() }
    val align = nodeTextVerticalAlign(layoutNode)

    // The node's vertical-align picks where the text block sits inside the node box.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = align
    ) {
        Text(
            text = layoutNode.node.text,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(unbounded = true)
                .padding(
                    start = nodePaddingLeft(layoutNode, scaleXValue).dp,
                    top = nodePaddingTop(layoutNode, scaleYValue).dp,
                    end = nodePaddingRight(layoutNode, scaleXValue).dp,
                    bottom = nodePaddingBottom(layoutNode, scaleYValue).dp
                ),
            color = nodeTextColor(layoutNode),
            fontSize = fontSize,
            fontWeight = nodeFontWeight(layoutNode),
            fontFamily = ShareTemplateFontFamily,
            textDecoration = nodeTextDecoration(layoutNode),
            textAlign = nodeTextAlign(layoutNode),
            lineHeight = lineHeightSp,
            overflow = nodeTextOverflow(layoutNode),
            maxLines = nodeMaxLines(layoutNode),
            style = TextStyle(
                platformStyle = PlatformTextStyle(includeFontPadding = false),
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.None
                )
            )
        )
    }
}

/**
 * Draws a full-height solid strip on the left edge, using the width and colour from border-left.
 */
@Composable
private fun BoxScope.RenderNodeLeftBorder(layoutNode: PosterTemplateLayoutNode, scaleTextValue: Float) {
    val width = nodeBorderLeftWidth(layoutNode, scaleTextValue)
    if (width <= 0f) return
    Box(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .width(width.dp)
            .fillMaxHeight()
            .background(parseCssColor(parseBorderLeftColor(layoutNode.style), Color.Transparent))
    )
}

@Composable
private fun BoxScope.RenderNodeBottomBorder(layoutNode: PosterTemplateLayoutNode, scaleTextValue: Float) {
    val width = nodeBorderBottomWidth(layoutNode, scaleTextValue)
    if (width <= 0f) return
    val color = parseCssColor(parseBorderBottomColor(layoutNode.style), Color.Transparent)
    if (isBorderBottomDashed(layoutNode.style)) {
        // A dashed bottom border is drawn as a line: with a stroke of 2 px the pattern is 6 px
        // dash then 4 px gap.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val strokeWidth = width.dp.toPx()
            // The line's centre is raised by half the stroke so the whole stroke stays inside the
            // node's bottom edge.
            val y = size.height - strokeWidth / 2f
            drawLine(
                color = color,
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = strokeWidth,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(strokeWidth * 3f, strokeWidth * 2f))
            )
        }
    } else {
        // A solid bottom border is a filled strip hugging the bottom edge, as tall as the border
        // width.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(width.dp)
                .background(color)
        )
    }
}

/**
 * NaN and infinite values fall back to 0, as does null.
 */
private fun parseNumeric(value: Float?): Float {
    return value?.takeIf { it.isFinite() } ?: 0f
}

private fun parseNumeric(value: Int?): Float {
    return value?.toFloat() ?: 0f
}

/**
 * Percentages are taken from parentValue, for example "50%" of 750 gives 375; "rpx", "px" and bare
 * numbers are all read as the same design units, so "24rpx", "24px" and "24" each give 24.
 */
private fun parseLength(value: String?, parentValue: Float): Float {
    val text = value?.trim() ?: ""
    if (text.isEmpty()) return 0f
    if (text.endsWith("%")) {
        val percent = text.dropLast(1).toFloatOrNull()
        if (percent == null || !percent.isFinite()) return 0f
        return parentValue * percent / 100f
    }
    // "rpx" must be removed before "px": the other order would leave "24r", which does not parse
    // and would yield 0.
    val number = text
        .replace("rpx", "")
        .replace("px", "")
        .trim()
        .toFloatOrNull()
    // Unparsable values such as "auto" give 0, which callers treat as "not set".
    return if (number == null || !number.isFinite()) 0f else number
}

/**
 * Takes the first token of the border shorthand as the width, e.g. "2px solid #eee" gives 2; a
 * percentage resolves against 0, so it gives 0.
 */
private fun parseBorderWidth(style: PosterTemplateCss): Float {
    val parts = style.border.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (parts.isEmpty()) return 0f
    return parseLength(parts[0], 0f)
}

private fun parseBorderColor(border: String?): String {
    val text = border.orEmpty().trim()
    // rgba() is checked before splitting on whitespace because a value like "rgba(0, 0, 0, 0.1)"
    // contains spaces and would otherwise be cut into fragments.
    val rgbaStart = text.lowercase().indexOf("rgba(")
    if (rgbaStart >= 0) return text.substring(rgbaStart)
    val parts = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
    // An rgba() colour is taken whole; otherwise the last token is taken as the colour, so a style
    // such as "1px solid #ccc" yields "#ccc"; with no border the colour is fully transparent.
    return if (parts.isEmpty()) "#00000000" else parts.last()
}

/**
 * Same first-token rule as parseBorderWidth, applied to the border-bottom shorthand.
 */
private fun parseBorderBottomWidth(style: PosterTemplateCss): Float {
    val parts = style.borderBottom.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (parts.isEmpty()) return 0f
    return parseLength(parts[0], 0f)
}

private fun parseBorderBottomColor(style: PosterTemplateCss): String {
    return parseBorderColor(style.borderBottom)
}

/**
 * Same first-token rule as parseBorderWidth, applied to the border-left shorthand.
 */
private fun parseBorderLeftWidth(style: PosterTemplateCss): Float {
    val parts = style.borderLeft.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (parts.isEmpty()) return 0f
    return parseLength(parts[0], 0f)
}

private fun parseBorderLeftColor(style: PosterTemplateCss): String {
    return parseBorderColor(style.borderLeft)
}

/**
 * Any occurrence of "dashed" in the border-bottom shorthand, in any case, switches to the dashed
 * drawing in RenderNodeBottomBorder.
 */
private fun isBorderBottomDashed(style: PosterTemplateCss): Boolean {
    return style.borderBottom.orEmpty().lowercase().contains("dashed")
}

/**
 * background-color wins whenever it is non-blank; the background shorthand is used only when it
 * starts with "#" or "rgba(", and any other value gives transparent.
 */
private fun resolveNodeColor(style: PosterTemplateCss): Color {
    val colorValue = style.backgroundColor.orEmpty().trim()
    if (colorValue.isNotEmpty()) return parseCssColor(colorValue, Color.Transparent)
    val background = style.background.orEmpty().trim()
    return if (background.startsWith("#") || background.lowercase().startsWith("rgba(")) {
        parseCssColor(background, Color.Transparent)
    } else {
        Color.Transparent
    }
}

private fun resolveRootWidth(cssData: PosterCssData): Float {
    // A missing, zero or unparsable width falls back to 750; a percentage is taken from 750
    // itself.
    return parseLength(cssData.css.width, 750f).takeIf { it > 0f } ?: 750f
}

private fun resolveRootHeight(cssData: PosterCssData): Float {
    // A missing, zero or unparsable height falls back to 1500.
    return parseLength(cssData.css.height, 1500f).takeIf { it > 0f } ?: 1500f
}

// Rough width estimate of a single-line text node from character classes and font size.
private fun estimateInlineTextWidth(
    node: PosterCssNode,
    style: PosterTemplateCss,
    parentWidth: Float,
    parentHeight: Float
): Float {
    // Empty text gives width 0, which leaves the node with no width of its own.
    val text = node.text
    if (text.isEmpty()) return 0f

    // Percentage font sizes resolve against the parent height; with no font size the default is
    // 24.
    val fontSize = parseLength(style.fontSize, parentHeight).takeIf { it > 0f } ?: 24f
    var width = 0f
    // Worked example at font size 24: "A1 " followed by one ideograph gives 13.44 + 14.88 + 8.4 +
    // 24 = 60.72, then 2 is added, plus padding and both borders.
    for (ch in text) {
        width += when {
            ch == ' ' -> fontSize * 0.35f
            isCjkUnicode(ch.code) -> fontSize
            ch in '0'..'9' -> fontSize * 0.62f
            else -> fontSize * 0.56f
        }
    }

    width += parseLength(style.paddingLeft, parentWidth)
    width += parseLength(style.paddingRight, parentWidth)
    width += parseBorderWidth(style) * 2f
    width += 2f
    // The estimate never exceeds the parent width, so long text is limited to one parent width and
    // relies on the Text's overflow handling.
    return if (width <= 0f) 0f else min(parentWidth, width)
}

private fun resolveNodeWidth(style: PosterTemplateCss, parentWidth: Float): Float {
    // Returns 0 for a missing, non-positive or unparsable width; buildLayoutChildren then chooses
    // a width by node type.
    return parseLength(style.width, parentWidth).takeIf { it > 0f } ?: 0f
}

/**
 * Without an explicit height, the height is estimated as padding plus line height times line-clamp
 * (at least 1). Example: padding 10 and 10, line-height 36, clamp 2 gives 92; with only font-size
 * 24 and no clamp it is 28.8.
 */
private fun resolveNodeHeight(style: PosterTemplateCss, parentHeight: Float): Float {
    val height = parseLength(style.height, parentHeight)
    if (height > 0f) return height

    val paddingTop = parseLength(style.paddingTop, parentHeight)
    val paddingBottom = parseLength(style.paddingBottom, parentHeight)
    val lineHeight = parseLength(style.lineHeight, parentHeight)
    val clamp = max(1f, parseNumeric(style.lineClamp))
    if (lineHeight > 0f) return paddingTop + paddingBottom + lineHeight * clamp

    val fontSize = parseLength(style.fontSize, parentHeight)
    if (fontSize > 0f) return paddingTop + paddingBottom + fontSize * 1.2f * clamp

    // 0 tells buildLayoutChildren that the height is still unknown.
    return 0f
}

private fun resolveNodeX(style: PosterTemplateCss, parentWidth: Float): Float {
    val left = parseLength(style.left, parentWidth)
    // When left is set, its value is kept even if zero or negative, so a negative left moves the
    // node past the parent's padding.
    return if (left > 0f || style.left != null) left else 0f
}

private fun resolveNodeY(style: PosterTemplateCss, parentHeight: Float): Float {
    val top = parseLength(style.top, parentHeight)
    return if (top > 0f || style.top != null) top else 0f
}

/**
 * Decision order: explicit display wins, then float left/right, then images narrower than the
 * content box, then text with no display. Example: an image 200 wide in a 750 box is inline, while
 * one 750 wide or with no width is a block; a view with no display is a block.
 */
private fun isInlineBlock(node: PosterCssNode, style: PosterTemplateCss, parentWidth: Float): Boolean {
    val display = style.display.orEmpty().trim().lowercase()
    if (display == "inline-block" || display == "inline") return true
    if (display == "block") return false
    val float = style.cssFloat.orEmpty().trim().lowercase()
    if (float == "left" || float == "right") return true
    if (display.isEmpty() && node.type == "image") {
        val width = parseLength(style.width, parentWidth)
        if (width <= 0f || width >= parentWidth) return false
        return true
    }
    return display.isEmpty() && node.type == "text"
}

private fun hasAbsolutePosition(style: PosterTemplateCss): Boolean {
    val position = style.position.orEmpty().trim()
    // Any of left/top/right/bottom marks a node as positioned even without a position property,
    // taking it out of the flow.
    return position == "fixed" || position == "absolute" || style.left != null || style.top != null || style.right != null || style.bottom != null
}

private fun createLayoutNode(
    node: PosterCssNode,
    style: PosterTemplateCss,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    children: List<PosterTemplateLayoutNode>
): PosterTemplateLayoutNode {
    return PosterTemplateLayoutNode(
        node = node,
        style = style,
        x = x,
        y = y,
        width = width,
        height = height,
        children = children
    )
}

private fun resolveAutoContainerHeight(
    layoutNodes: List<PosterTemplateLayoutNode>,
    style: PosterTemplateCss,
    parentHeight: Float
): Float {
    // Starting from paddingTop makes an empty container as tall as its vertical padding. Child y
    // values already include paddingTop, so children at bottoms 50 and 80 with paddingBottom 10
    // give 90.
    var bottom = parseLength(style.paddingTop, parentHeight)
    val paddingBottom = parseLength(style.paddingBottom, parentHeight)
    layoutNodes.forEach { child ->
        if (hasAbsolutePosition(child.style)) return@forEach
        bottom = max(bottom, child.y + child.height)
    }
    val total = bottom + paddingBottom
    return if (total > 0f) total else 0f
}

private fun resolveAutoContainerWidth(
    layoutNodes: List<PosterTemplateLayoutNode>,
    style: PosterTemplateCss,
    parentWidth: Float
): Float {
    // Mirrors resolveAutoContainerHeight horizontally: the rightmost flow child's edge plus right
    // padding, starting at left padding.
    var right = parseLength(style.paddingLeft, parentWidth)
    val paddingRight = parseLength(style.paddingRight, parentWidth)
    layoutNodes.forEach { child ->
        if (hasAbsolutePosition(child.style)) return@forEach
        right = max(right, child.x + child.width)
    }
    val total = right + paddingRight
    return if (total > 0f) total else 0f
}

private fun buildLayoutChildren(
    children: List<PosterCssNode>,
    parentStyle: PosterTemplateCss,
    parentWidth: Float,
    parentHeight: Float
): List<PosterTemplateLayoutNode> {
    // Child coordinates are relative to the parent box: x and y include the parent's padding, and
    // flowY counts down from the top of the content area.
    val layoutNodes = mutableListOf<PosterTemplateLayoutNode>()
    val paddingLeft = parseLength(parentStyle.paddingLeft, parentWidth)
    val paddingRight = parseLength(parentStyle.paddingRight, parentWidth)
    val paddingTop = parseLength(parentStyle.paddingTop, parentHeight)
    val paddingBottom = parseLength(parentStyle.paddingBottom, parentHeight)
    // Negative leftovers are clamped to 0, so padding larger than the parent gives an empty
    // content box rather than a negative one.
    val innerWidth = max(0f, parentWidth - paddingLeft - paddingRight)
    val innerHeight = max(0f, parentHeight - paddingTop - paddingBottom)
    val textAlign = parentStyle.textAlign.orEmpty().trim().lowercase()
    // inlineRowStart is the index in layoutNodes of the first node in the open inline row, or -1
    // when no row is open; finalizeInlineRow resets it.
    var inlineRowStart = -1
    var inlineRowWidth = 0f
    var inlineRowHeight = 0f
    var flowY = 0f
    var inlineX = 0f

    // Applies horizontal text-align and per-node vertical-align to the pending inline row.
    fun finalizeInlineRow() {
        if (inlineRowStart < 0) return
        val alignedShift = when (textAlign) {
            "center" -> (innerWidth - inlineRowWidth) / 2f
            "right", "end" -> innerWidth - inlineRowWidth
            else -> 0f
        }
        // Only a positive shift is applied, so a row wider than the content box stays left-aligned
        // instead of moving left.
        if (alignedShift > 0f) {
            for (i in inlineRowStart until layoutNodes.size) {
                val node = layoutNodes[i]
                // Positioned nodes added while the row was open fall inside the index range but
                // are skipped, so alignment never moves them.
                if (hasAbsolutePosition(node.style)) continue
                layoutNodes[i] = node.copy(x = node.x + alignedShift)
            }
        }

        // Each child's height already excludes its margins, so blockHeight is the height itself.
        // Example: height 40 centred in an 80-high row lands 20 below the row top.
        for (i in inlineRowStart until layoutNodes.size) {
            val child = layoutNodes[i]
            if (hasAbsolutePosition(child.style)) continue
            val marginTop = parseLength(child.style.marginTop, innerHeight)
            val marginBottom = parseLength(child.style.marginBottom, innerHeight)
            val blockHeight = child.height
            val newY = when (child.style.verticalAlign.orEmpty().trim().lowercase()) {
                "center", "middle" -> paddingTop + flowY + (inlineRowHeight - blockHeight) / 2f
                "bottom" -> paddingTop + flowY + inlineRowHeight - marginBottom - blockHeight
                "top" -> paddingTop + flowY + marginTop
                else -> child.y
            }
            layoutNodes[i] = child.copy(y = newY)
        }
        // inlineRowHeight is left as it is because the caller still adds it to flowY before
        // resetting it.
        inlineRowStart = -1
        inlineRowWidth = 0f
    }

    children.forEach { childNode ->
        val childStyle = childNode.css
        // display:none nodes get no layout entry and take no space.
        if (childStyle.display.orEmpty().trim().lowercase() == "none") return@forEach

        // Percentage margins on both axes resolve against the content box of their own axis.
        val marginLeft = parseLength(childStyle.marginLeft, innerWidth)
        val marginRight = parseLength(childStyle.marginRight, innerWidth)
        val marginTop = parseLength(childStyle.marginTop, innerHeight)
        val marginBottom = parseLength(childStyle.marginBottom, innerHeight)

        // Width comes from the first rule that yields a positive value: explicit width, the
        // estimate for inline text, measured children for inline or positioned views, and
        // otherwise the full content width.
        var width = resolveNodeWidth(childStyle, innerWidth)
        if (width <= 0f && childNode.type == "text" && isInlineBlock(childNode, childStyle, innerWidth)) {
            width = estimateInlineTextWidth(childNode, childStyle, innerWidth, innerHeight)
        }
        if (width <= 0f && childNode.type == "view" && (isInlineBlock(childNode, childStyle, innerWidth) || hasAbsolutePosition(childStyle))) {
            val measuredHeight = if (innerHeight > 0f) innerHeight else if (parentHeight > 0f) parentHeight else 1500f
            // Measuring lays the children out once just to read their extent; they are laid out
            // again at the end with the final size, so these results are discarded.
            val measuredChildren = buildLayoutChildren(childNode.views, childStyle, innerWidth, measuredHeight)
            val measuredWidth = resolveAutoContainerWidth(measuredChildren, childStyle, innerWidth)
            if (measuredWidth > 0f) width = measuredWidth
        }
        // Inline text keeps its estimated width and is not stretched; only empty inline text can
        // end up with width 0.
        if (width <= 0f && (!isInlineBlock(childNode, childStyle, innerWidth) || childNode.type != "text")) {
            width = innerWidth
        }

        var height = resolveNodeHeight(childStyle, innerHeight)
        // An image with no height becomes square, as tall as its resolved width.
        if (height <= 0f && childNode.type == "image") {
            height = width
        }
        if (height <= 0f && childNode.type == "view") {
            val measuredHeight = if (innerHeight > 0f) innerHeight else if (parentHeight > 0f) parentHeight else 1500f
            val measuredChildren = buildLayoutChildren(childNode.views, childStyle, width, measuredHeight)
            val measuredContentHeight = resolveAutoContainerHeight(measuredChildren, childStyle, measuredHeight)
            if (measuredContentHeight > 0f) height = measuredContentHeight
        }
        // An empty view used as a divider gets the border-bottom width as its height, at least 1,
        // so the line stays visible.
        if (height <= 0f && childNode.type == "view" && childNode.views.isEmpty() && !childStyle.borderBottom.isNullOrBlank()) {
            height = parseBorderBottomWidth(childStyle).coerceAtLeast(1f)
        }
        // Anything still unsized gets 40 so it keeps a visible footprint.
        if (height <= 0f) height = 40f

        var x: Float
        var y: Float
        if (hasAbsolutePosition(childStyle)) {
            x = paddingLeft + resolveNodeX(childStyle, innerWidth) + marginLeft
            y = paddingTop + resolveNodeY(childStyle, innerHeight) + marginTop
            val right = parseLength(childStyle.right, innerWidth)
            val bottom = parseLength(childStyle.bottom, innerHeight)
            // right and bottom take precedence over left and top. Example: content width 700,
            // padding 25, right 20, width 100 gives x = 25 + 700 - 20 - 100 = 605.
            val positionedX = if (childStyle.right != null) paddingLeft + innerWidth - right - width - marginRight else x
            val positionedY = if (childStyle.bottom != null) paddingTop + innerHeight - bottom - height - marginBottom else y
            x = positionedX
            y = positionedY
        } else if (isInlineBlock(childNode, childStyle, innerWidth)) {
            // A row wraps only if it already holds something and the next box would overflow: at
            // inlineX 600 a 150-wide box in a 700 box wraps, while a too-wide first box stays on
            // its row.
            if (inlineX > 0f && inlineX + marginLeft + width + marginRight > innerWidth) {
                finalizeInlineRow()
                flowY += inlineRowHeight
                inlineRowHeight = 0f
                inlineX = 0f
            }
            if (inlineRowStart < 0) inlineRowStart = layoutNodes.size
            x = paddingLeft + inlineX + marginLeft
            // This y is provisional; finalizeInlineRow may move it according to the node's
            // vertical-align.
            y = paddingTop + flowY + marginTop
            inlineX += marginLeft + width + marginRight
            inlineRowWidth = inlineX
            // The row height is the tallest margin box in the row, which the next row or block is
            // pushed down by.
            inlineRowHeight = max(inlineRowHeight, marginTop + height + marginBottom)
        } else {
            // A block first closes any open inline row so it starts below that row.
            if (inlineX > 0f) {
                finalizeInlineRow()
                flowY += inlineRowHeight
                inlineRowHeight = 0f
                inlineX = 0f
            }
            x = paddingLeft + marginLeft
            y = paddingTop + flowY + marginTop
            flowY += marginTop + height + marginBottom
        }

        layoutNodes += createLayoutNode(
            node = childNode,
            style = childStyle,
            x = x,
            y = y,
            width = width,
            height = height,
            children = buildLayoutChildren(childNode.views, childStyle, width, height)
        )
    }

    // Closes the last inline row; its height is not added to flowY because nothing follows it.
    finalizeInlineRow()
    return layoutNodes
}

private fun buildRootLayouts(cssData: PosterCssData): List<PosterTemplateLayoutNode> {
    val rootWidth = resolveRootWidth(cssData)
    val rootHeight = resolveRootHeight(cssData)
    return buildLayoutChildren(cssData.views, cssData.css, rootWidth, rootHeight)
}

/**
 * These public wrappers expose the private helpers unchanged, so callers elsewhere get the same
 * fallbacks as this renderer.
 */
fun buildPosterRootLayouts(cssData: PosterCssData): List<PosterTemplateLayoutNode> {
    return buildRootLayouts(cssData)
}

fun resolvePosterRootWidth(cssData: PosterCssData): Float {
    return resolveRootWidth(cssData)
}

fun resolvePosterRootHeight(cssData: PosterCssData): Float {
    return resolveRootHeight(cssData)
}

fun parsePosterLength(value: String?, parentValue: Float): Float {
    return parseLength(value, parentValue)
}

fun parsePosterBorderWidth(style: PosterTemplateCss): Float {
    return parseBorderWidth(style)
}

fun parsePosterBorderBottomWidth(style: PosterTemplateCss): Float {
    return parseBorderBottomWidth(style)
}

fun parsePosterBorderLeftWidth(style: PosterTemplateCss): Float {
    return parseBorderLeftWidth(style)
}

private fun nodeBorderWidth(layoutNode: PosterTemplateLayoutNode, scaleTextValue: Float): Float {
    return parseBorderWidth(layoutNode.style) * scaleTextValue
}

private fun nodeBorderBottomWidth(layoutNode: PosterTemplateLayoutNode, scaleTextValue: Float): Float {
    return parseBorderBottomWidth(layoutNode.style) * scaleTextValue
}

private fun nodeBorderLeftWidth(layoutNode: PosterTemplateLayoutNode, scaleTextValue: Float): Float {
    return parseBorderLeftWidth(layoutNode.style) * scaleTextValue
}

private fun nodeTextColor(layoutNode: PosterTemplateLayoutNode): Color {
    val color = layoutNode.style.color.orEmpty().trim()
    return if (color.isNotEmpty()) parseCssColor(color, Color.Black) else Color.Black
}

private fun nodeFontSize(layoutNode: PosterTemplateLayoutNode, scaleTextValue: Float): Float {
    // A percentage font size is taken from the node's own height; the default of 24 matches the
    // one used in estimateInlineTextWidth.
    return (parseLength(layoutNode.style.fontSize, layoutNode.height).takeIf { it > 0f } ?: 24f) * scaleTextValue
}

private fun nodeLineHeight(layoutNode: PosterTemplateLayoutNode, scaleYValue: Float, scaleTextValue: Float): Float {
    val lineHeight = parseLength(layoutNode.style.lineHeight, layoutNode.height)
    // The fallback of 1.2 times the font size matches the one used in resolveNodeHeight. The
    // fallback is computed from the already scaled font size, so it is not multiplied again.
    return if (lineHeight > 0f) lineHeight * scaleYValue else nodeFontSize(layoutNode, scaleTextValue) * 1.2f
}

private fun nodeMaxLines(layoutNode: PosterTemplateLayoutNode): Int {
    val clamp = parseNumeric(layoutNode.style.lineClamp)
    // Without line-clamp, text is limited to a single line; fractional clamps are rounded, so 2.5
    // becomes 3.
    return if (clamp > 0f) clamp.roundToInt() else 1
}

private fun nodeTextOverflow(layoutNode: PosterTemplateLayoutNode): TextOverflow {
    return when {
        // A line-clamp or overflow:hidden gives an ellipsis on cut-off text; otherwise extra text
        // is clipped.
        layoutNode.style.lineClamp != null || layoutNode.style.overflow.orEmpty().trim().lowercase() == "hidden" -> TextOverflow.Ellipsis
        else -> TextOverflow.Clip
    }
}

private fun nodeTextAlign(layoutNode: PosterTemplateLayoutNode): TextAlign {
    return when (layoutNode.style.textAlign.orEmpty().trim().lowercase()) {
        "center" -> TextAlign.Center
        "right", "end" -> TextAlign.End
        else -> TextAlign.Start
    }
}

private fun nodeFontWeight(layoutNode: PosterTemplateLayoutNode): FontWeight {
    return when (layoutNode.style.fontWeight.orEmpty().trim().lowercase()) {
        "bold", "800", "900", "700" -> FontWeight.Bold
        "500", "600", "medium" -> FontWeight.Medium
        else -> FontWeight.Normal
    }
}

private fun nodeImageFit(layoutNode: PosterTemplateLayoutNode): ContentScale {
    return when (layoutNode.style.objectFit.orEmpty().trim().lowercase()) {
        "contain" -> ContentScale.Fit
        "fill" -> ContentScale.FillBounds
        else -> ContentScale.Crop
    }
}

private fun nodeOpacity(layoutNode: PosterTemplateLayoutNode): Float {
    // A missing opacity means fully opaque; "opacity: 0" hides the node.
    val opacity = layoutNode.style.opacity ?: return 1f
    return parseNumeric(opacity).coerceIn(0f, 1f)
}

private fun nodeZIndex(layoutNode: PosterTemplateLayoutNode): Int {
    return parseNumeric(layoutNode.style.zIndex).roundToInt()
}

private fun nodeBorderRadius(layoutNode: PosterTemplateLayoutNode, scaleTextValue: Float): Float {
    // A percentage radius is taken from the node width, so "50%" on a 100-wide node gives 50
    // before scaling.
    return parseLength(layoutNode.style.borderRadius, layoutNode.width) * scaleTextValue
}

private fun nodeClip(layoutNode: PosterTemplateLayoutNode, borderRadius: Float): Boolean {
    // Clipping depends on the overflow value "hidden" or on a positive radius.
    return layoutNode.style.overflow.orEmpty().trim() == "hidden" || borderRadius > 0f
}

private fun nodePaddingLeft(layoutNode: PosterTemplateLayoutNode, scaleXValue: Float): Float {
    // Percentage padding is taken from the node's own width for left and right and from its height
    // for top and bottom, then scaled.
    return parseLength(layoutNode.style.paddingLeft, layoutNode.width) * scaleXValue
}

private fun nodePaddingRight(layoutNode: PosterTemplateLayoutNode, scaleXValue: Float): Float {
    return parseLength(layoutNode.style.paddingRight, layoutNode.width) * scaleXValue
}

private fun nodePaddingTop(layoutNode: PosterTemplateLayoutNode, scaleYValue: Float): Float {
    return parseLength(layoutNode.style.paddingTop, layoutNode.height) * scaleYValue
}

private fun nodePaddingBottom(layoutNode: PosterTemplateLayoutNode, scaleYValue: Float): Float {
    return parseLength(layoutNode.style.paddingBottom, layoutNode.height) * scaleYValue
}

private fun nodeTextVerticalAlign(layoutNode: PosterTemplateLayoutNode): Alignment {
    return when (layoutNode.style.verticalAlign.orEmpty().trim().lowercase()) {
        "center", "middle" -> Alignment.CenterStart
        "bottom" -> Alignment.BottomStart
        else -> Alignment.TopStart
    }
}

private fun nodeTextDecoration(layoutNode: PosterTemplateLayoutNode): TextDecoration? {
    return when (layoutNode.style.textDecoration.orEmpty().trim().lowercase()) {
        "underline" -> TextDecoration.Underline
        "line-through" -> TextDecoration.LineThrough
        else -> null
    }
}

private fun parseCssColor(value: String, fallback: Color): Color {
    val text = value.trim()
    if (text.isEmpty()) return fallback

    val lower = text.lowercase()
    when (lower) {
        "transparent" -> return Color.Transparent
        "red" -> return Color.Red
        "black" -> return Color.Black
        "white" -> return Color.White
    }

    if (lower.startsWith("rgba(") && lower.endsWith(")")) {
        // Needs at least four comma-separated parts; channels are rounded and clamped to 0..255
        // and alpha to 0..1, so "rgba(255, 0, 0, 0.5)" gives red at alpha 128.
        val parts = lower.substring(5, lower.length - 1).split(",").map { it.trim() }
        if (parts.size >= 4) {
            val red = parts[0].toFloatOrNull() ?: return fallback
            val green = parts[1].toFloatOrNull() ?: return fallback
            val blue = parts[2].toFloatOrNull() ?: return fallback
            val alpha = (parts[3].toFloatOrNull() ?: return fallback).coerceIn(0f, 1f)
            return Color(
                red = red.roundToInt().coerceIn(0, 255),
                green = green.roundToInt().coerceIn(0, 255),
                blue = blue.roundToInt().coerceIn(0, 255),
                alpha = (alpha * 255f).roundToInt()
            )
        }
    }

    val hex = text.removePrefix("#")
    // The whole value is checked as hexadecimal before the length switch, so "#ggg" falls back
    // even though it has three characters.
    val hexValue = hex.toLongOrNull(16) ?: return fallback
    return when (hex.length) {
        3 -> {
            // Three digits are expanded by multiplying each by 17: "#f80" gives 255, 136, 0 and
            // full opacity.
            val red = hex[0].digitToIntOrNull(16) ?: return fallback
            val green = hex[1].digitToIntOrNull(16) ?: return fallback
            val blue = hex[2].digitToIntOrNull(16) ?: return fallback
            Color(
                red * 17,
                green * 17,
                blue * 17,
                255
            )
        }

        // Six digits get a full-opacity alpha byte added above them.
        6 -> Color(hexValue or 0xFF000000L)
        // Compose reads a Long as ARGB, while CSS writes eight digits with alpha last, so the
        // alpha byte is moved to the top.
        8 -> Color(((hexValue and 0xFFL) shl 24) or (hexValue ushr 8))
        else -> fallback
    }
}

private fun isCjkUnicode(code: Int): Boolean {
    // A code point in any of these ranges is counted as one full font size wide by
    // estimateInlineTextWidth; characters outside the Basic Multilingual Plane arrive as surrogate
    // halves and never match.
    return code in 0x4E00..0x9FFF
            || code in 0x3400..0x4DBF
            || code in 0xF900..0xFAFF
}

private fun scaleX(pixelValue: Float, scaleX: Float): Float {
    // Converts a design-unit value to the render scale, e.g. 375 × 0.293 ≈ 110.
    return pixelValue * scaleX
}

private fun scaleY(pixelValue: Float, scaleY: Float): Float {
    return pixelValue * scaleY
}

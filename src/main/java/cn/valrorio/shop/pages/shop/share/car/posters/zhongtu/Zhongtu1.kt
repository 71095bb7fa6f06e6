/*
 * Builds one fixed poster preset, a 750 by 2426 layout stored as nested maps, and a small page
 * that shows its name and size. Each private helper returns one node of the tree, and posterNode
 * and posterCss give every node and style block insertion-ordered keys. ZHONGTU_1 puts the tree
 * under the "poster" value together with metadata. Text and image sources hold placeholders in the
 * {{...}} form as literal strings, and nothing in this file fills them in.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.zhongtu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize

private const val ZHONGTU_1_CATEGORY: String = "poster"

private const val ZHONGTU_1_KEY: String = "zhongtu_1"

private const val ZHONGTU_1_NAME: String = "中图"

/**
 * The design size appears three times: as 750 and 2426 in these arguments, in PosterTemplateSize,
 * and as 750rpx and 2426rpx in the root css. Resizing the poster means changing all three
 * together.
 */
internal val ZHONGTU_1 = PosterPresetTemplate(
	ZHONGTU_1_NAME,
	0,
	750,
	2426,
	PosterPresetTemplateData(
		size = PosterTemplateSize(width = 750, height = 2426),
		values = mapOf(
			"key" to ZHONGTU_1_KEY,
			"category" to ZHONGTU_1_CATEGORY,
			"id" to 0,
			"name" to ZHONGTU_1_NAME,
			"img" to "",
			"fuzzyIndex" to 0,
			"fuzzyQr" to "",
			"config" to false,
			"shoufu" to true,
			"poster" to posterDocument(
				css = posterCss(
					"width" to "750rpx",
					"height" to "2426rpx",
					"background" to "#FFFFFF"
				),
				views = listOf(
					zhongtu1Title(),
					zhongtu1LicenceDate(),
					zhongtu1Divider(),
					zhongtu1Summary(),
					zhongtu1PriceBlock(),
					zhongtu1MainImage(),
					zhongtu1ImageRow(1, 2),
					zhongtu1ImageRow(3, 4),
					zhongtu1ImageRow(5, 6),
					zhongtu1ImageRow(7, 8),
					zhongtu1SingleImage(9),
					zhongtu1ShopBlock(),
					zhongtu1QrBlock(),
					zhongtu1QrTip()
				)
			)
		)
	),
	true,
	false,
	true,
	false
)

/**
 * 中图 海报模板页面，显示模板名称与设计尺寸。
 */
@Composable
fun ShopShareCarPostersZhongtuZhongtu1Page(
	params: Map<String, Any> = emptyMap(),
	onBack: () -> Unit = {},
	onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
	Box(
		modifier = Modifier
			.fillMaxSize()
			.background(colorResource(R.color.color_FFFFFF)),
		contentAlignment = Alignment.Center
	) {
		Column(
			verticalArrangement = Arrangement.Center,
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			Text(
				text = "中图",
				color = colorResource(R.color.color_000000),
				fontSize = displayService.getFontSize(16f).sp
			)
			// Reads the size from ZHONGTU_1, so the text follows any change made to the preset.
			Text(
				text = "${ZHONGTU_1.designWidth} x ${ZHONGTU_1.designHeight}",
				color = colorResource(R.color.color_A9A9A9),
				fontSize = displayService.getFontSize(12f).sp
			)
		}
	}
}

/**
 * The width of 700rpx plus the 30rpx left margin leaves 20rpx on the right of the 750rpx page. A
 * lineClamp of 1 keeps a long brand and model name on one line.
 */
private fun zhongtu1Title(): Map<String, Any?> = posterNode(
	type = "text",
	text = "{{car.pinpai}} {{car.chexing}}",
	css = posterCss(
		"fontSize" to "32rpx",
		"color" to "#000000",
		"fontWeight" to "bold",
		"marginTop" to "30rpx",
		"marginLeft" to "30rpx",
		"lineClamp" to 1,
		"width" to "700rpx"
	)
)

private fun zhongtu1LicenceDate(): Map<String, Any?> = posterNode(
	type = "text",
	text = "{{car.licenceDate}}",
	css = posterCss(
		"width" to "100%",
		"fontSize" to "24rpx",
		"color" to "#606060",
		"marginTop" to "30rpx",
		"marginLeft" to "30rpx"
	)
)

/**
 * A hairline 1rpx tall and 350rpx wide that separates the licence date from the summary line.
 */
private fun zhongtu1Divider(): Map<String, Any?> = posterNode(
	type = "view",
	css = posterCss(
		"width" to "350rpx",
		"height" to "1rpx",
		"background" to "#C4C4C4",
		"marginLeft" to "30rpx",
		"marginTop" to "10rpx"
	)
)

private fun zhongtu1Summary(): Map<String, Any?> = posterNode(
	type = "text",
	text = "{{car.gearbox}} / {{car.mileage}}",
	css = posterCss(
		"width" to "100%",
		"fontSize" to "24rpx",
		"color" to "#606060",
		"marginTop" to "10rpx",
		"marginLeft" to "30rpx"
	)
)

/**
 * Fixed at 100rpx from the top and 50rpx from the right, so the price sits beside the text rows
 * instead of below them. The 2rpx bottom padding separates the red underline drawn by borderBottom
 * from the text.
 */
private fun zhongtu1PriceBlock(): Map<String, Any?> = posterNode(
	type = "view",
	css = posterCss(
		"position" to "fixed",
		"top" to "100rpx",
		"right" to "50rpx",
		"paddingBottom" to "2rpx",
		"borderBottom" to "2rpx solid #df3a3a"
	),
	views = listOf(
		posterNode(
			type = "text",
			text = "{{car.posterPriceShort}}",
			css = posterCss(
				"fontSize" to "45rpx",
				"color" to "#df3a3a",
				"fontWeight" to "bold"
			)
		)
	)
)

/**
 * With a 30rpx margin on each side: 30 + 690 + 30 = 750. The height of 518rpx is about 690 × 3/4,
 * which is 517.5, giving a 4:3 frame.
 */
private fun zhongtu1MainImage(): Map<String, Any?> = posterNode(
	type = "image",
	src = "{{imgList[0]}}",
	css = posterCss(
		"width" to "690rpx",
		"height" to "518rpx",
		"objectFit" to "cover",
		"objectPosition" to "50% 50%",
		"marginLeft" to "30rpx",
		"marginTop" to "30rpx"
	)
)

/**
 * Two tiles per row: 30 + 340 + 10 + 340 = 720, which leaves 30rpx on the right to match the main
 * image.
 */
private fun zhongtu1ImageRow(leftIndex: Int, rightIndex: Int): Map<String, Any?> = posterNode(
	type = "view",
	css = posterCss(
		"marginLeft" to "30rpx",
		"marginTop" to "10rpx",
		"display" to "inline-block"
	),
	views = listOf(
		zhongtu1PairImage(leftIndex),
		zhongtu1PairImage(rightIndex, marginLeft = "10rpx")
	)
)

/**
 * Builds the css map inline because the marginLeft key is only added when a margin is passed. The
 * left tile has no marginLeft entry at all, not a null one. The height of 255rpx is 340 × 3/4, the
 * same 4:3 ratio as the main image.
 */
private fun zhongtu1PairImage(index: Int, marginLeft: String? = null): Map<String, Any?> {
	val css = linkedMapOf<String, Any?>(
		"display" to "inline-block",
		"width" to "340rpx",
		"height" to "255rpx",
		"objectFit" to "cover",
		"objectPosition" to "50% 50%"
	)
	if (marginLeft != null) css["marginLeft"] = marginLeft
	return posterNode("image", src = "{{imgList[$index]}}", css = css)
}

/**
 * Wraps image 9 alone, at the same 340 by 255 tile size, so it lines up under the left column of
 * the rows above.
 */
private fun zhongtu1SingleImage(index: Int): Map<String, Any?> = posterNode(
	type = "view",
	css = posterCss(
		"marginLeft" to "30rpx",
		"marginTop" to "10rpx"
	),
	views = listOf(
		posterNode(
			"image",
			src = "{{imgList[$index]}}",
			css = posterCss(
				"width" to "340rpx",
				"height" to "255rpx",
				"objectFit" to "cover",
				"objectPosition" to "50% 50%"
			)
		)
	)
)

/**
 * Avatar and name column sit side by side: a 90rpx image made round by a borderRadius of 50%, then
 * a 350rpx column 20rpx to its right holding the nickname and phone, each kept to one line.
 */
private fun zhongtu1ShopBlock(): Map<String, Any?> = posterNode(
	type = "view",
	css = posterCss(
		"marginTop" to "100rpx",
		"marginLeft" to "30rpx",
		"display" to "inline-block",
		"width" to "100%",
		"verticalAlign" to "top"
	),
	views = listOf(
		posterNode(
			type = "image",
			src = "{{shop.uinfo.portraitUrl}}",
			css = posterCss(
				"verticalAlign" to "top",
				"display" to "inline-block",
				"width" to "90rpx",
				"height" to "90rpx",
				"borderRadius" to "50%",
				"objectFit" to "cover",
				"objectPosition" to "50% 50%"
			)
		),
		posterNode(
			type = "view",
			css = posterCss(
				"display" to "inline-block",
				"width" to "350rpx",
				"marginLeft" to "20rpx",
				"verticalAlign" to "top"
			),
			views = listOf(
				posterNode(
					type = "view",
					views = listOf(
						posterNode(
							type = "text",
							text = "{{shop.uinfo.nickname}}",
							css = posterCss(
								"display" to "inline-block",
								"width" to "100%",
								"color" to "#000000",
								"fontSize" to "34rpx",
								"fontWeight" to "bold",
								"verticalAlign" to "top",
								"lineClamp" to 1
							)
						),
						posterNode(
							type = "text",
							text = "{{shop.uinfo.phone}}",
							css = posterCss(
								"display" to "inline-block",
								"width" to "100%",
								"color" to "#000000",
								"fontSize" to "26rpx",
								"verticalAlign" to "top",
								"lineClamp" to 1
							)
						)
					)
				)
			)
		)
	)
)

/**
 * Gives no type, so posterNode writes no "type" key for this node. The 160rpx QR image spans 560
 * to 720 across and 2170 to 2330 down.
 */
private fun zhongtu1QrBlock(): Map<String, Any?> = posterNode(
	css = posterCss(
		"width" to "750rpx",
		"position" to "fixed",
		"top" to "2170rpx",
		"left" to "560rpx"
	),
	views = listOf(
		posterNode(
			type = "image",
			src = "{{qr.url}}",
			css = posterCss(
				"width" to "160rpx",
				"height" to "160rpx"
			)
		)
	)
)

/**
 * Placed at a top of 2340rpx, just under the QR image, which ends at 2330. It is right-aligned
 * 25rpx from the edge.
 */
private fun zhongtu1QrTip(): Map<String, Any?> = posterNode(
	type = "text",
	text = "长按二维码 查看车辆详情",
	css = posterCss(
		"color" to "#000000",
		"fontSize" to "20rpx",
		"textAlign" to "right",
		"width" to "750rpx",
		"position" to "fixed",
		"top" to "2340rpx",
		"right" to "25rpx"
	)
)

private fun posterDocument(
	css: Map<String, Any?>,
	views: List<Map<String, Any?>>
): Map<String, Any?> = mapOf(
	"css" to css,
	"views" to views
)

/**
 * Adds a key only for a non-null argument or a non-empty css map or views list, so a node holds
 * only what was set. For example, posterNode("image", src = s) gives {type, src}. Keys always come
 * in the order type, src, text, css, views.
 */
private fun posterNode(
	type: String? = null,
	src: String? = null,
	text: String? = null,
	css: Map<String, Any?> = emptyMap(),
	views: List<Map<String, Any?>> = emptyList()
): Map<String, Any?> {
	return linkedMapOf<String, Any?>().apply {
		if (type != null) put("type", type)
		if (src != null) put("src", src)
		if (text != null) put("text", text)
		if (css.isNotEmpty()) put("css", css)
		if (views.isNotEmpty()) put("views", views)
	}
}

/**
 * Keeps the pairs in the order given. If a key is repeated, the later value replaces the earlier
 * one, and the key keeps its first position.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*values)

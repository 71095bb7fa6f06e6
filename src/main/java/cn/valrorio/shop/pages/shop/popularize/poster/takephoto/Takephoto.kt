package cn.valrorio.shop.pages.shop.popularize.poster.takephoto

import androidx.compose.runtime.Composable
import cn.valrorio.shop.pages.shop.share.modify.takephoto.PosterTakephotoCamera
import cn.valrorio.shop.services.asLong

private const val EDITPHOTO_ROUTE = "pages/shop/popularize/poster/editphoto/editphoto"

/**
 * The home poster strip's take-photo entry: the same camera with the store's code as the share
 * page's. The photo goes on to the poster edit-photo page with the code's place (dp) and the front
 * camera's mirror, where the code is drawn on, the poster uploaded and its preview opened.
 */
@Composable
fun ShopPopularizePosterTakephotoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val storeId = params["storeId"].asLong()
    PosterTakephotoCamera(storeId, onBack) { photoPath, _, _, codeX, codeY, isFront ->
        onNavigate(
            EDITPHOTO_ROUTE,
            mapOf("img" to photoPath, "x" to codeX, "y" to codeY, "mirror" to isFront, "storeId" to storeId),
        )
    }
}

package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai13Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai14Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai15Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai16Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai17Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai18Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai2Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai3Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai4Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai5Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai6Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai7Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai8Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai9Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ShopShareCarPostersZhongtuZhongtu1Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ShopShareCarPostersZhongtuZhongtu2Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ShopShareCarPostersZhongtuZhongtu3Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ShopShareCarPostersZhongtuZhongtu4Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ShopShareCarPostersZhongtuZhongtu5Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ShopShareCarPostersZhongtuZhongtu6Page
import cn.valrorio.shop.pages.shop.share.car.videos.video.ShopShareCarVideosVideoVideo1Page
import cn.valrorio.shop.pages.shop.share.car.videos.video.ShopShareCarVideosVideoVideo2Page
import cn.valrorio.shop.pages.shop.share.car.videos.video.ShopShareCarVideosVideoVideo3Page
import cn.valrorio.shop.pages.shop.share.car.videos.video.ShopShareCarVideosVideoVideoCustomPage
import cn.valrorio.shop.pages.shop.share.modify.audio.ShopShareModifyAudioPage
import cn.valrorio.shop.pages.shop.share.modify.config.ShopShareModifyConfigPage
import cn.valrorio.shop.pages.shop.share.shop.components.cars.ShopShareShopComponentsCarsPage
import cn.valrorio.shop.pages.shop.share.shop.components.js.ShopShareShopComponentsJsCachePage

/**
 * Each route name maps to exactly one page composable here. A name with no case here is reported
 * back to the caller as unmatched rather than rendered.
 */
class ConvertedRouteRegistry {

  /** Shows the page whose route name matches [key]; returns whether one matched. */
  @Composable
  private fun renderChunk7(key: String, entry: RouteEntry, actions: RouteActions): Boolean {
    // Matching is exact string equality on the whole route name, so the order of cases has no
    // effect. For example, "zhanpai_1" does not match the "zhanpai_13" case, and a trailing slash
    // or different case matches nothing.
    when (key) {
      "pages/shop/share/car/posters/zhanpai/zhanpai_2" -> {
        // The entry's params are handed to the page unchanged. Any parsing or defaulting of
        // missing values is the page's own job.
        val params = entry.params
        // Every page here takes the same three arguments in the same order: the params, a callback
        // with no arguments, and a callback taking a path plus the next params. A page added to
        // this table must accept that same shape.
        ShopShareCarPostersZhanpaiZhanpai2Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1120Lambda1119(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1122Lambda1121(actions, path, nextParams) } },
        )
        // Returning true right after composing tells the caller this route was handled. The caller
        // should then render nothing else for this key.
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_3" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai3Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1124Lambda1123(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1126Lambda1125(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_4" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai4Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1128Lambda1127(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1130Lambda1129(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_5" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai5Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1132Lambda1131(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1134Lambda1133(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_6" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai6Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1136Lambda1135(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1138Lambda1137(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_7" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai7Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1140Lambda1139(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1142Lambda1141(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_8" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai8Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1144Lambda1143(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1146Lambda1145(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_9" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai9Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1148Lambda1147(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1150Lambda1149(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_13" -> {
        val params = entry.params
        // The cases for 13 to 18 sit after 9 in this table. That placement does not matter,
        // because no two keys can both equal the same string.
        ShopShareCarPostersZhanpaiZhanpai13Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1096Lambda1095(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1098Lambda1097(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_14" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai14Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1100Lambda1099(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1102Lambda1101(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_15" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai15Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1104Lambda1103(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1106Lambda1105(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_16" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai16Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1108Lambda1107(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1110Lambda1109(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_17" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai17Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1112Lambda1111(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1114Lambda1113(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_18" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai18Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1116Lambda1115(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1118Lambda1117(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/modify/config/config" -> {
        val params = entry.params
        ShopShareModifyConfigPage(
          params,
          remember(actions) { { -> renderChunk7Lambda1196Lambda1195(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1198Lambda1197(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/videos/video/video_custom" -> {
        val params = entry.params
        ShopShareCarVideosVideoVideoCustomPage(
          params,
          remember(actions) { { -> renderChunk7Lambda1188Lambda1187(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1190Lambda1189(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/modify/audio/audio" -> {
        val params = entry.params
        ShopShareModifyAudioPage(
          params,
          remember(actions) { { -> renderChunk7Lambda1192Lambda1191(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1194Lambda1193(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/shop/components/js/cache" -> {
        val params = entry.params
        ShopShareShopComponentsJsCachePage(
          params,
          remember(actions) { { -> renderChunk7Lambda1204Lambda1203(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1206Lambda1205(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/shop/components/cars/cars" -> {
        val params = entry.params
        ShopShareShopComponentsCarsPage(
          params,
          remember(actions) { { -> renderChunk7Lambda1200Lambda1199(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1202Lambda1201(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/videos/video/video_1" -> {
        val params = entry.params
        ShopShareCarVideosVideoVideo1Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1176Lambda1175(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1178Lambda1177(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/videos/video/video_2" -> {
        val params = entry.params
        ShopShareCarVideosVideoVideo2Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1180Lambda1179(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1182Lambda1181(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/videos/video/video_3" -> {
        val params = entry.params
        ShopShareCarVideosVideoVideo3Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1184Lambda1183(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1186Lambda1185(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhongtu/zhongtu_1" -> {
        val params = entry.params
        ShopShareCarPostersZhongtuZhongtu1Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1152Lambda1151(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1154Lambda1153(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhongtu/zhongtu_2" -> {
        val params = entry.params
        ShopShareCarPostersZhongtuZhongtu2Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1156Lambda1155(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1158Lambda1157(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhongtu/zhongtu_3" -> {
        val params = entry.params
        ShopShareCarPostersZhongtuZhongtu3Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1160Lambda1159(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1162Lambda1161(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhongtu/zhongtu_4" -> {
        val params = entry.params
        ShopShareCarPostersZhongtuZhongtu4Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1164Lambda1163(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1166Lambda1165(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhongtu/zhongtu_5" -> {
        val params = entry.params
        ShopShareCarPostersZhongtuZhongtu5Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1168Lambda1167(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1170Lambda1169(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhongtu/zhongtu_6" -> {
        val params = entry.params
        ShopShareCarPostersZhongtuZhongtu6Page(
          params,
          remember(actions) { { -> renderChunk7Lambda1172Lambda1171(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7Lambda1174Lambda1173(actions, path, nextParams) } },
        )
        // This is the last matching case. Anything that reaches past it falls to the else branch,
        // which returns false without composing anything. Because of that, an empty or unknown key
        // leaves the screen empty for this chunk.
        return true
      }
      else -> return false
    }
  }
}

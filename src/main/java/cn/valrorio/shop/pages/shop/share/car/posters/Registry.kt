/*
 * Gathers imported PosterPresetTemplate constants into two read-only top-level lists: one of
 * poster presets and one of pricetag presets. Each list keeps exactly the order written here, with
 * groups in sequence and numbers ascending inside each group. Both lists are built once, when the
 * file's top-level values are first initialized, and nothing here changes them afterwards. A
 * template is reachable through these lists only if it is imported and listed below.
 */
package cn.valrorio.shop.pages.shop.share.car.posters

import cn.valrorio.shop.pages.shop.share.car.posters.changtu.CHANGTU_1
import cn.valrorio.shop.pages.shop.share.car.posters.changtu.CHANGTU_2
import cn.valrorio.shop.pages.shop.share.car.posters.changtu.CHANGTU_3
import cn.valrorio.shop.pages.shop.share.car.posters.changtu.CHANGTU_4
import cn.valrorio.shop.pages.shop.share.car.posters.changtu.CHANGTU_5
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.DUANTU_1
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.DUANTU_2
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.DUANTU_3
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.DUANTU_4
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.DUANTU_5
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.DUANTU_6
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.DUANTU_7
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.DUANTU_8
import cn.valrorio.shop.pages.shop.share.car.posters.jiantu.JIANTU_1
import cn.valrorio.shop.pages.shop.share.car.posters.jiantu.JIANTU_2
import cn.valrorio.shop.pages.shop.share.car.posters.jiantu.JIANTU_3
import cn.valrorio.shop.pages.shop.share.car.posters.jiantu.JIANTU_4
import cn.valrorio.shop.pages.shop.share.car.posters.jiantu.JIANTU_5
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.YISHOU_1
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.YISHOU_2
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.YISHOU_3
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.YISHOU_4
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.YISHOU_5
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.YISHOU_6
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.YISHOU_7
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_1
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_2
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_3
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_4
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_5
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_6
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_7
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_8
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_9
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_10
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_11
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_12
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_13
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_14
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_15
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_16
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_17
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ZHANPAI_18
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ZHONGTU_1
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ZHONGTU_2
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ZHONGTU_3
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ZHONGTU_4
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ZHONGTU_5
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ZHONGTU_6
import cn.valrorio.shop.services.PosterPresetTemplate

/**
 * listOf keeps its arguments in order and does not remove duplicates. This list holds 31 entries:
 * JIANTU_1–5, DUANTU_1–8, ZHONGTU_1–6, CHANGTU_1–5, then YISHOU_1–7. DUANTU_1 is therefore at
 * index 5, and YISHOU_1 is at index 24. Any caller that picks templates by position depends on
 * this order. Inserting an entry in the middle shifts the index of every entry after it.
 */
val posterPresetTemplates: List<PosterPresetTemplate> = listOf(
  JIANTU_1, JIANTU_2, JIANTU_3, JIANTU_4, JIANTU_5,
  DUANTU_1, DUANTU_2, DUANTU_3, DUANTU_4, DUANTU_5, DUANTU_6, DUANTU_7, DUANTU_8,
  ZHONGTU_1, ZHONGTU_2, ZHONGTU_3, ZHONGTU_4, ZHONGTU_5, ZHONGTU_6,
  CHANGTU_1, CHANGTU_2, CHANGTU_3, CHANGTU_4, CHANGTU_5,
  YISHOU_1, YISHOU_2, YISHOU_3, YISHOU_4, YISHOU_5, YISHOU_6, YISHOU_7,
)

/**
 * Holds the 18 ZHANPAI templates in ascending order, from index 0 (ZHANPAI_1) to index 17
 * (ZHANPAI_18). It shares no entries with posterPresetTemplates, so a new pricetag template must
 * be imported and appended here.
 */
val pricetagPresetTemplates: List<PosterPresetTemplate> = listOf(
  ZHANPAI_1, ZHANPAI_2, ZHANPAI_3, ZHANPAI_4, ZHANPAI_5,
  ZHANPAI_6, ZHANPAI_7, ZHANPAI_8, ZHANPAI_9, ZHANPAI_10,
  ZHANPAI_11, ZHANPAI_12, ZHANPAI_13, ZHANPAI_14, ZHANPAI_15,
  ZHANPAI_16, ZHANPAI_17, ZHANPAI_18,
)

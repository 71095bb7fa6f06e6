package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

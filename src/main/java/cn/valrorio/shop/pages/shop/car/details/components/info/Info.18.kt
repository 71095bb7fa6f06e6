package cn.valrorio.shop.pages.shop.car.details.components.info

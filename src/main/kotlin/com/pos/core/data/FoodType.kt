package com.pos.core.data

/** Diet mark of a menu item, stored by name in menu_item.food_type. */
enum class FoodType { VEG, NON_VEG, EGG }

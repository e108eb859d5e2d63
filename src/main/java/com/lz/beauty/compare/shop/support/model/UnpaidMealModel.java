package com.lz.beauty.compare.shop.support.model;

/** A meal ordered in a shop and not paid yet, kept in order_car. */
public class UnpaidMealModel {
    private String meal_id;
    private String shop_id;

    public void setMeal_id(String meal_id) {
        this.meal_id = meal_id;
    }

    public void setShop_id(String shop_id) {
        this.shop_id = shop_id;
    }
}

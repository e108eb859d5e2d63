/*
 * Plain bean of the signed-in account that PrefController stores through Gson. Gson serialises the
 * fields by name, so these field names are the keys of the stored JSON that WeChatEntryTest reads.
 * Fields with only a setter are still stored, because Gson reads fields rather than getters.
 */
package com.lz.beauty.compare.shop.support.model;

import java.util.List;

/** The signed-in account; the fields that the login answer also has are named like its JSON keys. */
public class LoginUserModel {
    private String openid;
    private String unionid;
    private String access_token;
    private String refresh_token;
    private String expires_in;
    private String customer_id;
    /**
     * By Gson's default a null String field is left out of the stored JSON, so an unset vip or
     * unionid has no key at all rather than a null one.
     */
    private String avatar;
    private String gender;
    private String nickname;
    private String age;
    private String vip;
    private String type;
    /**
     * Being primitive, this is false when never set and is always written to the stored JSON.
     */
    private boolean has_cell_phone_number;
    /**
     * Null unless set, and then absent from the stored JSON. Once set, each element is written
     * with its meal_id and shop_id.
     */
    private List<UnpaidMeal> unpaid_meals;

    /**
     * Its fields are public and carry the same names as UnpaidMealModel's, so either serialises to
     * the same keys.
     */
    public static class UnpaidMeal {
        public String meal_id;
        public String shop_id;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public void setExpires_in(String expires_in) {
        this.expires_in = expires_in;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setHas_cell_phone_number(boolean has_cell_phone_number) {
        this.has_cell_phone_number = has_cell_phone_number;
    }

    public List<UnpaidMeal> getUnpaid_meals() {
        return unpaid_meals;
    }

    public void setUnpaid_meals(List<UnpaidMeal> unpaid_meals) {
        this.unpaid_meals = unpaid_meals;
    }
}

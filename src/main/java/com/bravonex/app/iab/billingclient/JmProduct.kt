/*
 * Models a sellable product as returned in JSON, with prices and amounts held as Long values and
 * descriptive text nested in JmProductExtraInfo. Gson maps the snake_case keys through
 * SerializedName, and because every constructor parameter has a default, a key absent from the
 * JSON keeps that default. equals, hashCode and toString are written by hand and cover all
 * thirteen fields, so products compare and hash by value when used in sets or as map keys.
 */
package com.bravonex.app.iab.billingclient

import com.google.gson.annotations.SerializedName

/**
 * Field names differ from the JSON keys: product_id becomes id, gmoney becomes gMoney and infos
 * becomes extraInfo.
 */
class JmProduct(@SerializedName("product_id")
                val id: String = "",
                @SerializedName("currency")
                val currency: String = "",
                @SerializedName("money")
                val money: Long = 0L,
                @SerializedName("gmoney")
                val gMoney: Long = 0L,
                @SerializedName("origin_gmoney")
                val originGMoney: Long = 0L,
                @SerializedName("order_score")
                val orderScore: Long = 0L,
                @SerializedName("moneydesc")
                val moneyDesc: String = "",
                @SerializedName("origin_moneydesc")
                val originMoneyDesc: String = "",
                @SerializedName("bonus")
                val bonus: Long = 0L,
                @SerializedName("gold")
                val gold: Long = 0L,
                @SerializedName("total_gold")
                val totalGold: Long = 0L,
                @SerializedName("is_default")
                val isDefault: Boolean = false,
                @SerializedName("infos")
                val extraInfo: JmProductExtraInfo = JmProductExtraInfo()) {

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + currency.hashCode()
        // Each Long is folded to an Int by XOR-ing its upper 32 bits into its lower ones; for
        // money = 4294967296 (1 shl 32), money ushr 32 is 1, the XOR gives 4294967297 and toInt()
        // keeps 1.
        result = 31 * result + (money xor (money ushr 32)).toInt()
        result = 31 * result + (gMoney xor (gMoney ushr 32)).toInt()
        result = 31 * result + (originGMoney xor (originGMoney ushr 32)).toInt()
        result = 31 * result + (orderScore xor (orderScore ushr 32)).toInt()
        result = 31 * result + moneyDesc.hashCode()
        result = 31 * result + originMoneyDesc.hashCode()
        result = 31 * result + (bonus xor (bonus ushr 32)).toInt()
        result = 31 * result + (gold xor (gold ushr 32)).toInt()
        result = 31 * result + (totalGold xor (totalGold ushr 32)).toInt()
        // The Boolean contributes 1 or 0, and extraInfo contributes its data-class hash.
        result = 31 * result + if (isDefault) 1 else 0
        result = 31 * result + extraInfo.hashCode()
        return result
    }

    /**
     * Compares fields in declaration order and returns false at the first mismatch; the nested
     * extraInfo is compared with its generated data-class equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JmProduct) return false
        if (id != other.id) return false
        if (currency != other.currency) return false
        if (money != other.money) return false
        if (gMoney != other.gMoney) return false
        if (originGMoney != other.originGMoney) return false
        if (orderScore != other.orderScore) return false
        if (moneyDesc != other.moneyDesc) return false
        if (originMoneyDesc != other.originMoneyDesc) return false
        if (bonus != other.bonus) return false
        if (gold != other.gold) return false
        if (totalGold != other.totalGold) return false
        if (isDefault != other.isDefault) return false
        if (extraInfo != other.extraInfo) return false
        return true
    }

    override fun toString(): String {
        return "JmProduct(id=$id, currency=$currency, money=$money, gMoney=$gMoney, originGMoney=$originGMoney, orderScore=$orderScore, moneyDesc=$moneyDesc, originMoneyDesc=$originMoneyDesc, bonus=$bonus, gold=$gold, totalGold=$totalGold, isDefault=$isDefault, extraInfo=$extraInfo)"
    }
}

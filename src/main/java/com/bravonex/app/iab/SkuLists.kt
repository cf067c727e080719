/*
 * Subscription product IDs exposed as List values: one list holds both IDs, one only the monthly
 * ID and one only the annual ID. Each list is filled by its ArrayList subclass's init block when
 * the object is first loaded.
 */
package com.bravonex.app.iab

object SkuLists {
    val allSkus: List<String> = AllSkuList()
    val monthlySkus: List<String> = MonthlySkuList()
    val annualSkus: List<String> = AnnualSkuList()

    class AllSkuList : ArrayList<String>() {
        init {
            add("com.elmevia.collagemaker.monthly")
            add("com.elmevia.collagemaker.annual")
        }
    }

    class MonthlySkuList : ArrayList<String>() {
        init {
            add("com.elmevia.collagemaker.monthly")
        }
    }

    class AnnualSkuList : ArrayList<String>() {
        init {
            add("com.elmevia.collagemaker.annual")
        }
    }
}

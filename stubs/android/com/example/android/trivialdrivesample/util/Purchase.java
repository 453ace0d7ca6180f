package com.example.android.trivialdrivesample.util;

/**
 * Stand-in for the billing helper's purchase record: the SKU bought.
 */
public class Purchase {
    final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public String toString() {
        return "PurchaseInfo: " + mSku;
    }
}

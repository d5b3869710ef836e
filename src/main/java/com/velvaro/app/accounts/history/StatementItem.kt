/*
 * Holds one statement transaction and is Parcelable so HistoryPager can receive lists of it
 * through intent extras.
 */
package com.velvaro.app.accounts.history

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class StatementItem(
    val pay_date: String,
    val description: String,
    val amount: String,
    val transaction_type: String,
    val pending: Int
) : Parcelable

/*
 * Holds one repayment installment and is Parcelable so HistoryPager can receive lists of it
 * through intent extras.
 */
package com.velvaro.app.accounts.history

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class RepaymentItem(
    val due_date: String,
    val received_amount: Double,
    val installment_amount: Double,
    val number: Int
) : Parcelable

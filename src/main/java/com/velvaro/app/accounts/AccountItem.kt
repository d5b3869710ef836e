/*
 * Parcelable data class for one loan account's amounts, status, maturity details and product type,
 * plus its repayment and statement history lists.
 */
package com.velvaro.app.accounts

import android.os.Parcelable
import com.velvaro.app.accounts.history.RepaymentItem
import com.velvaro.app.accounts.history.StatementItem
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code from the constructor properties, including both history
 * lists.
 */
@Parcelize
data class AccountItem(
    val accountId: String,
    val loanAmount: Double,
    val balanceAmount: Double,
    val amountDue: Double,
    val stillOpen: Boolean,
    val monthsTillMaturity: Double,
    val installmentsAmount: Double,
    val productType: String,
    val maturityDate: String,
    val blockField: Int,
    val repayments: ArrayList<RepaymentItem>,
    val statements: ArrayList<StatementItem>

) : Parcelable

/*
 * Lists loan offers, held as JSON objects, in a spinner and shows each offer's product type in
 * Arabic or the default language depending on the RTL configuration. Both getView and
 * getDropDownView read their row from getItem, which builds an extra entry at the index just past
 * the last offer. changeData replaces the offers in place and then refreshes the spinner.
 */
package com.velvaro.app.loan

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.TextView
import com.velvaro.app.App
import com.velvaro.app.R
import org.json.JSONObject

class OffersAdapter : ArrayAdapter<JSONObject> {

    /**
     * This is the same ArrayList handed to the superclass, so changes made here also change the
     * list the superclass reads.
     */
    private val listObjects: ArrayList<JSONObject>
    private val mContext: Context

    constructor(mContext: Context, list: ArrayList<JSONObject>) : super(mContext, 0, list){
        this.mContext = mContext
        this.listObjects = list
    }

    override fun getItem(position: Int): JSONObject {
        // The position right after the last offer stands for "without promotions"
        if(position == listObjects.size){
            // Both keys get the same text, so the RTL key lookup in the views finds a value either
            // way.
            val jsonObject = JSONObject()
            jsonObject.put("product_type",mContext.getString(R.string.without_promotions))
            jsonObject.put("product_type_ar",mContext.getString(R.string.without_promotions))
            return jsonObject
        }else
            return listObjects.get(position)
    }

    fun changeData(list : ArrayList<JSONObject>){
        listObjects.clear()
        listObjects.addAll(list)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row or inflates the platform spinner item, whose text1 view is a
        // CheckedTextView.
        val convertView: View = convertView ?: LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)

        val itemObj = getItem(position)

        val title: CheckedTextView = convertView.findViewById(android.R.id.text1)
        // JSONObject.getString throws if the offer lacks the chosen key.
        title.text = itemObj.getString(if(App.isRTLConfig(mContext)) "product_type_ar" else "product_type")

        return convertView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val convertView: View = convertView ?: LayoutInflater.from(mContext).inflate(R.layout.spin_item, parent, false)

        val itemObj = getItem(position)

        // The cast works only because the root view of spin_item is a TextView.
        val title: TextView = convertView as TextView
        title.text = itemObj.getString(if(App.isRTLConfig(mContext)) "product_type_ar" else "product_type")

        return convertView
    }
}

/*
 * Builds the inner content of a map marker's info window from the marker's title and snippet and
 * from the branch JSONObject stored in its tag, adding working hours and a coloured open or closed
 * status.
 */
package com.velvaro.app.cfc

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import com.velvaro.app.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import org.json.JSONObject

class CustomInfoWindowGoogleMap(private val context: Context) : GoogleMap.InfoWindowAdapter {

    override fun getInfoContents(marker: Marker): View {
        val view = (context as Activity).layoutInflater.inflate(R.layout.map_custom_infowindow, null)
        val name = view.findViewById<View>(R.id.name) as TextView
        val details = view.findViewById<View>(R.id.details) as TextView
        val hours = view.findViewById<View>(R.id.hours) as TextView
        val status = view.findViewById<View>(R.id.status) as TextView
        val directions = view.findViewById<View>(R.id.directions) as TextView
        name.text = marker.title
        details.text = marker.snippet
        directions.text = context.getString(R.string.branch_directions)
        // The tag must be a JSONObject holding working_hours and status, as OurBranches attaches
        // it. Any other tag makes this cast fail.
        val branch = marker.tag as JSONObject
        hours.text = branch.getString("working_hours")
        // A status of 0 shows closed in red. Any other value, such as 1 or 2, shows open in green.
        if (branch.getInt("status") == 0) {
            status.text = context.getString(R.string.closed)
            status.setTextColor(context.resources.getColor(android.R.color.holo_red_dark))
        } else {
            status.text = context.getString(R.string.open)
            status.setTextColor(context.resources.getColor(android.R.color.holo_green_dark))
        }
        return view
    }

    /**
     * Returning null keeps the default window frame, so the map calls getInfoContents for the
     * content.
     */
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }
}

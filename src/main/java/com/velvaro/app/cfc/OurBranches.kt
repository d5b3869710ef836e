/*
 * Parses the BRANCHES JSON string passed from AboutCFC, places one Google Maps marker for each
 * entry of its data array, and opens an external map query for a branch when its info window is
 * tapped. onCreate requests the map asynchronously and then fills points, which onMapReady reads.
 * Each marker carries its branch JSONObject as its tag, and both CustomInfoWindowGoogleMap and
 * onInfoWindowClick read it from there.
 */
package com.velvaro.app.cfc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class OurBranches : AppCompatActivity(), OnMapReadyCallback, OnInfoWindowClickListener {

    private lateinit var mMap: GoogleMap

    /**
     * Holds the data array of the response. Each element needs latitude and longitude as numeric
     * strings, plus a name and address in _ar and _en forms.
     */
    private lateinit var points: JSONArray

    override fun attachBaseContext(newBase: Context) {
        val lang = App.instance.preferences.getString("Language", "en")
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(lang)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_our_branches)

        App.setNavigationBar(this, getString(R.string.our_branches))

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // The BRANCHES extra must be present and hold a JSON object with a data array, as AboutCFC
        // supplies it. Otherwise this parsing throws.
        val response = this.intent.extras.getString("BRANCHES")
        val json = JSONObject(response)
        this.points = json.getJSONArray("data")
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.mMap = googleMap

        // The range 0..length()-1 is empty when the array has no entries, so the map shows no
        // markers but is still centred.
        for (i in 0..this.points.length() - 1) {
            val branch = this.points.get(i) as JSONObject
            val latitude = java.lang.Double.parseDouble(branch.getString("latitude"))
            val longitude = java.lang.Double.parseDouble(branch.getString("longitude"))
            val coords = LatLng(latitude, longitude)
            val name: String
            val address: String
            // RTL configurations show the _ar name and address, and all others show the _en ones.
            if (App.isRTLConfig(this)) {
                name = branch.getString("name_ar")
                address = branch.getString("address_ar")
            } else {
                name = branch.getString("name_en")
                address = branch.getString("address_en")
            }
            val marker = this.mMap.addMarker(MarkerOptions().position(coords).title(name).snippet(address))
            marker.tag = branch
            val customInfoWindow = CustomInfoWindowGoogleMap(this)
            this.mMap.setInfoWindowAdapter(customInfoWindow)
        }

        // The camera always moves to this fixed point at zoom 9, whatever the branch positions
        // are.
        val center = LatLng(29.304783, 47.838133)
        this.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 9f))
        this.mMap.setOnInfoWindowClickListener(this)
    }

    override fun onInfoWindowClick(marker: Marker) {
        val branch = marker.tag as JSONObject
        // Builds a maps query from the tag's raw coordinates, e.g. q=1.5,2.5, and hands it to any
        // app that handles ACTION_VIEW.
        val url = "http://maps.google.com/?q=" + branch.get("latitude") + "," + branch.get("longitude")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        this.startActivity(intent)
    }
}

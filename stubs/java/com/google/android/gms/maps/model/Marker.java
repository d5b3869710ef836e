// Stand-in for Google Maps' Marker: a marker added to a GoogleMap, with title, snippet, position,
// a free tag, and showInfoWindow() (which asks the owning map to show this marker's info window).
package com.google.android.gms.maps.model;

public final class Marker {
    /** Implemented by the map that owns the marker. */
    public interface Host {
        void showInfoWindow(Marker marker);
    }

    private final Host host;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private Object tag;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}

// Stand-in for Google Maps' Marker: a marker added to a GoogleMap, with title, snippet, position,
// a free tag, and showInfoWindow() (which asks the owning map to show this marker's info window).
package com.google.android.gms.maps.model;

public final class Marker {
    /** Implemented by the map that owns the marker. */
    public interface Host {
        void showInfoWindow(Marker marker);
    }

    private final Host host;
    private final MarkerOptions options;
    private Object tag;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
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

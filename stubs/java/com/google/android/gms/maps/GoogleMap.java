// Stand-in for Google Maps' GoogleMap, without tiles or drawing: each added marker is shown as a
// clickable row (title and snippet) in the rows layout; tapping a row shows that marker's info
// window (from the InfoWindowAdapter) in the info-window container, and tapping the info window
// calls the OnInfoWindowClickListener. animateCamera only remembers the last CameraUpdate.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Host {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final ViewGroup rows;
    private final ViewGroup infoWindowContainer;
    final List<Marker> markers = new ArrayList<Marker>();
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    CameraUpdate lastCameraUpdate;

    GoogleMap(ViewGroup rows, ViewGroup infoWindowContainer) {
        this.rows = rows;
        this.infoWindowContainer = infoWindowContainer;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(this, options);
        markers.add(marker);
        TextView row = new TextView(rows.getContext());
        String snippet = marker.getSnippet();
        row.setText(snippet == null ? marker.getTitle() : marker.getTitle() + "\n" + snippet);
        int pad = (int) (12 * rows.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marker.showInfoWindow();
            }
        });
        rows.addView(row);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void animateCamera(CameraUpdate update) {
        this.lastCameraUpdate = update;
    }

    /** Shows the marker's info window under the rows, replacing any earlier one. */
    @Override
    public void showInfoWindow(final Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            TextView text = new TextView(infoWindowContainer.getContext());
            text.setText(marker.getTitle());
            window = text;
        }
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoWindowContainer.removeAllViews();
        infoWindowContainer.addView(window);
    }
}

// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose view is a scrollable
// vertical list (rows for the markers of its GoogleMap, then the shown info window) instead of a
// drawn map. getMapAsync hands the GoogleMap to the callback on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        FrameLayout infoWindow = new FrameLayout(inflater.getContext());
        content.addView(rows);
        content.addView(infoWindow);
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(content);
        map = new GoogleMap(rows, infoWindow);
        deliverLater();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliverLater();
    }

    private void deliverLater() {
        if (map == null || pending.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (map != null && !pending.isEmpty()) {
                    pending.remove(0).onMapReady(map);
                }
            }
        });
    }
}

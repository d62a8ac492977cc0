/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps is not a dependency here: it needs
 * Google Play services, which Robolectric lacks). An androidx Fragment whose view is a plain
 * FrameLayout standing for the map; each view it creates gets its own GoogleMap, handed to the
 * getMapAsync callbacks from the main thread's queue once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
	private GoogleMap map;
	private boolean deliveryPosted;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout mapView = new FrameLayout(inflater.getContext());
		// A map takes the gestures made on it.
		mapView.setClickable(true);
		map = new GoogleMap(inflater.getContext(), mapView);
		return mapView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		postDelivery();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (map != null) {
			map.onViewDestroyed();
			map = null;
		}
	}

	/**
	 * The callback gets the map later, from the main thread's queue: at once when the view exists,
	 * otherwise after the view is created.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (callback == null) {
			throw new NullPointerException("callback must not be null");
		}
		pendingCallbacks.add(callback);
		if (map != null) {
			postDelivery();
		}
	}

	private void postDelivery() {
		if (deliveryPosted || pendingCallbacks.isEmpty()) {
			return;
		}
		deliveryPosted = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				deliveryPosted = false;
				// A view destroyed in the meantime keeps the callbacks for the next one.
				while (map != null && !pendingCallbacks.isEmpty()) {
					pendingCallbacks.remove(0).onMapReady(map);
				}
			}
		});
	}
}

package fr.caldarix.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment that reports touches on the map through its listener, so that a scrolling parent can
 * be told to leave the gesture to the map (see ICElectricPointFragment).
 */
public class WorkaroundMapFragment extends SupportMapFragment {

	/**
	 * Called when a finger goes down on the map or moves on it.
	 */
	public interface OnTouchListener {
		void onTouch();
	}

	private OnTouchListener listener;

	public void setListener(OnTouchListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		// The map view is wrapped in a layout that sees every touch before the map does.
		TouchReportingLayout wrapper = new TouchReportingLayout(inflater.getContext());
		wrapper.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return wrapper;
	}

	private class TouchReportingLayout extends FrameLayout {

		TouchReportingLayout(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			int action = event.getActionMasked();
			if (listener != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
				listener.onTouch();
			}
			return super.dispatchTouchEvent(event);
		}
	}
}

/*
 * Draws clustered map markers with the default renderer, but gives each single item's marker the
 * icon that the item carries.
 */
package fr.caldarix.cluster;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class ICClusterRendered extends DefaultClusterRenderer<ICClusterItem> {

    public ICClusterRendered(Context context, GoogleMap map, ClusterManager<ICClusterItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(ICClusterItem item, MarkerOptions markerOptions) {
        // The icon is set first, and the default renderer then completes the same marker options.
        markerOptions.icon(item.getIcon());
        super.onBeforeClusterItemRendered(item, markerOptions);
    }
}

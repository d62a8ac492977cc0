package fr.caldarix.cluster;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

/**
 * One marker of a clustered map: its position and the icon ICClusterRendered gives it when it is
 * drawn alone. (With the maps utility library this class implements its ClusterItem.)
 */
public class ICClusterItem {

    private final LatLng position;
    private final BitmapDescriptor icon;

    public ICClusterItem(LatLng position, BitmapDescriptor icon) {
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}

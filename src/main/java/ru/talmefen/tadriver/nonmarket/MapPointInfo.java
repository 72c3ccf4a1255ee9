package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.ArrayList;

/**
 * A marker of the orders map: type 0 is the driver's position, type 1 the pickup point of the
 * orders it holds. Each type has its own colour.
 */
class MapPointInfo extends OverlayItem {

    private final int type;
    private final ArrayList<Order> orders = new ArrayList<>();

    MapPointInfo(Context ctx, String title, String snippet, GeoPoint point, int type) {
        super(title, snippet, point);
        this.type = type;
        int size = Math.round(20 * ctx.getResources().getDisplayMetrics().density);
        GradientDrawable marker = new GradientDrawable();
        marker.setShape(GradientDrawable.OVAL);
        marker.setColor(type == 0 ? 0xff1e88e5 : 0xfffb8c00);
        marker.setStroke(Math.max(1, size / 8), 0xffffffff);
        marker.setSize(size, size);
        marker.setBounds(0, 0, size, size);
        setMarker(marker);
        setMarkerHotspot(HotspotPlace.CENTER);
    }

    void addOrder(Order order) {
        orders.add(order);
    }

    ArrayList<Order> getOrders() {
        return orders;
    }

    int getType() {
        return type;
    }
}

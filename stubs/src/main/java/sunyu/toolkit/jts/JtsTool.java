// 替代 sunyu toolkit 的 sunyu.toolkit.jts.JtsTool（围栏判断）
package sunyu.toolkit.jts;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.WKTReader;

public enum JtsTool {
    INSTANCT;

    private static final double EARTH_RADIUS = 6371008.8;

    // 半径单位：米
    public boolean inCircle(double lon, double lat, double centerLon, double centerLat, double radius) {
        double dLat = Math.toRadians(lat - centerLat);
        double dLon = Math.toRadians(lon - centerLon);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(centerLat)) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a)) <= radius;
    }

    public boolean inRectangle(double lon, double lat, double lon1, double lat1, double lon2, double lat2) {
        return lon >= Math.min(lon1, lon2) && lon <= Math.max(lon1, lon2) && lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2);
    }

    public WKTReader getWktReader() {
        return new WKTReader();
    }

    public boolean inGeometry(Point point, Geometry geometry) {
        return geometry.covers(point);
    }
}

// 替代 sunyu toolkit 的 sunyu.toolkit.jts.CoordTransformTool（坐标系转换），交给 hutool 的 CoordinateUtil
package sunyu.toolkit.jts;

import cn.hutool.core.util.CoordinateUtil;

public enum CoordTransformTool {
    INSTANCT;

    // 返回 {lat, lon}
    public double[] wgs2GCJ(double lat, double lon) {
        CoordinateUtil.Coordinate coordinate = CoordinateUtil.wgs84ToGcj02(lon, lat);
        return new double[]{coordinate.getLat(), coordinate.getLng()};
    }

    public double[] wgs2BD09(double lat, double lon) {
        CoordinateUtil.Coordinate coordinate = CoordinateUtil.wgs84ToBd09(lon, lat);
        return new double[]{coordinate.getLat(), coordinate.getLng()};
    }
}

// Stand-in for the map service's POI database, used by the location and search stand-ins: the
// rows of /baidu-pois.csv (name,address,city,latitude,longitude) on the class path.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class PoiData {
    private static List<PoiInfo> sPois;

    private PoiData() {
    }

    /** All rows, read once. */
    public static synchronized List<PoiInfo> all() {
        if (sPois == null) {
            sPois = read();
        }
        return sPois;
    }

    private static List<PoiInfo> read() {
        List<PoiInfo> pois = new ArrayList<PoiInfo>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PoiData.class.getResourceAsStream("/baidu-pois.csv"), "UTF-8"))) {
            reader.readLine(); // header
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                PoiInfo poi = new PoiInfo();
                poi.name = fields[0];
                poi.address = fields[1];
                poi.city = fields[2];
                poi.location = new LatLng(Double.parseDouble(fields[3]), Double.parseDouble(fields[4]));
                pois.add(poi);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /baidu-pois.csv", e);
        }
        return pois;
    }
}

package br.com.solrevan.solrevan.Directions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a Directions API answer: one list of points per route, each point a map with "lat" and
 * "lng", taken from the encoded polylines of the route's steps in order.
 */
public class DirectionsJSONParser {

    public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes = jObject.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            // All legs and steps of one route are joined into a single path, in order.
            List<HashMap<String, String>> path = new ArrayList<>();
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < jLegs.length(); j++) {
                JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
                for (int k = 0; k < jSteps.length(); k++) {
                    String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    path.addAll(decodePoly(polyline));
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /**
     * Encoded polyline: per point, the lat and lng deltas in 1e-5 degrees, each zig-zag signed and
     * written as 5-bit groups plus 63, low group first, 0x20 marking that another group follows.
     */
    private List<HashMap<String, String>> decodePoly(String encoded) {
        List<HashMap<String, String>> poly = new ArrayList<>();
        // lat and lng carry over between points: each point adds its deltas to the previous one.
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int n = 0; n < 2; n++) {
                int b, shift = 0, result = 0;
                do {
                    // A string cut off in the middle of a point reads past the end and throws
                    // StringIndexOutOfBoundsException.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // An odd result means negative: 1 decodes to -1 and 2 to +1. The single char 'A'
                // (65 - 63 = 2) is therefore +1, i.e. 0.00001 degrees.
                delta[n] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            HashMap<String, String> point = new HashMap<>();
            // Kept as strings of degrees, e.g. 3850000 becomes "38.5".
            point.put("lat", Double.toString(lat / 1E5));
            point.put("lng", Double.toString(lng / 1E5));
            poly.add(point);
        }
        return poly;
    }
}

/*
 * Feeds DirectionsJSONParser a directions JSON with one route, one leg and two steps, and checks
 * that the decoded polyline points of both steps come out as one path, in order, as maps of lat
 * and lng strings.
 */
package br.com.solrevan.solrevan.Directions;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;

public class DirectionsJSONParserTest {

    @Test
    public void decodesEachRouteStepsPolylinesInOrder() throws Exception {
        String json = "{\"routes\":[{\"legs\":[{\"steps\":["
                + "{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}},"
                + "{\"polyline\":{\"points\":\"_mqNvxq`@\"}}]}]}]}";
        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(new JSONObject(json));

        assertEquals(1, routes.size());
        List<HashMap<String, String>> path = routes.get(0);
        // Three points: two from the first step's polyline and one from the second.
        assertEquals(3, path.size());
        assertPoint(path.get(0), 38.5, -120.2);
        assertPoint(path.get(1), 40.7, -120.95);
        // each polyline starts again from 0,0: the second step holds one point of its own
        assertPoint(path.get(2), 2.552, -5.503);
    }

    private void assertPoint(HashMap<String, String> point, double lat, double lng) {
        // Coordinates come back as strings, so they are parsed and compared within 1e-6.
        assertEquals(lat, Double.parseDouble(point.get("lat")), 1e-6);
        assertEquals(lng, Double.parseDouble(point.get("lng")), 1e-6);
    }
}

/*
 * Fetches directions between two fixed points through DirectionAPI and checks CommonFunctions'
 * route helpers against the reply: which route is picked as fastest, how its line is set apart,
 * and how an encoded route decodes to points. directions() blocks until the asynchronous callback
 * has stored the reply, then parses it. Both tests read the same routes array, where index 0 is
 * the straight route and index 1 the dog-leg through a corner.
 */
package com.lanreto.taxishare;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.Services.CommonFunctions;
import com.lanreto.taxishare.Activities.Services.DirectionAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The route rules the search, the ride start and the ride maps rest on, fed the server's directions. */
public class RouteRulesTest extends AppTest {
    // Sydney to Melbourne: negative latitudes, large longitudes, deltas of several chunks.
    static final LatLng START = new LatLng(-33.86785, 151.20732), END = new LatLng(-37.81363, 144.96306);

    private JSONObject directions() throws Exception {
        // A one-element array lets the anonymous callback hand the reply back, because a local
        // captured by an inner class cannot be reassigned.
        final String[] reply = new String[1];
        new DirectionAPI(START, END, new Callback() {
            public void done(String r) {
                reply[0] = r;
            }
        }).execute();
        // execute() returns before the reply arrives, so the test waits until the callback has
        // stored it; parsing earlier would fail on null.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reply[0] != null;
            }
        });
        return new JSONObject(reply[0]);
    }

    private static String leg(JSONObject route, String key) throws Exception {
        // Reads only the first leg's display text, so these routes are taken as single-leg with no
        // waypoints.
        return route.getJSONArray("legs").getJSONObject(0).getJSONObject(key).getString("text");
    }

    @Test
    public void theShortestInTimeIsChosenAndSetApartAndLinesKeepRouteOrder() throws Exception {
        // The server lists the straight route first; listed second, it must still be the one chosen.
        JSONObject reply = directions();
        JSONArray routes = reply.getJSONArray("routes");
        JSONObject dogLeg = routes.getJSONObject(1), straight = routes.getJSONObject(0);
        // Swapping puts the straight route at index 1, so a chooser that just returned the first
        // route would give 0 and fail the next assertion.
        reply.put("routes", new JSONArray().put(dogLeg).put(straight));
        String data = reply.toString();
        CommonFunctions cf = new CommonFunctions(app);
        GoogleMap map = new GoogleMap();

        // With index -1 the getters below return the straight route's polyline, distance and
        // duration, the same route reported as fastest.
        List<Polyline> lines = cf.drawPolylineWithShortTime(data, map, -1);
        assertEquals(1, cf.getShortestTimeFromPolylineString(data));
        assertEquals(2, lines.size());
        // The chosen route, index 1, must be drawn above the other, wider, and in another color.
        assertTrue(lines.get(1).getZIndex() > lines.get(0).getZIndex());
        assertTrue(lines.get(1).getWidth() > lines.get(0).getWidth());
        assertNotEquals(lines.get(0).getColor(), lines.get(1).getColor());
        // Line i is route i, so a click on line i (SearchRidesFragment, InitiateRideFragment) selects route i.
        assertEquals(3, lines.get(0).getPoints().size());
        assertEquals(2, lines.get(1).getPoints().size());
        assertEquals(straight.getJSONObject("overview_polyline").getString("points"), cf.getEncodedRouteFromSelectedIndex(-1, data));
        assertEquals(leg(straight, "distance") + " " + leg(straight, "duration"),
                cf.getDistanceFromSelectedIndex(-1, data) + " " + cf.getDurationFromSelectedIndex(-1, data));
    }

    @Test
    public void anEncodedRouteIsDrawnThroughItsPoints() throws Exception {
        JSONObject dogLeg = directions().getJSONArray("routes").getJSONObject(1);
        GoogleMap map = new GoogleMap();
        Polyline line = new CommonFunctions(app).drawPathWithColor(
                dogLeg.getJSONObject("overview_polyline").getString("points"), map, 0, 1);
        // The corner takes START's latitude and END's longitude, (-33.86785, 144.96306); the 1e-9
        // tolerance absorbs double rounding in decoding.
        LatLng[] expected = {START, new LatLng(START.latitude, END.longitude), END};
        assertEquals(expected.length, line.getPoints().size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i].latitude, line.getPoints().get(i).latitude, 1e-9);
            assertEquals(expected[i].longitude, line.getPoints().get(i).longitude, 1e-9);
        }
    }
}

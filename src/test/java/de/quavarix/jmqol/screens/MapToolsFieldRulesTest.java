/*
 * Checks the limits of MapMeasurement's speed and radius setters directly, without the screen:
 * boundary values are accepted, and refused values leave both the fields and the revision counter
 * unchanged.
 */
package de.quavarix.jmqol.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import de.quavarix.jmqol.map.MapMeasurement;

/** The limits behind the tools screen's speed and radius fields: a refused value leaves the model as it was. */
class MapToolsFieldRulesTest {
    @Test
    void speedAndRadiusKeepTheirRangesAndRefusedValuesChangeNothing() {
        MapMeasurement model = new MapMeasurement();
        // Both ends of each range are accepted: speed 0.1 and 1000, radius 1 and MAX_RADIUS.
        model.speed(0.1);
        model.speed(1000);
        model.radius(1);
        model.radius(MapMeasurement.MAX_RADIUS);
        // The revision is taken after the accepted edits, so any refused call that bumped it would
        // fail the last assertion.
        long revision = model.revision();
        for (double speed : new double[] {0.09, 1000.5, Double.NaN, Double.POSITIVE_INFINITY, -3}) {
            assertThrows(IllegalArgumentException.class, () -> model.speed(speed), Double.toString(speed));
        }
        for (int radius : new int[] {0, -1, MapMeasurement.MAX_RADIUS + 1}) {
            assertThrows(IllegalArgumentException.class, () -> model.radius(radius), Integer.toString(radius));
        }
        assertEquals(1000, model.speed());
        assertEquals(MapMeasurement.MAX_RADIUS, model.radius());
        assertEquals(revision, model.revision());
    }
}

/*
 * Provides a MapRenderer through biomeAtlasMapRenderer for implementers to supply.
 */
package de.quavarix.jmqol.client.journeymap;

import journeymap.client.render.map.MapRenderer;

public interface NativeFullscreenAccess {
    MapRenderer biomeAtlasMapRenderer();
}

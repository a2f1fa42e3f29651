// Stand-in for JourneyMap's API context enums (which map UI, which map type).
package journeymap.api.v2.common;

public interface Context {
    enum UI { Any, Fullscreen, Minimap, Webmap }

    enum MapType { Any, Day, Night, Underground, Topo, Biome }
}

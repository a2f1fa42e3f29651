// Stand-in for JourneyMap's client plugin interface (the "journeymap" entrypoint).
package journeymap.api.v2.client;

public interface IClientPlugin {
    void initialize(IClientAPI api);

    String getModId();
}

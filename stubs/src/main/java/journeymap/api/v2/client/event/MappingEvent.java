// Stand-in for JourneyMap's mapping lifecycle event.
package journeymap.api.v2.client.event;

public class MappingEvent {
    public enum Stage { MAPPING_STARTED, MAPPING_STOPPED }

    private final Stage stage;
    private final String worldId;

    public MappingEvent(Stage stage, String worldId) {
        this.stage = stage;
        this.worldId = worldId;
    }

    public Stage getStage() {
        return stage;
    }

    public String getWorldId() {
        return worldId;
    }
}

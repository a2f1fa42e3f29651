// Stand-in for JourneyMap's enum with a translation key, used by enum options.
package journeymap.api.v2.common.option;

public interface KeyedEnum {
    String getKey();
}

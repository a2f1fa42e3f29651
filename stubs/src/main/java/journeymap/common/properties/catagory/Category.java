// Stand-in for JourneyMap's options category (its name is "<modId>:<key>" for addon categories).
package journeymap.common.properties.catagory;

public class Category {
    private final String name;
    private final String label;

    public Category(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}

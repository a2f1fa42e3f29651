// Stand-in for JourneyMap's addon option: a stored value shown as a widget in the options screen.
package journeymap.api.v2.common.option;

public abstract class Option<T> {
    private final OptionCategory category;
    private final String fieldName;
    private final String label;
    private final T defaultValue;
    private T value;
    private int sortOrder;

    protected Option(OptionCategory category, String fieldName, String label, T defaultValue) {
        this.category = category;
        this.fieldName = fieldName;
        this.label = label;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
        category.getOptions().add(this);
    }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
    public int getSortOrder() { return sortOrder; }
    public OptionCategory getCategory() { return category; }
    public String getFieldName() { return fieldName; }
    public String getLabel() { return label; }
    public T getDefault() { return defaultValue; }
}

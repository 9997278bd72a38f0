package core.objects;

import io.dallelin.android.models.LoginListViewModel;

import objects.enumerations.FieldType;

/**
 * One row of the manual login form: its key, kind, title and current value, as shown by the
 * LoginListField holders and read back by LoginListViewModel.
 */
public class CCLoginListField {

    public String name;
    public FieldType type;
    public String placeholder;
    public Object value;
    public boolean secure;
    public boolean disabled;
    public boolean error;
    public LoginListViewModel model;

    public CCLoginListField(String name, FieldType type, String placeholder, Object value, boolean secure) {
        this.name = name;
        this.type = type;
        this.placeholder = placeholder;
        this.value = value;
        this.secure = secure;
    }

    /**
     * The value as text; a missing value reads as an empty string.
     */
    public String stringValue() {
        return value != null ? value.toString() : "";
    }
}

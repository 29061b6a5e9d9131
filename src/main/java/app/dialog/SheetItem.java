package app.dialog;

/**
 * Class representing a sheet item for {@link SelectionSheet}.
 */
public class SheetItem   {

    public String title;
    /**
     * Compared against preselected keys in SelectionSheet; must be non-null there.
     */
    public String value;
    /**
     * Drawable name; empty or null means no icon is set.
     */
    public String iconName;

}

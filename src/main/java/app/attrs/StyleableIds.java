package app.attrs;

import com.solrabex.beam.R;

/**
 * Attribute sets of the app's custom views, as declared in res/values/attrs.xml.
 */
public final class StyleableIds {

    /** ZenratroLocalizationTextView: 0 font face, 1 word identifier, 2 default title. */
    public static final int[] attrIds25 = R.styleable.ZenratroLocalizationTextView;

    /** ZenratroViewPager: 0 swipe enabled. */
    public static final int[] attrIds26 = R.styleable.ZenratroViewPager;

    private StyleableIds() {
    }
}

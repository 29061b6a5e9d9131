/*
 * Stand-in for FancyButtons' FancyButton (com.github.medyo:fancybuttons is not served here).
 * A clickable horizontal LinearLayout holding one centred TextView. From XML it reads only
 * android:text and android:textColor (white when not set, as FancyButtons' default); the app's
 * own calls are setText plus the inherited View API.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyButton extends LinearLayout {

    private final TextView textView;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            // ascending attribute ids: textColor (0x01010098) before text (0x0101014f)
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor, android.R.attr.text});
            CharSequence text = a.getText(1);
            textView.setTextColor(a.getColor(0, Color.WHITE));
            a.recycle();
            if (text != null) {
                textView.setText(text);
            }
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }
}

/*
 * TextView that reads three custom layout attributes: when a word identifier is set, its text
 * comes from TitleHelper, or from the default title in the layout editor; a font name loads a
 * typeface from assets/fonts.
 */
package com.solrabex.zenratro.components.zenratro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.attrs.StyleableIds;

import app.zenratro.service.TitleHelper;

public class ZenratroLocalizationTextView extends TextView {

    public ZenratroLocalizationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs, 0);
    }

    private void applyAttributes(AttributeSet attrs, int defStyle) {

        TypedArray array = getContext().obtainStyledAttributes(attrs, StyleableIds.attrIds25, defStyle, 0);

        // Styleable indices: 0 = font face, 1 = word identifier, 2 = default title
        String wordIdentifier = array.getString(1);
        String defaultTitle = array.getString(2);
        String fontFace = array.getString(0);

        // All three values are read before recycling, since the TypedArray must not be used
        // afterwards.
        array.recycle();

        if (wordIdentifier != null) {
            // The layout preview shows only the default title and never calls TitleHelper.
            if (isInEditMode()) {
                this.setText(defaultTitle);
            } else {
                this.setLocalizedText(wordIdentifier, defaultTitle);
            }
        }

        if (fontFace != null) {
            this.setFontFace(fontFace);
        }

    }

    public void setLocalizedText(final String identifier, final String defaultTitle) {
        // The displayed text is whatever TitleHelper's joinWithSeparator returns for the
        // identifier and default title.
        setText(TitleHelper.getInstance().joinWithSeparator(identifier, defaultTitle));
    }

    public void setFontFace(final String fontFace) {
        // createFromAsset throws when no asset exists at fonts/ plus this name.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontFace));
    }

}

/*
 * A TextView that always reports itself as focused, and passes focus and window-focus changes to
 * TextView only when focus is gained, so the text keeps scrolling after focus is lost.
 */
package com.selrelio.jibreen.maha;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
 
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public ScrollingTextView (Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
       // Always true, so TextView's own focus checks pass even without input focus.
       return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus loss never reaches TextView, so whatever it does on losing focus is skipped.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /*
     * Only scroll if text is on window focus.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if(focused)
            super.onWindowFocusChanged(focused);
    }    
}

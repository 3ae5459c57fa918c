/*
 * A TextView that holds a list of EllipsizeListener callbacks, whose one method takes whether the
 * text is ellipsized; the list is protected so subclasses can reach it, and
 * removeAllEllipsizeListeners empties it.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView whose listeners hear when its text becomes ellipsized.
 */
public class EllipsizingTextView extends TextView {

    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    protected final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void removeAllEllipsizeListeners() {
        ellipsizeListeners.clear();
    }
}

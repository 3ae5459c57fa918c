/*
 * RelativeLayout subclass with no added behavior, usable by class name in XML layouts.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class HeaderView extends RelativeLayout {
    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * MediaController subclass that, for the audio type, keeps the controls on screen by turning hide
 * into an indefinite show; forceHide really hides them. By reflection it reads and clears the
 * superclass's private mWindow field and adds a Done button to its private mRoot layout. Each
 * reflective step only prints the stack trace if it fails.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;

import java.lang.reflect.Field;

public class ExtendedMediaController extends MediaController {

    protected Context context;
    protected BaseScreenFragment fragment;

    private String type;

    public ExtendedMediaController(Context context, BaseScreenFragment fragment) {
        super(context);
        this.fragment = fragment;
        this.context = context;
    }

    public ExtendedMediaController(Context context) {
        super(context);
        this.context = context;
    }

    public Window getWindow_2() {
        Window window = null;

        try {
            Field mWindow = MediaController.class.getDeclaredField("mWindow");
            mWindow.setAccessible(true);
            window = (Window) mWindow.get(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return window;
    }

    public Window clearWindow() {

        try {
            Field mWindow = MediaController.class.getDeclaredField("mWindow");
            mWindow.setAccessible(true);
            mWindow.set(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always returns null, after the field has been set to null.
        return null;
    }

    public ExtendedMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void hide() {
        // overriding default behaviour for audio
        if (type.equalsIgnoreCase("audio")) {
            // show(0) displays the controls with no timeout.
            super.show(0);
        } else {
            super.hide();
        }
    }

    public void forceHide() {
        super.hide();
    }

    protected void addDoneButton() {
        try {
            Field mAnchor = MediaController.class.getDeclaredField("mRoot");
            mAnchor.setAccessible(true);

            // mRoot is cast to LinearLayout, so the button is appended as its last child.
            LinearLayout view = (LinearLayout) mAnchor.get(this);

            Button closeBtn = new Button(context);
            closeBtn.setText("Done");

            view.addView(closeBtn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Edit text that calls its UpdateListener when the back key reaches it before the input method
 * does, and then lets the key go on to its normal handling.
 */
package com.velvaro.app;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class CustomEditText extends AppCompatEditText {

    private UpdateListener listener;

    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // A listener must be set before any back press, since update() is called on it
            // directly.
            listener.update();
        }

        return false;
    }
}

/*
 * An EditText that reports each key event to an optional listener before the input method handles
 * it.
 */
package com.alvetec.rdcframework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class RDCEditText extends AppCompatEditText
{
    public interface KeyImeListener
    {
        void onKeyEvent(int keyCode, KeyEvent event);
    }

    private KeyImeListener keyImeListener;

    public RDCEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // The listener is only notified; the result still comes from the superclass, so the
        // listener cannot consume the key.
        if (keyImeListener != null) {
            keyImeListener.onKeyEvent(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setKeyImeListener(KeyImeListener listener)
    {
        this.keyImeListener = listener;
    }
}

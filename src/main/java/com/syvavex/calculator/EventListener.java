/*
 * Turns button clicks, long clicks and display key events into calls on a Logic. Delete, clear and
 * equals map to their own commands; any other Button inserts its label. Keys are handled as
 * follows: D-pad left and right are passed to Logic, '=', centre and enter evaluate, and up and
 * down call onUp and onDown, all on key release. setHandler must be called before any event
 * arrives.
 */
package com.syvavex.calculator;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

class EventListener implements View.OnKeyListener, 
							   View.OnClickListener, 
							   View.OnLongClickListener {
    /**
     * Null until setHandler is called; every handler calls it directly.
     */
    Logic mHandler;

    void setHandler(Logic h) {
        mHandler = h;
    }

    public void onClick(View button) {
        final int id = button.getId();
        
        if (id == R.id.del) {
            mHandler.onDelete();
        } else if (id == R.id.clear) {
            mHandler.onClear();
        } else if (id == R.id.equal) {
            mHandler.onEnter();
        } else if (button instanceof Button) {
            String txt = ((Button) button).getText().toString();
            
            // Labels of two or more characters get an opening parenthesis: "sin" is inserted as
            // "sin(", while "7" or "+" is inserted as is.
            if (txt.length() >= 2) {
                txt = txt + '(';
            }
            
            mHandler.insert(txt);
        }
    }

    /**
     * Only del handles a long press: it clears everything and consumes the event; every other view
     * returns false.
     */
    public boolean onLongClick(View button) {
        final int id = button.getId();
        boolean result;
       	
        if (id == R.id.del) {
            mHandler.onClear();
            result = true;
        } else {
        	result = false;
        }
        
        return result;
    }
	
    //---------------------------------------------------------------------------
    // View.OnKeyListener interface
    //---------------------------------------------------------------------------
    
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Defaults to true, so every branch except the last consumes the event, including
        // ACTION_MULTIPLE events with KEYCODE_UNKNOWN, which are dropped.
        boolean result = true;
        final int action = event.getAction();

        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || 
        	(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // Logic decides whether the horizontal move is consumed.
            result = mHandler.eatHorizontalMove(keyCode == KeyEvent.KEYCODE_DPAD_LEFT);
        } else if ((action == KeyEvent.ACTION_MULTIPLE) && 
        		   (keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
            // Ignored
        } else if (event.getUnicodeChar() == '=') {
            // Acting only on ACTION_UP evaluates once per press, while the matching ACTION_DOWN is
            // still consumed.
            if (action == KeyEvent.ACTION_UP) {
                mHandler.onEnter();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                   keyCode == KeyEvent.KEYCODE_DPAD_UP     ||
                   keyCode == KeyEvent.KEYCODE_DPAD_DOWN   ||
                   keyCode == KeyEvent.KEYCODE_ENTER) {
            if (action == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // evaluate.
                    mHandler.onEnter();
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    mHandler.onUp();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    mHandler.onDown();
                    break;
                }
            }
        } else {
            // Other keys are not consumed, so the display's own key handling processes them.
            result = false;
        }
        
        return result;
    }
}

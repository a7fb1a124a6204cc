/*
 * An autocomplete text field whose right compound drawable acts as a clear button. The constructor
 * saves the four compound drawables and hides the right one. A TextWatcher shows that drawable
 * only while text is present, and a touch listener clears the text when a touch is released over
 * it.
 */
package com.fennozo.ematchbiz.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * 自定义TextView 需为TextView设置属性：android:drawableRight
 */
public class SearchTextView extends AutoCompleteTextView {

    private Drawable[] compoundDrawables;
    private Drawable clearDrawable;
    private int clearDrawableWidth;

    public SearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Order is left, top, right, bottom; the right drawable must be set in the layout, since
        // its bounds are read below and a null entry would throw.
        compoundDrawables = getCompoundDrawables();
        clearDrawable = compoundDrawables[2];
        // Width of the tap zone measured from the right edge, e.g. a 32 px icon with 10 px right
        // padding and 8 px drawable padding gives 50 px.
        clearDrawableWidth = clearDrawable.getBounds().width() + this.getPaddingRight() + this.getCompoundDrawablePadding();
        displayClearDrawable(false);
        addTextChangedListener(new DisplayClearDrawableListener(this));
        setOnTouchListener(new ClickClearDrawableListener(this));
    }

    private void displayClearDrawable(boolean visible) {
        // The saved drawable stays in the array, so hiding passes null only for this call and
        // showing restores the same instance.
        setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1], visible ? compoundDrawables[2] : null, compoundDrawables[3]);
    }

    public static class DisplayClearDrawableListener implements TextWatcher {
        private final SearchTextView txt;

        DisplayClearDrawableListener(SearchTextView txt) {
            this.txt = txt;
        }

        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
           
        }

       
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
           
        }

        
        public void afterTextChanged(Editable s) {

        	// Also runs when the touch listener calls setText(""), which hides the icon again.
        	if(txt.getText().length()>0){
            	txt.displayClearDrawable(true);
            } else {
            	txt.displayClearDrawable(false);
            }
            
        }
    }

    public static class ClickClearDrawableListener implements OnTouchListener {
        private final SearchTextView txt;

        ClickClearDrawableListener(SearchTextView txt) {
            this.txt = txt;
        }

        
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                	int curX = (int) event.getX();
                    // X is relative to the view, so the zone is the rightmost clearDrawableWidth
                    // pixels.
                    if (curX > v.getWidth() - txt.clearDrawableWidth) {
                        if (!TextUtils.isEmpty(txt.getText())) {
                            txt.setText("");
                            int cacheInputType = txt.getInputType();
                            // The release event is replayed to the view while its input type is
                            // TYPE_NULL, then the saved input type is restored.
                            txt.setInputType(InputType.TYPE_NULL);
                            txt.onTouchEvent(event);
                            txt.setInputType(cacheInputType);
                        }
                    }
            }
            // Returning false leaves the event to the view's normal touch handling as well.
            return false;
        }
    }
}

// Replacement for ObservableGridView2, which the served android-observablescrollview 1.6.0 lacks: the
// library's ObservableGridView (headers, scroll callbacks) as the grid the requests screen inflates.
package com.github.ksoichiro.android.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;

public class ObservableGridView2 extends ObservableGridView {

    public ObservableGridView2(Context context) {
        super(context);
    }

    public ObservableGridView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableGridView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

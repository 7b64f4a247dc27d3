package pt.beware.wdaa.old_utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A filter category button whose selected state (text colour and icon) follows only the
 * category: the grid that holds it resets its children's selected state through setSelected,
 * which is ignored here; setSelected2 sets it.
 */
public class CategoryButton extends Button {

    public CategoryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelected2(boolean selected) {
        super.setSelected(selected);
    }

    @Override
    public void setSelected(boolean selected) {
    }
}

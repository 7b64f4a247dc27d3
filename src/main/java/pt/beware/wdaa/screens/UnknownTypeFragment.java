/*
 * Shows a single centred, padded text message that is given to instantiate. The message goes into
 * the argument bundle under MESSAGE, so onCreateView can read it back even after the fragment has
 * been recreated.
 */
package pt.beware.wdaa.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;

/** Stands in for a view the app cannot show: it only shows a message. */
public class UnknownTypeFragment extends Fragment {
    private static final String MESSAGE = "message";

    /**
     * The message must be set through this factory; a fragment built by the bare constructor has
     * no arguments for onCreateView to read.
     */
    public static Fragment instantiate(String message) {
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        Fragment fragment = new UnknownTypeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView text = new TextView(getContext());
        // 16 dp converted to pixels and applied to all four sides.
        int padding = ImageUtils.dp2px(16);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER);
        text.setText(getArguments().getString(MESSAGE));
        return text;
    }
}

/*
 * Holds reusable pieces for single-choice lists: DialogItem supplies a row label, SimpleDialogItem
 * is its plain form, and DialogAdapter binds items to content_level_row views that carry a check
 * image. The adapter does not change the selection on a tap; it reports the row to its listener,
 * and the check mark moves only when the caller sets lastSelectedPos and the rows are bound again.
 */
package pt.beware.wdaa.contentLevel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pt.beware.wdaa.R;
import pt.beware.wdaa.services.Configuration;

/**
 * The dialog form of the content level choice. Its list parts (rows with a check mark on the
 * dialog_content_level layout) are shared with the other choice dialogs.
 */
public class ContentLevelDialogFragment extends DialogFragment {

    public interface DialogItem {
        String getName();
    }

    public static class SimpleDialogItem implements DialogItem {
        private final String name;

        public SimpleDialogItem(int id, String name, boolean checked) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Single choice, the only kind its caller asks for: the row at lastSelectedPos is the checked
     * one, and the listener decides what a tap selects.
     */
    public static class DialogAdapter extends ArrayAdapter<DialogItem> {
        /**
         * -1 matches no position, so every row shows the unchecked image until a position is set.
         */
        private int lastSelectedPos = -1;
        @Nullable private OnItemClickListener listener;

        public DialogAdapter(Context context, List<DialogItem> items, boolean singleChoice) {
            super(context, 0, items);
        }

        public void setLastSelectedPos(int lastSelectedPos) {
            this.lastSelectedPos = lastSelectedPos;
        }

        public void setListener(@Nullable OnItemClickListener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses the recycled row when the list offers one, so every line below must reset
            // everything a previous item set.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.content_level_row, parent, false);
            final DialogItem item = getItem(position);

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(item.getName());
            // The color is read from Configuration each time a row is bound, rather than once.
            name.setTextColor(Configuration.getMainTextColor());

            ((ImageView) view.findViewById(R.id.switcher))
                    .setImageResource(position == lastSelectedPos ? R.drawable.checkselected3x : R.drawable.checkbig3x);

            // Replaced on every bind because it captures position and item; a recycled row keeping
            // its old listener would report the item it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onItemClicked(position, item, true);
                }
            });
            return view;
        }

        public interface OnItemClickListener {
            void onItemClicked(int pos, DialogItem item, boolean checked);
        }
    }
}

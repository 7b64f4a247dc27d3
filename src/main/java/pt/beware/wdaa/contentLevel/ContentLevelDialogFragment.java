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
        int getId();

        String getName();

        boolean isChecked();

        void setChecked(boolean checked);
    }

    public static class SimpleDialogItem implements DialogItem {
        private final int id;
        private final String name;
        private boolean checked;

        public SimpleDialogItem(int id, String name, boolean checked) {
            this.id = id;
            this.name = name;
            this.checked = checked;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    /**
     * Single choice: the row at lastSelectedPos is the checked one, and the listener decides what a
     * tap selects. Multiple choice: a tap toggles the item.
     */
    public static class DialogAdapter extends ArrayAdapter<DialogItem> {
        private final boolean singleChoice;
        private int lastSelectedPos = -1;
        @Nullable private OnItemClickListener listener;

        public DialogAdapter(Context context, List<DialogItem> items, boolean singleChoice) {
            super(context, 0, items);
            this.singleChoice = singleChoice;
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
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.content_level_row, parent, false);
            final DialogItem item = getItem(position);

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(item.getName());
            name.setTextColor(Configuration.getMainTextColor());

            boolean checked = singleChoice ? position == lastSelectedPos : item.isChecked();
            ((ImageView) view.findViewById(R.id.switcher))
                    .setImageResource(checked ? R.drawable.checkselected3x : R.drawable.checkbig3x);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked;
                    if (singleChoice) {
                        checked = true;
                    } else {
                        item.setChecked(!item.isChecked());
                        checked = item.isChecked();
                        notifyDataSetChanged();
                    }
                    if (listener != null) listener.onItemClicked(position, item, checked);
                }
            });
            return view;
        }

        public interface OnItemClickListener {
            void onItemClicked(int pos, DialogItem item, boolean checked);
        }
    }
}

/*
 * Shows the configured trip profiles as a single-choice list in a dialog, with the profile whose
 * id is in the Registry checked first. Clicking an item only moves the selection. Save calls the
 * listener with the selected profile only if some item was clicked; otherwise it just dismisses.
 */
package pt.beware.wdaa.tripProfile;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.contentLevel.ContentLevelDialogFragment;
import pt.beware.wdaa.services.Configuration;

public class TripProfileDialogFragment extends DialogFragment {

    private static final String TAG = "TripProfileDialogFragment";
    private OnSaveListener mSaveListener;
    private List<Configuration.TripProfile> tripProfileList;
    private Button saveBtn;
    /**
     * Set on any item click, even a click on the row that was already checked, so Save then
     * reports that profile.
     */
    private boolean changed;
    /**
     * Index into tripProfileList. It stays 0 when no profile matches the Registry id.
     */
    private int selectedPos;

    public TripProfileDialogFragment() {
    }

    /**
     * Creates the dialog with the given arguments; onViewCreated reads none of them.
     */
    public static TripProfileDialogFragment newInstance(Bundle args) {
        final TripProfileDialogFragment f = new TripProfileDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the content-level dialog layout, which supplies the button and list ids looked up
        // below.
        return inflater.inflate(R.layout.dialog_content_level, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A copy is taken so the indices used by the adapter and by Save refer to one fixed list.
        tripProfileList = new ArrayList<>(Configuration.getConfiguration().getTripProfiles());

        saveBtn = (Button) view.findViewById(R.id.button);
        saveBtn.setTextColor(Configuration.getSubtitleColor());
        saveBtn.setText("Save");
        saveBtn.setBackgroundColor(Configuration.getMainColor());
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no click, the dialog closes without calling the listener.
                if (!changed) {
                    dismiss();
                } else {
                    if (mSaveListener != null) {
                        mSaveListener.onSaveClickListener(tripProfileList.get(selectedPos));
                    }
                    dismiss();
                }
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.list);

        List<ContentLevelDialogFragment.DialogItem> dialogItems = new ArrayList<>();


        for (int i = 0; i < tripProfileList.size(); i++) {
            Configuration.TripProfile tp = tripProfileList.get(i);
            // Integer.valueOf throws NumberFormatException if the stored id string is not numeric;
            // the last matching index wins.
            if (tp.getId() == Integer.valueOf(Registry.getTripProfileIdStr()))
                selectedPos = i;
            dialogItems.add(new ContentLevelDialogFragment.SimpleDialogItem(tp.getId(), tp.getName(), false));
        }

        final ContentLevelDialogFragment.DialogAdapter adapter = new ContentLevelDialogFragment.DialogAdapter(getActivity(), dialogItems, true);
        // Checks the current profile before any click.
        adapter.setLastSelectedPos(selectedPos);
        adapter.setListener(new ContentLevelDialogFragment.DialogAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int pos, ContentLevelDialogFragment.DialogItem item, boolean checked) {
                changed = true;
                adapter.setLastSelectedPos(pos);
                adapter.notifyDataSetChanged();
                // Records the index Save will read. The adapter's own selection is updated first
                // so the list redraws the new check.
                selectedPos = pos;
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * With no listener set, Save only dismisses the dialog.
     */
    public void setSaveListener(OnSaveListener newListener) {
        mSaveListener = newListener;
    }
    public interface OnSaveListener {
        public void onSaveClickListener(Configuration.TripProfile selectedTripProfile);
    }
}

/*
 * Shows a list of entity members, optionally topped by a collapsible description header, and
 * passes each row tap to a supplied listener. The factory methods set the listener and either a
 * location or an explicit member list with header text. initList runs from onViewCreated and picks
 * where the members come from: first an explicit list, then the location's members, then the
 * current Entity's members. It wraps them in EntitiesListAdapter items and maps each clicked item
 * back to its original member. After layout the header is measured; if it is too tall it is
 * clipped and an expand button animates it open.
 */
package pt.beware.wdaa.b2b.View;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.List;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.chooseEntity.EntitiesListAdapter;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.entity.BaseFragment;
import pt.beware.wdaa.entity.EntityMember;
import pt.beware.wdaa.services.Entity;

public class ChooseMembersFragment extends BaseFragment {
    private static final String TAG = "ChooseDestinationFragment";

    private ChooseMembersAdapter.OnClickListener mClickListener;

    private ObservableListView listView;

    private Entity.Location location;
    private List<EntityMember> members;
    private String headerText;

    /**
     * Members are taken from this location when the view is created; a null location makes
     * initList fall back to the current Entity's members. No header text is set, so no description
     * header appears.
     */
    public static ChooseMembersFragment newInstance(@Nullable Entity.Location location, ChooseMembersAdapter.OnClickListener locationClickListener) {
        ChooseMembersFragment fragment = new ChooseMembersFragment();
        fragment.setClickListener(locationClickListener);
        fragment.setLocation(location);
        return fragment;
    }

    /**
     * Passes a null header, so the list shows without a description header.
     */
    public static ChooseMembersFragment newInstance(List<EntityMember> membersList, ChooseMembersAdapter.OnClickListener locationClickListener) {
        return newInstance(null, membersList, locationClickListener);
    }

    /**
     * An explicit member list takes precedence over any location in initList; a null headerText
     * skips the header entirely.
     */
    public static ChooseMembersFragment newInstance(String headerText, List<EntityMember> membersList, ChooseMembersAdapter.OnClickListener locationClickListener) {
        ChooseMembersFragment fragment = new ChooseMembersFragment();
        fragment.setClickListener(locationClickListener);
        fragment.members = membersList;
        fragment.headerText = headerText;
        return fragment;
    }

    /**
     * Reads the current Entity once, using its description as the header and its members as the
     * list.
     */
    public static ChooseMembersFragment newInstance(ChooseMembersAdapter.OnClickListener locationClickListener) {
        final Entity entity = Entity.getEntity();
        return newInstance(entity.getDescription(), entity.getEntityMembers(), locationClickListener);
    }

    public void setClickListener(ChooseMembersAdapter.OnClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void setLocation(Entity.Location locationsList) {
        location = locationsList;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_rounded_observable, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listView must be assigned here before initList, which uses it for the adapter and
        // header.
        listView = (ObservableListView) view.findViewById(R.id.list);
        ViewUtils.setPaddingTop(listView, 0);

        initList();
    }

    @SuppressWarnings("ConstantConditions")
    private void initList() {
        // A member list set by a factory method wins; otherwise the location's members are used,
        // and with no location the current Entity's members.
        if (members == null) {
            if (location == null) {
                members = Entity.getEntity().getEntityMembers();
            } else {
                members = location.getMembers();
            };
        };

        final EntitiesListAdapter adapter = new EntitiesListAdapter(getActivity(), null, EntitiesListAdapter.EntityItem.convertMembers(members));
        adapter.setListener(new EntitiesListAdapter.OnEntityClick() {
            @Override public void onEntityClicked(EntitiesListAdapter.EntityItem entity) {
                // The listener is optional, so taps are ignored when none was set.
                if (mClickListener != null) mClickListener.onMemberClicked(entity.getOriginalMember());
            }
        });

        addHeaderIfNeeded(listView, (ViewGroup) listView.getParent());

        // The header is only built when header text exists, so the member-list and location
        // factory paths show a plain list.
        if (headerText != null) {
            View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.expandable_description, listView, false);

            final Button expandView = ((Button) headerView.findViewById(R.id.expand));
            TextView textView = ((TextView) headerView.findViewById(R.id.text));
            textView.setTextColor(BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT));
            textView.setText(headerText);

            // The header is added before setAdapter at the end of initList, an order that older
            // ListView versions require.
            listView.addHeaderView(headerView);

            // The height is read after global layout, because before layout the text view has no
            // measured size.
            CodeUtils.runOnGlobalLayout(textView, new CodeUtils.RunnableWithView<TextView>() {
                @Override public void run(final TextView view) {
                    final int measuredHeight = view.getMeasuredHeight();
                    // Text measuring 200dp is clipped to 125dp and gets the expand button, while
                    // text measuring 140dp stays full height and the button is hidden. Collapsing
                    // therefore always hides more than 25dp of text.
                    if (measuredHeight > ImageUtils.dp2px(150)) {
                        final int initial_height = ImageUtils.dp2px(125);
                        ViewUtils.setLayoutHeight(view, initial_height);
                        expandView.setTextColor(BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT));
                        expandView.setVisibility(View.VISIBLE);
                        // The gradient runs from transparent to white, so the clipped bottom of
                        // the text fades behind the button.
                        expandView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                                Color.parseColor("#00FFFFFF"),
                                Color.WHITE,
                                Color.WHITE,
                                Color.WHITE,
                        }));
                        expandView.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(final View v) {
                                final Animation a = new Animation() {
                                    @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        // The height grows linearly from the clipped height to the
                                        // measured height, e.g. 300px to 600px gives 450px at half
                                        // time. At the final frame it switches to WRAP_CONTENT
                                        // instead of a fixed value. The button fades out over the
                                        // same time.
                                        view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (initial_height + (measuredHeight - initial_height) * interpolatedTime);
                                        view.requestLayout();
                                        v.setAlpha(1 - interpolatedTime);
                                    }

                                    // Returning true tells the animation framework the view's
                                    // bounds change, so surrounding layout is redrawn each frame.
                                    @Override public boolean willChangeBounds() { return true; }
                                };
                                a.setDuration(250);
                                view.startAnimation(a);
                            }
                        });
                    } else {
                        expandView.setVisibility(View.GONE);
                    }
                }
            });
        }

        listView.setAdapter(adapter);
    }
}

/*
 * Shows the current entity's contacts, minus booking-mail ones, as a list where each row shows an
 * icon or a name and the contact text, and a tap opens the contact's URL. The fragment registers
 * on the default EventBus when its view is created and unregisters when the view is destroyed;
 * each SetScrollListenerEvent scrolls the list back to the top. Rows are recycled through a holder
 * that keeps the layout's original gravities, so web-link rows can switch to a centred single-line
 * look and back. Unfurlable URLs are resolved in the background, and the result replaces a row's
 * text only if that row still shows the same contact.
 */
package pt.beware.wdaa.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UrlUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.services.Entity;

public class ContactsFragment extends BaseFragment {

    private ObservableListView list;
    private EventBus mBus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so each created view is paired with
        // one unregister; the activity's scroll events reach onEventMainThread through this bus.
        mBus = EventBus.getDefault();
        mBus.register(this);

        Log.i(TAG, "Loading Contacts");


        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list = (ObservableListView) view.findViewById(R.id.scrollview);

        addHeaderIfNeeded(list, (ViewGroup) view.findViewById(R.id.root));

        // The adapter gets a list object of its own, separate from the entity's contact
        // collection.
        list.setAdapter(new ContactsAdapter(getActivity(), new ArrayList<>(getContacts())));
    }

    @Override
    public void onDestroyView() {
        mBus.unregister(this);
        super.onDestroyView();
    }

    /**
     * Copies the entity's contacts and filters the copy in place, so the entity's own collection
     * is untouched. Example: types Coordinates, BookingMail, Social give a list of Coordinates and
     * Social, in their original order.
     */
    public static ArrayList<Entity.Contact> getContacts() {
        ArrayList<Entity.Contact> contacts = new ArrayList<>(Entity.getEntity().getContacts());
        CollectionUtils.filter(contacts, new Predicate<Entity.Contact>() {
            @Override
            public boolean evaluate(Entity.Contact object) {
                // Returning true keeps the contact, so only BookingMail entries are removed;
                // comparing enum constants with != keeps a contact whose type is null.
                return Entity.Contact.Type.BookingMail != object.getType();
            }
        });
        return contacts;
    }

    /**
     * Before Lollipop an ImageView has no tint list, so the loaded bitmap is wrapped in a drawable
     * and tinted after loading; from Lollipop the icon loads normally and a colour state list on
     * the view applies the tint.
     */
    private void displayTintedIcon(String url, final ImageView imageView, final int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UIL.display(url, imageView, 0, new SimpleImageLoadingListener() {
                @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
                    ImageUtils.tint(drawable, color);
                    imageView.setImageDrawable(drawable);
                }
            });

        } else {
            UIL.displayIcon(url, imageView);
            imageView.setImageTintList(ResourceUtils.createDualColorStateList(color, 0, -1));
        }
    }

    /**
     * Any scroll event from the activity, whatever its position or scroll values, sends this list
     * smoothly back to its first row.
     */
    public void onEventMainThread(EntityActivity.SetScrollListenerEvent e) {
        list.smoothScrollToPosition(0);
    }


    class ContactsAdapter extends CFArrayAdapter<Entity.Contact> {

        ContactsAdapter(Context context, List<Entity.Contact> objects) {
            super(context, objects);
        }

        /**
         * Caches a row's views plus the gravities the inflated layout gave the icon and
         * description, so a row changed for a web link can be restored later.
         */
        class ContactHolder {
            ImageView icon;
            TextView description;
            TextView title;
            int iconGravity;
            int descriptionGravity;
            /**
             * Set by setImage on every bind: true tints the icon with the theme colour, false
             * shows it in its own colours.
             */
            private boolean shouldPaint;

            public void setShouldPaint(boolean shouldPaint) {
                this.shouldPaint = shouldPaint;
            }
        }

        /**
         * A new row inflates contact_item, fills a holder and themes both texts; a recycled row
         * takes its holder from the tag. Every bind then resets icon, text, line mode, gravity and
         * click handling, because a recycled row still carries the previous contact's state.
         */
        @Override
        @Nullable
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewGroup view;
            if (convertView == null) {
                view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.contact_item, parent, false);
                ContactHolder holder = new ContactHolder();
                holder.icon = (ImageView) view.findViewById(R.id.imagekey);
                holder.title = (TextView) view.findViewById(R.id.key);
                holder.description = (TextView) view.findViewById(R.id.value);
                // Read once per inflated row, before any bind changes them, so these are the
                // layout's own values.
                holder.iconGravity = ((LinearLayout.LayoutParams) holder.icon.getLayoutParams()).gravity;
                holder.descriptionGravity = ((LinearLayout.LayoutParams) holder.description.getLayoutParams()).gravity;

                BaseApp.theme().setupBody(holder.title);
                BaseApp.theme().setupBody(holder.description);

                view.setTag(holder);
            } else {
                view = (ViewGroup) convertView;
            }

            ContactHolder holder = (ContactHolder) view.getTag();
            final Entity.Contact contact = getItem(position);
            String multimedia = contact.getMultimedia();

            setImage(holder, multimedia, contact.getName(), contact.getType());

            holder.description.setText(contact.getContact());

            // Runs after setText so that, if the URL unfurls, the resolved address later
            // overwrites the raw contact text.
            tryBackgroundUnfurl(contact, holder.description);

            // StringUtils.startsWith returns false for a null URL. URLs starting with http (https
            // too) get one ellipsized line centred with the icon; other rows return to multi-line
            // text and the saved gravities, and both branches are needed because a recycled row
            // may keep the other mode.
            if (StringUtils.startsWith(contact.getURL(), "http")) {
                holder.description.setSingleLine();
                holder.description.setEllipsize(TextUtils.TruncateAt.END);
                ((LinearLayout.LayoutParams) holder.icon.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
                ((LinearLayout.LayoutParams) holder.description.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            } else {
                holder.description.setSingleLine(false);
                holder.description.setEllipsize(null);
                ((LinearLayout.LayoutParams) holder.icon.getLayoutParams()).gravity = holder.iconGravity;
                ((LinearLayout.LayoutParams) holder.description.getLayoutParams()).gravity = holder.descriptionGravity;
            }

            if (BaseApp.useCustomTypeFaceOnBody()) {
                TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, holder.description);
            }

            final String url = contact.getURL();
            // A contact without a URL gets no listener and is made non-clickable, clearing
            // whatever a recycled row carried.
            if (url != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unfurlable URLs are resolved again on each tap and the resolved address
                        // is opened when that task finishes; other URLs are opened directly.
                        if (UrlUtils.canUnfurl(url)) {
                            UrlUtils.unfurlTask(url, true).continueWith(new Continuation<String, Object>() {
                                @Nullable @Override
                                public Object then(Task<String> task) throws Exception {
                                    UrlUtils.tryAll(getActivity(), task.getResult());
                                    return null;
                                }
                            });
                        } else {
                            UrlUtils.tryAll(getActivity(), url);
                        }
                    }
                });
            } else {
                view.setOnClickListener(null);
                view.setClickable(false);
            }

            return view;
        }

        /**
         * Tags the text view with its contact before starting the unfurl. The continuation runs on
         * the UI thread and writes only if the tag is still the same contact object, so a row
         * rebound to another contact meanwhile keeps its new text.
         */
        protected void tryBackgroundUnfurl(final Entity.Contact contact, final TextView childT) {
            final String url = contact.getURL();
            childT.setTag(contact);
            if (UrlUtils.canUnfurl(url)) {
                UrlUtils.unfurlTask(url, true).continueWith(new Continuation<String, Void>() {
                    @Override
                    public Void then(Task<String> task) throws Exception {
                        if (childT.getTag() != contact) {
                            return null;
                        }
                        childT.setText(UrlUtils.simplifyUrlForDisplay(task.getResult()));
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }
        }

        /**
         * Social and Review icons keep their own colours; every other type is tinted with the
         * theme colour over white. Without a multimedia URL the icon is cleared and the contact's
         * name shown instead. Example: a Review contact with an icon URL hides its title and loads
         * the icon untinted.
         */
        private void setImage(ContactHolder holder, String url, String name, Entity.Contact.Type type) {
            if (!type.equals(Entity.Contact.Type.Social) && !type.equals(Entity.Contact.Type.Review)) {
                holder.setShouldPaint(true);
            } else {
                holder.setShouldPaint(false);
            }

            if (StringUtils.isEmpty(url)) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(name);
                holder.icon.setImageDrawable(null);
            } else {
                holder.title.setVisibility(View.GONE);
                if (holder.shouldPaint == true) {
                    displayTintedIcon(url, holder.icon, BaseApp.theme().colorOverWhite());
                } else {
                    UIL.displayIcon(url, holder.icon);
                    // Clears a tint left by an earlier tinted bind of this recycled view;
                    // setImageTintList exists only from Lollipop.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        holder.icon.setImageTintList(null);
                    }
                }
            }
        }
    }
}

/*
 * Hosts one request screen under a navigation bar. The extras built by getIntent carry a request
 * type id, a URL or both, and onCreate turns them into a title plus either a web view or a form
 * fragment. A URL takes precedence over a form, and a type id with no configured form ends the
 * activity. The static helpers scan the current entity's requests for the accommodation type.
 */
package pt.beware.wdaa.common.Requests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.Log;

import junit.framework.Assert;

import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Views.WebViewFragment;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class RequestFormActivity extends CFActivity {
	
	private NavBar navBar;
	/**
	 * Request type id that getAccommodationRequest searches for.
	 */
	public static final int ACCOMMODATION_ID = 8;
	
	@NonNull
	public static Intent getIntent(Context context, Entity.EntityRequest request) {
		Intent intent = new Intent(context, RequestFormActivity.class);
		// Only the type id and URL are copied into these extras; title and content type and id are
		// not set here.
		intent.putExtras(RequestsFormFragment.builder()
		                                     .requestTypeId(request.getRequestTypeId())
		                                     .requestURL(request.getRequestURL())
		                                     .build());
		return intent;
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_navbar_fragment);
        // navBar must be assigned before the setTitle calls below, because the override forwards
        // every title to it.
        navBar = (NavBar) findViewById(R.id.navbar);
        navBar.noButtons();
        navBar.setDefaultBackButton();
        navBar.setSpaceOnRight();
        navBar.setDefaultColors();
        navBar.getTitleView().setGravity(Gravity.CENTER);

		final RequestsFormFragment.Builder args = RequestsFormFragment.builderWithBundle(getIntent().getExtras());
		Integer requestTypeId = args.requestTypeId();
		String requestURL = args.requestURL();
		String title = args.title();

		if (requestTypeId == null && requestURL == null) {
			Assert.fail("Request Type Id and URL are null!");
			finish();

		} else {
			Configuration.RequestType form = null;
			if (requestTypeId != null) {
				form = Configuration.getConfiguration().getRequestTypeById(requestTypeId);
			}

			if (form == null) {
				setTitle(title);
			} else {
				// An explicit title wins; defaultString falls back to the form's name only when
				// title is null.
				setTitle(StringUtils.defaultString(title, form.getName()));
			}

			// Both branches that add a fragment are skipped here, because adding again would put a
			// second fragment into the container.
			if (savedInstanceState != null && (requestURL != null || form != null)) {
				// The fragment manager restores the fragment that was shown before recreation.

			} else if (requestURL != null) {
				// Statistics are recorded before the fragment is added, in both the web branch and
				// the form branch.
				StatisticConstants.Requests.openWeb(args.contentType(), args.contentId());
				setFragment(WebViewFragment.newInstance(requestURL));
				
			} else if (form == null) {
				Log.w(TAG, "NO FORM TYPE " + requestTypeId);
				finish();
				
			} else {
				StatisticConstants.Requests.openForm(args.contentType(), args.contentId());
				setFragment(RequestsFormFragment.newInstance(args.build()));
			}
		}
	}

	private void setFragment(Fragment fragment) {
		// The fragment is added into R.id.container, not swapped in with replace.
		getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
	}

	@Nullable public static Entity.EntityRequest getAccommodationRequest() {
		// Returns the first request whose type id equals ACCOMMODATION_ID, or null when none
		// matches or the list is empty.
		for (Entity.EntityRequest request : Entity.getEntity().getEntityRequests()) {
			if (request.getRequestTypeId() == ACCOMMODATION_ID) {
				return request;
			}
		}
		return null;
	}

	public static boolean hasBooking() {
		return getAccommodationRequest() != null;
	}

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // super runs first, so the activity title and the nav bar show the same text.
        navBar.setTitle(title);
    }
}

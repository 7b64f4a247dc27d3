/*
 * Shows one full-page onboarding picture. newInstance must get a bundle holding an int drawable id
 * under Constants.IMAGE_RES_ID, which onCreateView reads each time the view is built.
 */
package pt.beware.wdaa.onBoarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import pt.beware.wdaa.concierge.Utils.Constants;

/** One onboarding page: the picture whose drawable id is in the "image_res_id" argument, filling the page. */
public class OnBoardingFragment extends Fragment {
    public static Fragment newInstance(Bundle args) {
        Fragment fragment = new OnBoardingFragment();
        // Arguments are kept when the fragment is recreated, unlike constructor parameters, so the
        // drawable id travels here.
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        // CENTER_CROP scales the picture to cover the whole page without distorting it, cropping
        // whatever overflows.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(getArguments().getInt(Constants.IMAGE_RES_ID));
        return image;
    }
}

/*
 * Shows an introduction screen for a shared-inbox feature. It records an analytics event on
 * opening and wires the learn-more button to open an external page, with a user id appended when
 * needed. It also fills four feature images chosen for dark or light theme. Each image is decoded
 * in two passes, so large drawables are downsampled toward 500 pixels before display.
 */
package io.dallelin.android.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentSupportIntroBinding;

import managers.CanaryCoreThemeManager;

import shared.CCAnalyticsManager;

public class SupportIntroFragment extends CCFragment {

    FragmentSupportIntroBinding outlets;

    // ------------------------------------------------------------------------|
    // MARK: - Helpers -
    // ------------------------------------------------------------------------|

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Reads the full-size dimensions left by the bounds-only decode. For a 2000x1600 image and
        // a 500x500 request, the halves are 1000x800. The loop doubles 1 to 2, then stops because
        // 800/2 = 400 is below 500, giving 2 and a 1000x800 bitmap. An image no larger than the
        // request on both sides keeps 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private void setImage(ImageView view, int id) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight. No pixels are allocated, and the
        // returned bitmap is ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), id, options);

        options.inSampleSize = calculateInSampleSize(options, 500, 500);

        // The second pass decodes the pixels, scaled down by the power-of-two factor just
        // computed.
        options.inJustDecodeBounds = false;
        view.setImageBitmap(BitmapFactory.decodeResource(getResources(), id, options));
    }

    // ------------------------------------------------------------------------|
    // MARK: - UI -
    // ------------------------------------------------------------------------|

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentSupportIntroBinding.inflate(inflater, container, false);
        CoordinatorLayout fragment = outlets.getRoot();

        CCAnalyticsManager.kAnalytics().recordGoogleAnalyticsEvent("openAddSharedInboxAndroid");

        outlets.learnMore.setOnClickListener(ctx -> {
            CCAnalyticsManager.kAnalytics().recordGoogleAnalyticsEvent("openLearnMoreAboutSharedInboxAndroid");
            // The analytics manager decides whether a user id is appended, and the context manager
            // then opens the link.
            String url = CCAnalyticsManager.kAnalytics().appendUidInUrlIfNeeded("https://sharedinbox.example");
            CanaryCoreContextManager.kContext().openUri(url);
        });

        // Each of the four image views is paired with one specific drawable for the current theme.
        if(CanaryCoreThemeManager.kTheme().isDarkMode()) {
            setImage(outlets.sharedInbox, R.drawable.sharedinbox_1_dark);
            setImage(outlets.aiChatbot, R.drawable.sharedinbox_3_dark);
            setImage(outlets.ticketing, R.drawable.sharedinbox_2_dark);
            setImage(outlets.csat, R.drawable.sharedinbox_4_dark);
        }  else {
            setImage(outlets.sharedInbox, R.drawable.sharedinbox_1_light);
            setImage(outlets.aiChatbot, R.drawable.sharedinbox_3_light);
            setImage(outlets.ticketing, R.drawable.sharedinbox_2_light);
            setImage(outlets.csat, R.drawable.sharedinbox_4_light);
        }

        return fragment;
    }
}

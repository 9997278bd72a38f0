/*
 * Shows a dashboard list through DashboardAdapter, with the list kind chosen by an int type. The
 * type is looked up in CanaryCoreFragmentManager by the fragment's uuid. The uuid comes from the
 * constructor or from saved instance state, and is saved again in onSaveInstanceState. For type 2
 * without a purchase or a valid trial, the adapter is told to limit actions and a text with a
 * clickable upgrade link is shown. onResumeFragment refreshes the adapter's progress and, for type
 * 0, records the dashboard event three seconds later.
 */
package io.dallelin.android.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import async.DelayedExecutor;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.DashboardAdapter;
import io.dallelin.android.databinding.FragmentDashboardBinding;

import java.util.concurrent.TimeUnit;

import managers.CanaryCoreEventsManager;
import managers.CanaryCoreFragmentManager;
import managers.CanaryCoreThemeManager;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCPurchaseManager;

@SuppressWarnings("ALL")
public class DashboardFragment extends CCFragment {

    DashboardAdapter adapter;
    FragmentDashboardBinding outlets;

    private static final String Fragment_UID = "Fragment Uid";
    String uuid;
    public boolean fromBottomNavBar;

    public DashboardFragment() {
    }

    public DashboardFragment(String uuid) {
        this.uuid = uuid;
    }

    public DashboardFragment(boolean fromBottomNavBar) {

        this.fromBottomNavBar = fromBottomNavBar;
    }

    /**
     * Joins the three trimmed localized parts with single spaces, then makes only the middle part
     * clickable. For example, "Only 3 left." + "Upgrade" + "for more." gives "Only 3 left. Upgrade
     * for more.", where indexOf finds "Upgrade" at 13 and end is 13 + 7 = 20. indexOf is never -1,
     * because the clickable text is inserted verbatim, but it returns the first match, so an equal
     * phrase earlier in part one would take the span.
     */
    private void updateString(){
        String limitedText = CCLocalizationManager.STR(R.string.Limited_text_part1);
        String clickableText = CCLocalizationManager.STR(R.string.Limited_text_upgrade).trim();
        String paidText = CCLocalizationManager.STR(R.string.Limited_text_part2);
        String fullText = limitedText.trim() + " " + clickableText.trim() + " " + paidText.trim();

        SpannableString spannableString = new SpannableString(fullText);
        // On Android 12 and later the text color comes from the system neutral palette, picked by
        // dark mode. Older versions use the app's textColor.
        int textColor = ContextCompat.getColor(getContext(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (CanaryCoreThemeManager.kTheme().isDarkMode() ? android.R.color.system_neutral2_200 : android.R.color.system_neutral2_700) : R.color.textColor);
        // Colors the whole text first. The clickable span's own draw state then recolors its part
        // with the highlight color.
        spannableString.setSpan(new ForegroundColorSpan(textColor), 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                CanaryCorePanesManager.kPanes().showPremiumPane();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Removes the default link underline.
                ds.setUnderlineText(false);
                int highlightColor = ContextCompat.getColor(getContext(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (CanaryCoreThemeManager.kTheme().isDarkMode() ? android.R.color.system_accent1_200 : android.R.color.system_accent1_600) : R.color.highlightColor);
                ds.setColor(highlightColor);
            }
        };

        int start = fullText.indexOf(clickableText);
        int end = start + clickableText.length();
        spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        outlets.upgradeText.setText(spannableString);
        // Without LinkMovementMethod, taps on the ClickableSpan would not reach onClick.
        outlets.upgradeText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        outlets = FragmentDashboardBinding.inflate(inflater, container, false);
        View root = outlets.getRoot();
        boolean shouldLimitActions = false;

        // The saved uuid is used only when no constructor supplied one, so a recreated fragment
        // keeps its list type.
        if (uuid == null && savedInstanceState != null){
            uuid = savedInstanceState.getString(Fragment_UID);
        }

        int type = 0;

        // type stays 0 when there is no uuid or no entry is stored for it. Otherwise the stored
        // object is cast to int.
        if (uuid != null && CanaryCoreFragmentManager.kFragment().get(uuid) != null) {
            type = (int) CanaryCoreFragmentManager.kFragment().get(uuid);
        }

        // Only type 2 is gated. For other types the upgrade text keeps its visibility from the
        // layout.
        if (type == 2){
            if (!CCPurchaseManager.kPurchase().hasPurchased() && !CCPurchaseManager.kPurchase().isTrialValid()){
                CCLog.d("DashboardFragment", "Limiting Read Receipts");
                shouldLimitActions = true;
                outlets.upgradeText.setVisibility(View.VISIBLE);
                updateString();
            } else{
                CCLog.d("DashboardFragment", "Unlimited Read Receipts");
                outlets.upgradeText.setVisibility(View.GONE);
            }
        }

        // The adapter is created after the gate, so it receives the final shouldLimitActions
        // value.
        adapter = new DashboardAdapter(type, this, shouldLimitActions);
        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(root.getContext()));
        outlets.recyclerview.setAdapter(adapter);

        // When hosted by the bottom navigation bar, the fragment skips the back arrow, toolbar
        // theming and system-bar insets.
        if (!fromBottomNavBar) {
            outlets.toolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            outlets.toolBar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
            CanaryCoreThemeManager.kTheme().applyThemeForToolbar(getContext(), outlets.toolBar);
            CanaryCorePanesManager.kPanes().implementSystemBarInsets(outlets.recyclerview);
        }


        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("DashboardFragment", getContext());
    }

    @Override
    public void onResumeFragment() {
        // adapter.type is read when the task runs three seconds later, not at scheduling time.
        DelayedExecutor.getInstance().executeDelayed(() -> {
            if (adapter.type == 0){
                CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventDashboard);
            }
        }, 3L, TimeUnit.SECONDS);

        // Runs immediately, unlike the delayed event above.
        adapter.updateProgress();
    }

    /**
     * Needs outlets, so it works only after onCreateView.
     */
    public void setTitle(String title) {
        outlets.toolBar.setTitle(title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the uuid lets onCreateView restore the same type after recreation.
        outState.putString(Fragment_UID, uuid);
        super.onSaveInstanceState(outState);
    }
}

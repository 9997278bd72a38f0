/*
 * Supplies the free-trial screen's list with a fixed set of nine feature rows, each a
 * CCGetStartedFeature with localized title and description, an icon and a tint color. The list is
 * built once in the constructor and never changes, so getItemCount and onBindViewHolder only read
 * it. Rows reuse the shared get-started feature layout, but onCreateViewHolder overrides its row
 * spacing, icon size and text indent in code, converting dp to pixels through the dp helper.
 */
package io.dallelin.android.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.holders.GetStartedViewHolder;
import io.dallelin.android.objects.CCGetStartedFeature;

import java.util.ArrayList;

import shared.CCLocalizationManager;

public class FreeTrialFeatureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept to pass into every GetStartedViewHolder; inflation itself uses the parent's context
     * instead.
     */
    private final Context context;
    /**
     * Order here is display order: position n in the RecyclerView binds element n.
     */
    private final ArrayList<CCGetStartedFeature> featureList;

    public FreeTrialFeatureAdapter(Context context) {
        this.context = context;
        this.featureList = new ArrayList<>();

        // Unlike the other get-started adapters, each entry here also carries a color resource as
        // a fourth argument.
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.Priority_Support), CCLocalizationManager.STR(R.string.Dedicated_help_when_you_need_it), R.drawable.ic_chat_bubble_24px, R.color.systemGreenColor));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.AI_Copilot), CCLocalizationManager.STR(R.string.Compose_summarize_and_search_with_AI), R.drawable.ic_baseline_auto_fix_high_24, R.color.systemBlueColor));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.Read_Receipts), CCLocalizationManager.STR(R.string.Know_the_moment_your_emails_are_read), R.drawable.round_read_24, R.color.systemGreenColor));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.Send_Later), CCLocalizationManager.STR(R.string.Schedule_emails_for_the_perfect_time), R.drawable.schedule_send_24px, R.color.systemBlueColor));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.Inbox_Cleaner), CCLocalizationManager.STR(R.string.Clear_the_noise_with_a_single_tap), R.drawable.ic_rule_black_24dp, R.color.systemBlueColor));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.Advanced_Customization), CCLocalizationManager.STR(R.string.Tailor_Canary_to_the_way_you_work), R.drawable.ic_advance_customization_24px, R.color.systemPinkColor));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.PGP_SecureSend_Encryption), CCLocalizationManager.STR(R.string.End_to_end_encrypted_email_built_in), R.drawable.ic_lock_outline_24px, R.color.systemBlueColor));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.Impersonation_Detection), CCLocalizationManager.STR(R.string.Stay_protected_from_email_spoofing), R.drawable.ic_shield_person_24px, R.color.systemGreenColor));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.Misdirection_Prevention), CCLocalizationManager.STR(R.string.Block_emails_designed_to_mislead_you), R.drawable.ic_mail_lock_24px, R.color.systemOrangeColor));
    }

    @Override
    public int getItemCount() {
        return featureList.size();
    }

    /**
     * Converts density-independent pixels to whole pixels for the view's display: applyDimension
     * multiplies by the display density and the int cast truncates, so 12 dp at density 1.75 gives
     * 21 px, and 24 dp at 2.0 gives 48 px.
     */
    private static int dp(View v, int dp) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp,
            v.getResources().getDisplayMetrics()
        );
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns GetStartedViewHolder.
        GetStartedViewHolder viewHolder = (GetStartedViewHolder) holder;
        CCGetStartedFeature feature = featureList.get(position);
        viewHolder.updateWithFeature(feature);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false makes the inflater create layout params of the
        // parent's type without adding the row, which the RecyclerView does itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_holder_get_started_feature_item, parent, false);

        // The cast requires the parent to produce margin-capable params; RecyclerView's own
        // LayoutParams extend MarginLayoutParams.
        ViewGroup.MarginLayoutParams rowLp =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // A 12 dp bottom margin on every row spaces consecutive features apart.
        rowLp.bottomMargin = dp(parent, 12);
        // Setting the params again makes the view request a new layout with the changed margin.
        view.setLayoutParams(rowLp);

        View icon = view.findViewById(R.id.featureIcon);
        ViewGroup.LayoutParams iconLp = icon.getLayoutParams();
        // Forces the icon to a 24 dp square whatever size the layout file gives it.
        iconLp.width  = dp(parent, 24);
        iconLp.height = dp(parent, 24);
        icon.setLayoutParams(iconLp);

        // Title and description get the same 16 dp start margin, so both text lines line up beside
        // the icon; each view's params must be MarginLayoutParams or the cast fails.
        for (int id : new int[] { R.id.featureTitle, R.id.featureDescription }) {
            View v = view.findViewById(id);
            ViewGroup.MarginLayoutParams tvLp =
                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            tvLp.setMarginStart(dp(parent, 16));
            v.setLayoutParams(tvLp);
        }

        return new GetStartedViewHolder(view, context);
    }
}

/*
 * Supplies the onboarding list with four fixed feature rows, each pairing a localized title and
 * description with a drawable. The constructor builds the list once, getItemCount reports its
 * size, and onBindViewHolder passes the entry at a position to a GetStartedViewHolder. Rows use
 * the shared get-started feature layout unchanged.
 */
package io.dallelin.android.adapters;

import android.content.Context;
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

public class GetStartedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Built only in the constructor; element order sets row order.
     */
    ArrayList<CCGetStartedFeature> featureList;
    /**
     * Passed to every view holder; inflation uses the parent's context.
     */
    Context context;

    public GetStartedAdapter(Context c) {
        context = c;
        featureList = new ArrayList<>();
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.End_To_End_Encryption), CCLocalizationManager.STR(R.string.Protect_your_conversations_from_prying_eyes_with_PGP), R.drawable.g_lock));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.Read_Receipts), CCLocalizationManager.STR(R.string.Get_notified_as_soon_as_your_emails_are_read), R.drawable.g_checkmarks));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.Snooze), CCLocalizationManager.STR(R.string.Handle_emails_when_the_time_is_right_today_tomorrow_or_next_week), R.drawable.g_snooze));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.Universal), CCLocalizationManager.STR(R.string.Access_all_your_Gmail_iCloud_Office365_Exchange_etc_accounts), R.drawable.g_unified));
    }

    @Override
    public int getItemCount() {
        return featureList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Safe to cast because onCreateViewHolder returns only GetStartedViewHolder.
        GetStartedViewHolder viewHolder = (GetStartedViewHolder) holder;
        CCGetStartedFeature feature = featureList.get(position);
        viewHolder.updateWithFeature(feature);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.view_holder_get_started_feature_item, parent, false);
        return new GetStartedViewHolder(view, context);
    }
}

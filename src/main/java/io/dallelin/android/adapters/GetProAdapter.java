/*
 * Supplies the upgrade screen's list with four fixed feature rows, each built from a localized
 * title, a localized description and a drawable. The constructor fills the list once; getItemCount
 * reports its size and onBindViewHolder hands the entry at each position to a
 * GetStartedViewHolder. Rows use the shared get-started feature layout as inflated, with no size
 * or margin changes in code.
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

public class GetProAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Filled only in the constructor; list order is display order.
     */
    ArrayList<CCGetStartedFeature> featureList;
    /**
     * Passed to each view holder; inflation uses the parent's context.
     */
    Context context;

    public GetProAdapter(Context c) {
        context = c;
        featureList = new ArrayList<>();
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.Copilot_AI), CCLocalizationManager.STR(R.string.Copilot_can_write_emails_highlight_whats_important_help_get_more_done), R.drawable.g_wand));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.Impeccable_Security), CCLocalizationManager.STR(R.string.PGP_Encryption_FaceID_Lock_On_Device_Fetch_Database_Encryption), R.drawable.g_lock));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.Powerful_Features), CCLocalizationManager.STR(R.string.Read_Receipts_1_Click_Unsubscribe_Snooze_Contact_Profiles_Calendar), R.drawable.g_checkmarks));
        featureList.add(new CCGetStartedFeature(CCLocalizationManager.STR(R.string.All_Your_Inboxes), CCLocalizationManager.STR(R.string.Add_your_Gmail_iCloud_Office365_Yahoo_Exchange_IMAP_accounts), R.drawable.g_unified));
    }

    @Override
    public int getItemCount() {
        return featureList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates GetStartedViewHolder.
        GetStartedViewHolder viewHolder = (GetStartedViewHolder) holder;
        CCGetStartedFeature feature = featureList.get(position);
        viewHolder.updateWithFeature(feature);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // With attachToRoot false the row gets params suited to the parent, and the RecyclerView
        // attaches it itself.
        View view = inflater.inflate(R.layout.view_holder_get_started_feature_item, parent, false);
        return new GetStartedViewHolder(view, context);
    }
}

/*
 * Builds a flat RecyclerView list of enterprise-account entries, each section header followed by
 * its own items, and keeps it in an AsyncListDiffer so changes are diffed in the background.
 * initSections picks the layout: details and devices sections when the enterprise manager reports
 * credentials, a single intro section otherwise, then submits the result. refresh runs that
 * rebuild through Executor.executeOnMainThread. Every position, header or row, gets the same
 * EnterpriseViewHolder and is handed the raw list object.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import classes.CCSection;

import io.dallelin.android.R;
import io.dallelin.android.holders.EnterpriseViewHolder;

import java.util.ArrayList;

import managers.CanaryCoreEnterpriseManager;

import objects.CCNullSafety;

import shared.CCLocalizationManager;

public class EnterpriseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both checks use equals, so an entry whose equals stays true across submissions is neither
     * moved nor rebound.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK=new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return oldItem.equals(newItem);
        }
    };

    /**
     * getItemCount and onBindViewHolder read getCurrentList, which keeps the previous list until a
     * submitted diff has been applied.
     */
    private final AsyncListDiffer mDiffer=new AsyncListDiffer<>(this, DIFF_CALLBACK);
    public void initSections() {
        ArrayList items=new ArrayList();

        // Each section is added before its own items, so headers and rows share one index space
        // and the holder must tell them apart from the object it receives.
        if(CanaryCoreEnterpriseManager.kEnterprise().hasCredentials()){
            CCSection accountSection=new CCSection(CCLocalizationManager.STR(R.string.Details), CCNullSafety.newList(new String[]{CCLocalizationManager.STR(R.string.Organisation), CCLocalizationManager.STR(R.string.Email), CCLocalizationManager.STR(R.string.License), CCLocalizationManager.STR(R.string.Status), "Verify Encryption Key(s)", CCLocalizationManager.STR(R.string.Disconnect)}),false);
            CCSection devicesSection=new CCSection(CCLocalizationManager.STR(R.string.Devices), CanaryCoreEnterpriseManager.kEnterprise().devices(),false);
            items.add(accountSection);
            items.addAll(accountSection.items);
            items.add(devicesSection);
            items.addAll(devicesSection.items);
        }else{
            CCSection accountSection=new CCSection("Intro", CCNullSafety.newList(new String[]{"Intro"}),true);
            items.add(accountSection);
            items.addAll(accountSection.items);
        }

        // The first submission replaces the empty list at once; later ones become current only
        // after the background diff finishes.
        mDiffer.submitList(items);
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        EnterpriseViewHolder viewHolder=(EnterpriseViewHolder) holder;
        // onCreateViewHolder ignores viewType, so this holder receives headers and rows alike.
        viewHolder.updateWithItem(mDiffer.getCurrentList().get(position));
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_holder_enterprise,parent,false);
        return new EnterpriseViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    public void refresh(){
        // The rebuild is handed to Executor.executeOnMainThread rather than run inline;
        // initSections reads the manager state when that executor runs it.
        Executor.executeOnMainThread(this::initSections);
    }
}

/*
 * Feeds contact suggestions to an autocomplete dropdown. ContactFilter.performFiltering merges the
 * session's recent contacts with search results, keeps one contact per lowercased mailbox, and
 * appends matching groups. publishResults then replaces the suggestions list that getCount,
 * getItem and getView read. updateFromSession must be called first to give the filter its session;
 * until then the filter passes a null session to the contact manager.
 */
package io.dallelin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import io.dallelin.android.R;
import io.dallelin.android.views.CCContactView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import managers.CanaryCoreContactManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCContact;
import objects.CCContactObject;
import objects.CCNullSafety;
import objects.CCSession;

import render.UniqueArray;

public class ContactAutoCompleteAdapter extends BaseAdapter implements Filterable {


    Context context;
    LayoutInflater inflater;

    public ContactAutoCompleteAdapter(Context context){
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaced as a whole by publishResults rather than changed in place.
     */
    ArrayList<CCContact> suggestions = new ArrayList<>();


    @Override
    public int getCount() {
        return this.suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return CCNullSafety.getList(this.suggestions, position);
    }

    @Override
    public long getItemId(int position) {
        // Falls back to -1 when no contact is returned for the position.
        CCContact contact = CCNullSafety.getList(this.suggestions, position);
        if(contact != null){
            return contact.cid;
        } else {
            return -1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call and binds the contact at position into it.
        View view = this.inflater.inflate(R.layout.view_contact, null);
        CCContactView contactView = new CCContactView(this.context, view);
        contactView.updateWithContact(CCNullSafety.getList(this.suggestions, position));

        return view;
    }

    ContactFilter filter = new ContactFilter();

    @Override
    public Filter getFilter() {
        return filter;
    }


    CCSession fromSession;

    /**
     * The filter keeps its own copy of the session, and that copy is what performFiltering passes
     * to the contact manager.
     */
    public void updateFromSession(CCSession fromSession){
        this.fromSession = fromSession;
        this.filter.fromSession = fromSession;
    }

    private class ContactFilter extends Filter {

        CCSession fromSession;

        private boolean canShowSuggestions(){
            return CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_COMPOSE_SUGGESTIONS);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // An empty FilterResults has null values and a count of 0, so publishResults keeps the
            // previous suggestions and invalidates the list.
            if(!this.canShowSuggestions()){
                return new FilterResults();
            }

            ArrayList<CCContact> domainSuggestions = new ArrayList<>();
            // A null or empty constraint skips the lookup and publishes an empty list, which
            // clears the dropdown.
            if ((constraint != null) && (constraint.length() > 0)) {
                String value = constraint.toString();

                UniqueArray<String> domainBuckets = new UniqueArray<>();
                HashMap<String, HashSet<CCContact>> domainContacts = new HashMap<>();
                UniqueArray<CCContact> allFilteredSuggestions = new UniqueArray<>();

                // Recent contacts are processed before search results, so a mailbox first seen
                // among them is added to domainBuckets earlier.
                ArrayList<CCContact> recentContacts = CanaryCoreContactManager.kContacts().getMostRecentContactsForSession(this.fromSession, value);

                for(CCContact recentContact : recentContacts){
                    String recentDomain = recentContact.mailbox();
                    if(recentDomain != null && recentDomain.length() != 0){
                        recentDomain = recentDomain.toLowerCase();
                        if(!domainContacts.containsKey(recentDomain)){
                            domainBuckets.addObject(recentDomain);
                            domainContacts.put(recentDomain, new HashSet<>());
                        }
                        domainContacts.get(recentDomain).add(recentContact);
                    }
                }

                ArrayList<CCContact> searchContacts = CanaryCoreContactManager.kContacts().contactsForSearchTerm(value, false).iterable();
                for(CCContact searchedContact : searchContacts){
                    String recentDomain = searchedContact.mailbox();
                    if(recentDomain != null && recentDomain.length() != 0){
                        recentDomain = recentDomain.toLowerCase();
                        if(!domainContacts.containsKey(recentDomain)){
                            domainBuckets.addObject(recentDomain);
                            domainContacts.put(recentDomain, new HashSet<>());
                        }
                        domainContacts.get(recentDomain).add(searchedContact);
                    }
                }

                for(String domainBucket : domainBuckets.iterable()){
                    HashSet<CCContact> contacts = domainContacts.get(domainBucket);
                    // When several contacts share a mailbox, the one whose display name equals the
                    // manager's name for that mailbox wins; if none matches, a new contact is
                    // built from that name and the lowercased mailbox.
                    if(contacts.size() > 1){
                        String displayName = CanaryCoreContactManager.kContacts().displayNameForMailbox(domainBucket);
                        boolean foundMatching = false;

                        for(CCContact contact : contacts) {
                            if(CCNullSafety.nullOrEquals(displayName, contact.displayName())){
                                allFilteredSuggestions.add(contact);
                                foundMatching = true;
                                break;
                            }
                        }

                        if(!foundMatching){
                            CCContact analogContact = new CCContact(displayName, domainBucket);
                            allFilteredSuggestions.add(analogContact);
                        }
                    } else if(contacts.size() == 1){
                        for(CCContact contact : contacts) {
                            allFilteredSuggestions.add(contact);
                            break;
                        }
                    }
                }

                // Groups are appended after all single contacts. The raw cast lets CCContactObject
                // entries go into a list typed for CCContact.
                ArrayList<CCContactObject> contactGroups = CanaryCoreContactManager.kContacts().groupsForSearchTerm(value);

                if(contactGroups.size() > 0){
                    allFilteredSuggestions.addAll((ArrayList) contactGroups);
                }

                domainSuggestions = allFilteredSuggestions.mutableCopy();
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = domainSuggestions;
            filterResults.count = domainSuggestions.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Null values come only from the disabled-suggestions path and leave the old list in
            // place; a count of 0 invalidates the dropdown instead of notifying a change.
            if(results.values != null) {
                suggestions = (ArrayList<CCContact>) results.values;
            }
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}

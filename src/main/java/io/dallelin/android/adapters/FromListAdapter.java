/*
 * Serves Compose's From list to a ListView from a list that holds both accounts and aliases. Each
 * row uses the platform two-line layout: a CCAlias shows its name and mailbox, and a CCSession
 * shows its sessionName and username.
 */
package io.dallelin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import objects.CCAlias;
import objects.CCNullSafety;
import objects.CCSession;

/**
 * Compose's From list: each enabled account followed by its aliases, every row with a name over
 * the address it sends from.
 */
public class FromListAdapter extends BaseAdapter {

    private final ArrayList items;
    private final LayoutInflater inflater;

    public FromListAdapter(ArrayList items, Context context) {
        // A null list becomes empty, so getCount returns 0 instead of failing.
        this.items = items != null ? items : new ArrayList();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return CCNullSafety.getList(items, position);
    }

    @Override
    public long getItemId(int position) {
        // A row's id is its position, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused when offered. simple_list_item_2 provides the text1 and text2
        // views that are read below.
        View view = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        TextView name = view.findViewById(android.R.id.text1);
        TextView address = view.findViewById(android.R.id.text2);
        Object item = getItem(position);
        // The item is read through getItem, and its class picks which fields fill the two lines.
        if (item instanceof CCAlias) {
            CCAlias alias = (CCAlias) item;
            name.setText(alias.name);
            address.setText(alias.mailbox);
        } else if (item instanceof CCSession) {
            CCSession session = (CCSession) item;
            name.setText(session.sessionName());
            address.setText(session.username());
        }
        return view;
    }
}

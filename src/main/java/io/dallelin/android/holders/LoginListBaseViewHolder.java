/*
 * Common base for login form rows: update stores the field, and each subclass calls it first
 * before binding its own views from that field.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.objects.CCLoginListField;

public class LoginListBaseViewHolder extends RecyclerView.ViewHolder {

    public CCLoginListField field;

    public LoginListBaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void update(CCLoginListField field) {
        this.field = field;
    }
}

/*
 * Renders one row of a folder-picker dialog. updateWithFolder sets the row's name, icon, tint and
 * indentation from a folder object and remembers it as the move target. Tapping the row hands that
 * folder to the selection block and then dismisses the owning dialog fragment, so the selection
 * callback runs before the dialog closes. The constructor binds the row's views once, and
 * updateWithFolder can be called again whenever the holder is reused for another folder.
 */
package io.dallelin.android.holders;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;
import core.shared.CCColorManagerAndroid;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.adapters.MoveMenuAdapter;
import io.dallelin.android.databinding.ViewHolderMoveMenuBinding;
import io.dallelin.android.fragments.blocks.SelectionBlock;

import java.util.ArrayList;

import objects.CCFolder;
import objects.CCFolderObject;
import objects.CCThread;
import objects.blocks.SwipeCompletionHandler;

public class MoveMenuViewHolder extends RecyclerView.ViewHolder {
    /**
     * Folder bound by the latest updateWithFolder call; the click handler reads it at tap time, so
     * a recycled row reports its current folder.
     */
    public CCFolder toFolder;

    SwipeCompletionHandler completionHandler;
    DialogFragment fragment;
    MoveMenuAdapter adapter;
    ArrayList<CCThread> threadsToMove;
    SelectionBlock selectionBlock;
    ViewHolderMoveMenuBinding outlets;

    public MoveMenuViewHolder(View itemView,
                              DialogFragment fragment,
                              MoveMenuAdapter adapter,
                              ArrayList<CCThread> threadsToMove,
                              SwipeCompletionHandler completionHandler,
                              SelectionBlock block) {
        super(itemView);
        this.completionHandler = completionHandler;
        this.fragment = fragment;
        this.adapter = adapter;
        this.threadsToMove = threadsToMove;
        this.selectionBlock = block;
        outlets = ViewHolderMoveMenuBinding.bind(itemView);

    }

    /**
     * Converts density-independent units to whole pixels using the application's display metrics;
     * the int cast truncates any fraction.
     */
    public int marginInPx (int InDP) {
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, InDP, CanaryCoreContextManager.kApplicationContext().getResources().getDisplayMetrics());
        return pixels;
    }

    public void updateWithFolder(final CCFolderObject obj) {
        outlets.folderName.setText(obj.localizedDisplayName());

        Context context = CanaryCoreContextManager.kApplicationContext();

        // Default icon, kept when the object is not a CCFolder or its image key resolves to no
        // drawable.
        Drawable icon = context.getDrawable(R.drawable.ic_folder_open_black_24dp);

        Color folderColor = null;
        if (obj instanceof CCFolder) {
            CCFolder folder = (CCFolder) obj;

            Drawable img = CCResourceManagerAndroid.getDrawableFromKey(folder.displayImage);
            if (img != null)
                icon = img;

            // Stays null without a session, which selects the theme colour below.
            if (folder.session() != null)
                folderColor = CCColorManagerAndroid.hexToColor(folder.session().displayColor());
        }

        // A fresh instance from the constant state gives this row its own drawable object.
        Drawable wrappedDrawable = DrawableCompat.wrap(icon.getConstantState().newDrawable());
        outlets.img.setImageDrawable(wrappedDrawable);


        ColorStateList tintList;
        if (folderColor != null)
            tintList = ColorStateList.valueOf(folderColor.toArgb());
        else
            tintList = ColorStateList.valueOf(ContextCompat.getColor(fragment.getContext(), R.color.material_on_background_emphasis_high_type));

        ImageViewCompat.setImageTintList(outlets.img, tintList);

        toFolder = (CCFolder) obj;

        // Create folder Click handler
        outlets.getRoot().setOnClickListener(v -> {
            this.selectionBlock.call(toFolder, true);
            fragment.dismiss();
        });

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) outlets.img.getLayoutParams();
        // The indent is 24dp plus 32dp per nesting level, so level 2 gives 24 + 64 = 88dp; a
        // negative level is clamped to 0 and stays at 24dp.
        params.setMarginStart(marginInPx(24+ Math.max(obj.level()*32, 0)));
        outlets.img.setLayoutParams(params);
    }
}

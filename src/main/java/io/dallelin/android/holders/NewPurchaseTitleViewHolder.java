/*
 * Shows a section title on the upgrade screen with an info icon that can open a tooltip popup.
 * update sets the title, wires the icon to showTooltip and then hides the icon. showTooltip
 * inflates the tooltip layout from the current activity, underlines its link and places the popup
 * below the anchor view. Tapping the link opens a web page and closes the popup.
 */
package io.dallelin.android.holders;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.databinding.TooltipLayoutBinding;
import io.dallelin.android.databinding.ViewHolderNewPurchaseTitleBinding;

public class NewPurchaseTitleViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderNewPurchaseTitleBinding outlets;

    public NewPurchaseTitleViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderNewPurchaseTitleBinding.bind(itemView);
    }

    private static int convertDpToPixel(int dp, Context context) {
        // Scales by whole density buckets: densityDpi is divided by 160 with integer division
        // first, so 480dpi gives a factor of 3 and 58dp becomes 174px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
    private void showTooltip(View view) {
        TooltipLayoutBinding tooltipBinding = TooltipLayoutBinding.inflate(CanaryCorePanesManager.kPanes().getCurrentActivity().getLayoutInflater());

        tooltipBinding.tooltipText.setText(" to get Canary for your team.");
        final PopupWindow window = new PopupWindow(tooltipBinding.getRoot(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tooltipBinding.tooltipLink.setOnClickListener(view1 -> {
            CanaryCoreContextManager.kContext().openUri("https://mailapp.example/teams.html");
            window.dismiss();
        });

        // Touches outside the popup dismiss it.
        window.setOutsideTouchable(true);
        tooltipBinding.tooltipLink.setPaintFlags(tooltipBinding.tooltipLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewHeight = view.getHeight();
        // The horizontal offset is a fixed 58dp from the left of the screen; the vertical position
        // is 20px below the anchor's bottom edge in screen coordinates.
        window.showAtLocation(view, Gravity.NO_GRAVITY, convertDpToPixel(58, CanaryCorePanesManager.kPanes().getCurrentActivity()), location[1] + viewHeight + 20);
    }

    public void update(String title) {
        outlets.title.setText(title);
        outlets.info.setOnClickListener(view -> {
            showTooltip(outlets.info);
        });
        outlets.info.setVisibility(View.GONE);
    }
}

/*
 * Runs a chat-style copilot screen in a RecyclerView where items appear one after another with
 * staggered animations. An observer registered in the constructor and removed in onDestroy reacts
 * to copilot list updates. An option argument appends a card reply, an empty string adds a "no"
 * reply and then posts a "destroy" notification, and any other string swaps in a fresh adapter and
 * replays every item. Each path waits for the next pre-draw pass so the child views exist before
 * addItemWithAnimation hides them and shows them again in 400 ms steps. adapter.isOptionsAnimating
 * works as a lock: updates are dropped while it is true, and addItemWithAnimation clears it after
 * the last reveal.
 */
package io.dallelin.android.fragments;

import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CanaryCoreCopilotManager.kCopilot;
import static managers.CanaryCoreNotificationService.kNotificationCopilotListUpdated;
import static managers.CanaryCoreNotificationService.kNotificationMainContainerDefault;
import static managers.CanaryCoreNotificationService.kNotifications;
import static managers.CanaryCoreThemeManager.kTheme;
import static managers.CanaryCoreUtilitiesManager.kUtils;
import static shared.CCAnalyticsManager.kAnalytics;
import static shared.CCLocalizationManager.STR;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import androidx.recyclerview.widget.LinearLayoutManager;

import async.Executor;

import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.adapters.CopilotDashboardAdapter;
import io.dallelin.android.databinding.FragmentCopilotDashboardBinding;
import io.dallelin.android.objects.CCChatCardItem;

import java.util.Observer;

public class CopilotDashBoardFragment extends CCFragment {

    FragmentCopilotDashboardBinding outlets;
    CopilotDashboardAdapter adapter;

    /**
     * Index of the last child scheduled by addItemWithAnimation; replies start animating from
     * lastPosition + 1.
     */
    int lastPosition=0;

    public CopilotDashBoardFragment() {
        // Field initializers run before the constructor body, so observer is already set here;
        // because removal is in onDestroy, the observer outlives any single view.
        kNotifications().addObserver(kNotificationCopilotListUpdated, this.observer);
    }

    Observer observer = (observable, arg) -> {
        // All handling is moved onto the main thread because it touches views and the adapter.
        Executor.executeOnMainThread(() -> {

        if (arg instanceof CCChatCardItem.CCChatMessageOptionType) {

            if (adapter == null || adapter.isOptionsAnimating) {
                return;
            }

            // With no WebView package available, an alert is shown and the reply is not added.
            if(WebView.getCurrentWebViewPackage() == null){
                kPanes().showWebViewErrorAlert();
                return;
            }

            adapter.addCardReply((CCChatCardItem.CCChatMessageOptionType)arg);
            // Waits 50 ms, then hooks the next pre-draw so the new reply's view is laid out before
            // it is animated.
            outlets.recyclerview.postDelayed(() -> {

                outlets.recyclerview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself so it fires once, and returning true lets
                        // the frame draw.
                        outlets.recyclerview.getViewTreeObserver().removeOnPreDrawListener(this);
                        addItemWithAnimation(false,true,(lastPosition+1));
                        return true;
                    }
                });
            }, 50);

        }

        else if(arg instanceof String){

            if(outlets==null)
                return;

            if(  outlets.recyclerview==null)
                return;

            if(adapter==null || adapter.isOptionsAnimating) {
                return;
            }
            // An empty-string argument adds the negative reply, animates it, and 1.5 s later posts
            // "destroy" to the main container notification.
            if(arg==""){
                adapter.addReplyForNo();

                outlets.recyclerview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        outlets.recyclerview.getViewTreeObserver().removeOnPreDrawListener(this);
                        addItemWithAnimation(false,true,(lastPosition+1));
                        return true;
                    }
                });

                outlets.recyclerview.postDelayed(() -> {
                    kNotifications().postNotification(kNotificationMainContainerDefault, "destroy");
                },1500);

                return;
            }

            // Any other string replaces the adapter with a new one built with false, and every
            // item is animated from position 0.
            adapter = new CopilotDashboardAdapter(false);
            outlets.recyclerview.setAdapter(adapter);

            outlets.recyclerview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    outlets.recyclerview.getViewTreeObserver().removeOnPreDrawListener(this);
                    addItemWithAnimation(false, false, 0);
                    return true;
                }
            });
        }
        });
    };

    /**
     * Hides each attached child from position to the end and schedules its reveal at 400 ms times
     * a running delay. The child index is also used as the adapter position for isLeft,
     * isWebViewType and moveToPosition. For example, position 3 with 5 children shows child 3 at 0
     * ms and child 4 at 400 ms, leaves delay at 2, and clears the lock at 800 ms. With isAddAll
     * and position 0, child 0 stays visible and delay becomes 2, so child 1 shows at 800 ms.
     */
    public void addItemWithAnimation(boolean isAddAll, boolean isOption, int position) {

       int delay=1;

        for(int i = position; i < outlets.recyclerview.getChildCount(); i++) {

            View view = outlets.recyclerview.getChildAt(i);

            if(view==null)
                continue;

            if(i==0 && isAddAll) {
                delay++;
                continue;

            }
            view.setVisibility(View.INVISIBLE);

            if(i==position){
                // The first animated child has no delay; this branch is never reached when
                // isAddAll skips child 0.
                delay=0;
            }

            int finalDelay = delay;
            int finalI = i;

            new Handler().postDelayed(() -> {
                view.setVisibility(View.VISIBLE);
                moveToPosition(finalI);

                // Web view items fade in over 250 ms when the adapter asks for it; other items
                // scale up from zero.
                if(adapter.showFadeInFadeOut && isWebViewType(finalI)){
                    view.setAlpha(0f);
                    view.animate()
                            .alpha(1f)
                            .setDuration(250)
                            .start();
                }else{

                Animation scaleAnimation;
                boolean isBounce = false;

                    // Items that isLeft does not match scale with a self-relative X pivot of 1;
                    // left-side items use the other pivot setting and turn on the bouncing effect.
                    if (!isLeft(finalI)) {
                        scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1, 3, 1);
                    } else {
                        scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 3, 1, 3, 1);
                        isBounce = true;
                    }
                    scaleAnimation.setFillAfter(true);
                    scaleAnimation.setDuration(250);
                view.startAnimation(scaleAnimation);
                    kPanes().setBouncingEffect(view,isBounce);
                }

            }, 400 * finalDelay);

            lastPosition = i;
            delay++;
        }

        // For option replies, after the last reveal the list scrolls to the final item and
        // lastPosition moves to that adapter index.
        if (isOption) {

            outlets.recyclerview.postDelayed(() -> {
                outlets.recyclerview.smoothScrollToPosition(adapter.getItemCount() - 1);
                lastPosition = adapter.getItemCount() - 1;

            }, 400 * delay);
        }

        if(outlets!=null && outlets.recyclerview!=null) {

        int finalDelay2 = delay;
        // Releases the isOptionsAnimating lock at the same time as the last scheduled reveal.
        outlets.recyclerview.postDelayed(() -> adapter.isOptionsAnimating = false, 400 * finalDelay2);
        }
    }

    /**
     * Options, sections, web views and responses count as left-side items, which sets the scale
     * pivot and the bounce.
     */
    public boolean isLeft(int position) {
        int type = adapter.getItemViewType(position);
        return (type==adapter.kOptionType || type== adapter.kSectionType || type==adapter.kWebViewType || type== adapter.kViewResponse);
    }

    public boolean isWebViewType(int position){
        int type = adapter.getItemViewType(position);
        return (type==adapter.kWebViewType);
    }

    void moveToPosition(int position) {
        outlets.recyclerview.smoothScrollToPosition(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.outlets = FragmentCopilotDashboardBinding.inflate(inflater, container, false);

        this.outlets.sendButton.setOnClickListener(view -> {
            String msg = outlets.inputEditText.getText().toString().trim();

            // Blank or whitespace-only input is ignored; otherwise the trimmed text is appended,
            // the list scrolls to it, and the field is cleared.
            if (msg.isEmpty()) {
                return;
            }

            adapter.addMessage(msg);
            moveToPosition(adapter.getItemCount() - 1);
            outlets.inputEditText.setText("");
        });

        outlets.inputEditText.setOnEditorActionListener(((textView, actionId, event) -> {

            boolean isHandled = false;

            if (actionId == EditorInfo.IME_ACTION_GO) {
                String msg = outlets.inputEditText.getText().toString().trim();

                if (msg.isEmpty()) {
                    return isHandled;
                }

                // Unlike the send button, this scrolls before adding, so it targets what was the
                // last item; true is returned only for a non-empty Go action.
                moveToPosition(adapter.getItemCount() - 1);
                adapter.addMessage(msg);

                outlets.inputEditText.setText("");
                isHandled = true;
            }

            return isHandled;
        }));

        View view = outlets.getRoot();

        adapter = new CopilotDashboardAdapter();
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(view.getContext());
        // Stacking from the end keeps the conversation anchored to the bottom, like a chat.
        layoutManager1.setStackFromEnd(true);
        outlets.recyclerview.setLayoutManager(layoutManager1);

        outlets.recyclerview.setAdapter(adapter);

        // The adapter also keeps a reference to the list it is attached to.
        adapter.setRecyclerView(outlets.recyclerview);

        outlets.toolBar.setTitleTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Headline);

        // Adds an always-visible Dashboard action in group 1; tapping it opens dashboard 0 through
        // kPanes.
        MenuItem dashboard = outlets.toolBar.getMenu().add(1, R.id.app_bar_dashboard, Menu.NONE, STR(R.string.Dashboard));
        dashboard.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        dashboard.setOnMenuItemClickListener(item -> {

            if(item.getItemId() == R.id.app_bar_dashboard) {

                kPanes().showDashboard(0);

                return true;
            } else {
                return false;
            }
        });

        dashboard.setIcon(CCResourceManagerAndroid.getDrawableForID(R.drawable.outline_dashboard_24));

        // One-shot initial reveal with isAddAll set, so the first child is never hidden.
        outlets.recyclerview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                outlets.recyclerview.getViewTreeObserver().removeOnPreDrawListener(this);
                addItemWithAnimation(true, false, 0);
                return true;
            }
        });

        // Posted so textEditView has been measured; the bottom padding is its height plus
        // marginInPx(170) on medium-width screens, or marginInPx(70) otherwise, so the last item
        // is not hidden under the input bar.
        outlets.textEditView.post(() -> {
            if (kUtils().isMediumWidthClass()) {
                outlets.recyclerview.setPadding(0, 0, 0, CCResourceManagerAndroid.marginInPx(170) + outlets.textEditView.getHeight());
            } else {
                outlets.recyclerview.setPadding(0, 0, 0, CCResourceManagerAndroid.marginInPx(70) + outlets.textEditView.getHeight());
            }
        });

        // The input bar is made visible only when the copilot chatbot can be shown; otherwise it
        // keeps the visibility set by the layout.
        if(kCopilot().canShowCopilotChatbot())
            outlets.textEditView.setVisibility(View.VISIBLE);

        kTheme().applyThemeForToolbar(getContext(), outlets.toolBar);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in the constructor.
        kNotifications().removeObserver(kNotificationCopilotListUpdated, this.observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        kAnalytics().trackScreen("CopilotDashBoardFragment", getContext());
    }
}

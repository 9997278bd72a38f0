/*
 * Runs an onboarding screen where the user picks one of two canned prompts or types their own,
 * then sees a generated email typed out one character at a time. The canned prompts never reach
 * the generator: after a fixed 3-second delay, one of three stored sample texts is picked at
 * random. A typed prompt goes to the copilot manager, and its reply is shown on the main thread.
 * promptIndex records the active choice and drives both the highlight and what continue does. A
 * result can be rated with the thumbs buttons, or a selected span of it can be reported from the
 * text-selection menu.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import async.Executor;

import classes.CCDevice;

import com.google.android.material.textview.MaterialTextView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentCopilotStartupBinding;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import managers.CanaryCoreCopilotManager;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.views.kComposeGenerateType;

import objects.CCCopilotPrompt;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCLog;

public class CopilotStartupFragment extends CCFragment {
    /**
     * Binding kept across view recreations so onCreateView can hand back the same view once a
     * result exists.
     */
    FragmentCopilotStartupBinding outlets;
    /**
     * Measured height of the button area, written by the first global layout pass.
     */
    private int height;
    /**
     * Queues the per-character appends that animateResult schedules.
     */
    private Handler mHandler = new Handler();
    /**
     * Once true, onCreateView returns the existing root unchanged, so the generated text and
     * disabled buttons survive the view being recreated.
     */
    private boolean isAlreadyGenerated = false;
    /**
     * Thumbs state: 1 up, -1 down, 0 neither. It starts at -2, a value updateFeedbackButton is
     * never passed, so the first call with 0 is not swallowed by its equality check.
     */
    private int feedback = -2;


    /**
     * Sample replies for the first canned suggestion; continue picks one with random.nextInt(3),
     * so the list needs at least three entries.
     */
    List<String> prompt1Results = Arrays.asList(
            "Dear Neil,\n\nCongratulations on your historic Moon landing! Your achievement is truly remarkable and has captured the world's imagination. Your dedication and pioneering spirit are an inspiration to us all. Well done!\n\nBest regards,\nLark",
            "Dear Neil,\n\nI hope this email finds you well. I am writing to extend my heartfelt congratulations on your incredible achievement of landing on the Moon! This is truly a historic moment and a testament to your unwavering dedication and expertise.\n\nYour outstanding accomplishment not only inspires countless individuals around the world but also expands the boundaries of human knowledge and exploration. Your bravery and determination are an inspiration to us all.\n\nPlease know that your remarkable journey will forever remain etched in the annals of history. As you continue to explore and contribute to the field of space exploration, may you experience continued success and may your future endeavors be filled with exciting discoveries.\n\nOnce again, congratulations on this extraordinary milestone. I am eagerly looking forward to hearing about your experiences and insights during this breathtaking adventure.\n\nBest regards,\nLark",
            "Dear Neil,\n\nCongratulations on mankind's first step on the moon! Your remarkable feat will be etched in history as a defining moment. Your bravery, determination, and spirit have inspired millions. Your footsteps on the lunar surface symbolize endless possibilities beyond our planet. Thank you for expanding our understanding of the universe. Your achievement will continue to inspire generations.\n\nBest regards,\nLark"
    );
    /**
     * Sample replies for the second canned suggestion, picked the same way with nextInt(3).
     */
    List<String> prompt2Results = Arrays.asList(
            "Dear Boss,\n\nI'm leaving! Yes, you read it right\u2014I'm quitting! But don't worry, it's not because of your office karaoke skills or those questionable dance moves at the holiday party. I've simply discovered my untapped potential as a stand-up comedian. Time to turn my humor into a career!\n\nGoodbye, cubicle. Hello, spotlight!\nThanks for everything and keep laughing,\n\nBest regards,\nLark",
            "Boss,\n\nThank you for the opportunity to be part of this incredible team. You've been a great boss, always pushing and inspiring me. Today is my last day, but I have many fond memories and snacks from the pantry.\n\nAs you know, I have a sense of humor, so I thought it would be fun to leave in a silly way. Picture me in a pink unicorn costume, singing I Will Survive and doing the dance. I practiced!\n\nDon't worry, I'll leave my PowerPoint presentation on How to Tame Your Boss's Wit and Charm on your desk. My legacy will live on!\n\nYou're an amazing boss, like a rare unicorn on a beach. Thank you for making my time here magical.\n\nNow, off to new adventures. Keep laughter in your pocket!\n\nBest regards,\nLark",
            "Dear Boss,\n\nI wanted to inform you that I have made the decision to leave the company. I have enjoyed my time here and will always be grateful for the opportunities and laughter we shared. Thank you for being an incredible boss and making work enjoyable. Let's stay in touch.\n\nBest regards,\nLark"
    );

    /**
     * 0 and 1 select the canned suggestions and 2 selects the typed prompt. Being static, it is
     * shared by every instance and keeps its value after the fragment goes. Its default of 0 makes
     * continue use the first suggestion when nothing was tapped.
     */
    private static int promptIndex ;
    /**
     * Label texts for the first two boxes, shown as text while selected and as hint otherwise.
     */
    String suggestion1 = CCLocalizationManager.STR(R.string.Congratulate_Neil_for_landing_on_the_Moon);
    String suggestion2 = CCLocalizationManager.STR(R.string.Email_boss_say_I_quit_Make_it_funny);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On a repeated call with a binding still present, reuse it if a result was generated;
        // otherwise detach its root and build a fresh one below.
        if (outlets != null) {
            if (isAlreadyGenerated){
                return outlets.getRoot();
            }else {
                // Already inflated, remove from old parent before inflating again
                ViewGroup parent = (ViewGroup) outlets.getRoot().getParent();
                if (parent != null)
                    parent.removeView(outlets.getRoot());
            }
        }


        // attachToRoot is false because the returned root is attached by the fragment framework.
        outlets = FragmentCopilotStartupBinding.inflate(inflater, container, false);
        CoordinatorLayout root = outlets.getRoot();
        // Colours the whole first phrase with textColor, then appends the second phrase unstyled
        // after a space.
        Spannable text = new SpannableString(CCLocalizationManager.STR(R.string.Let_AI));
        text.setSpan(new ForegroundColorSpan(getContext().getColor(R.color.textColor)), 0, text.length(), 0);
        outlets.WelcomeText.setText(text);
        outlets.WelcomeText.append(" "+CCLocalizationManager.STR(R.string.Write_Your_Emails));

        outlets.skip.setOnClickListener(v -> {
            final NavController navController = NavHostFragment.findNavController(this);
            // Navigates only while the current destination's label is this screen's, so a second
            // tap after leaving does nothing.
            if (navController.getCurrentDestination().getLabel().equals("fragment_startup_copilot"))
                navigate(R.id.action_addExistingAccountFragment_to_providerListFragment);
        });
        // skip2 takes skip's place once a result is shown, so it repeats the same guarded
        // navigation.
        outlets.skip2.setOnClickListener(v -> {
            final NavController navController = NavHostFragment.findNavController(this);
            if (navController.getCurrentDestination().getLabel().equals("fragment_startup_copilot"))
                navigate(R.id.action_addExistingAccountFragment_to_providerListFragment);
        });

        // After the first layout, the button area is pushed down by its own height minus the skip
        // button's layout height. For example, a measured 400px minus a 120px skip button gives a
        // top margin of 280px. animateResult later resets this margin to 0.
        outlets.btnView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Remove listener to avoid multiple calls
                        outlets.btnView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        height = outlets.btnView.getMeasuredHeight(); // Get height
                        int newMarginTop = outlets.btnView.getMeasuredHeight() - outlets.skip.getLayoutParams().height; // Calculate the new marginTop
                        setMarginTop(outlets.btnView, newMarginTop); // Apply new marginTop
                    }
                });
        // The first suggestion starts highlighted, matching the default promptIndex of 0.
        outlets.suggestion1.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame_blue));
        // One Random shared by both canned-prompt branches of the continue button.
        Random random = new Random();
        // Selecting a canned suggestion shows its text, demotes the other to a hint, clears the
        // typed prompt and moves the blue frame. It then closes the keyboard by sending DONE and
        // clearing focus.
        outlets.suggestion1.setOnClickListener(v -> {
            promptIndex = 0;
            setHint(outlets.suggestion2,suggestion2);
            setText(outlets.suggestion1,suggestion1);
            outlets.suggestion3.setText("");
            outlets.suggestion1.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame_blue));
            outlets.suggestion2.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame));
            outlets.suggestion3.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame));
            outlets.suggestion3.onEditorAction(EditorInfo.IME_ACTION_DONE);
            outlets.suggestion3.clearFocus();
        });

        outlets.suggestion2.setOnClickListener(v -> {
            promptIndex = 1;
            setHint(outlets.suggestion1,suggestion1);
            setText(outlets.suggestion2,suggestion2);
            outlets.suggestion3.setText("");
            outlets.suggestion1.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame));
            outlets.suggestion2.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame_blue));
            outlets.suggestion3.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame));
            outlets.suggestion3.onEditorAction(EditorInfo.IME_ACTION_DONE);
            outlets.suggestion3.clearFocus();
        });
        // Tapping the typed-prompt box selects index 2 and demotes both canned suggestions to
        // hints. The focus listener below does the same when focus arrives without a click.
        outlets.suggestion3.setOnClickListener(v -> {
            promptIndex = 2;
            setHint(outlets.suggestion1,suggestion1);
            setHint(outlets.suggestion2,suggestion2);
            outlets.suggestion1.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame));
            outlets.suggestion2.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame));
            outlets.suggestion3.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame_blue));
        });
        outlets.suggestion3.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                promptIndex = 2;
                setHint(outlets.suggestion1,suggestion1);
                setHint(outlets.suggestion2,suggestion2);
                outlets.suggestion1.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame));
                outlets.suggestion2.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame));
                outlets.suggestion3.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame_blue));
            }
            else {
                outlets.suggestion3.onEditorAction(EditorInfo.IME_ACTION_DONE);
                outlets.suggestion3.clearFocus();
            }
        });
        // The keyboard shows a GO key. setRawInputType sets plain text input without changing how
        // the view handles its text.
        outlets.suggestion3.setImeOptions(EditorInfo.IME_ACTION_GO);
        outlets.suggestion3.setRawInputType(InputType.TYPE_CLASS_TEXT);
        outlets.suggestion3.setOnEditorActionListener((v, actionId, event) -> {
            // GO submits the typed prompt directly. Empty text shows a toast and returns false,
            // leaving the action unhandled.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (outlets.suggestion3.getText().toString().isEmpty()) {
                    Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), "Please enter some text", Toast.LENGTH_SHORT).show();
                    return false;
                }
                outlets.suggestion3.onEditorAction(EditorInfo.IME_ACTION_DONE);
                // Continue and skip stay disabled, and skip is greyed, until the generator's
                // callback re-enables skip; the text area is swapped for the loading animation
                // meanwhile.
                outlets.btnContinue.setEnabled(false);
                outlets.skip.setEnabled(false);
                outlets.skip.setIconTint(CanaryCorePanesManager.kPanes().getCurrentActivity().getColorStateList(R.color.grey400));
                outlets.textView.setVisibility(View.GONE);
                outlets.animation.setVisibility(View.VISIBLE);
                // Set before the request so a view recreation during the wait returns this same
                // view.
                isAlreadyGenerated = true;
                getCopilotResult();
                return true;
            }
            return false;
        });
        // Text selected in the result gets the report menu from textSelectionCallback.
        outlets.result.setCustomSelectionActionModeCallback(textSelectionCallback);

        // Must run after inflation because it touches the binding's thumbs buttons.
        setUpFeedbackButton();

        outlets.btnContinue.setOnClickListener(v -> {
            isAlreadyGenerated =true;
            // Index 2 follows the GO path (without greying skip) and calls the generator. Indices
            // 0 and 1 only simulate generation: after 3000ms, a stored sample is shown.
            if (promptIndex == 2){
                if (outlets.suggestion3.getText().toString().isEmpty()) {
                    Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), "Please enter some text", Toast.LENGTH_SHORT).show();
                } else {
                    outlets.suggestion3.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    outlets.btnContinue.setEnabled(false);
                    outlets.skip.setEnabled(false);
                    outlets.textView.setVisibility(View.GONE);
                    outlets.animation.setVisibility(View.VISIBLE);
                    getCopilotResult();
                }
            }
            else {
                outlets.suggestion3.onEditorAction(EditorInfo.IME_ACTION_DONE);
                outlets.btnContinue.setEnabled(false);
                outlets.skip.setEnabled(false);
                outlets.textView.setVisibility(View.GONE);
                outlets.animation.setVisibility(View.VISIBLE);
                if (promptIndex == 0){
                    // The delayed work re-posts through Executor.executeOnMainThread before
                    // touching views.
                    new Handler().postDelayed(() -> {
                        Executor.executeOnMainThread(() -> {
                            outlets.animation.setVisibility(View.GONE);
                            outlets.scrollView.setVisibility(View.VISIBLE);
                            outlets.skip.setEnabled(true);
                            // skip is re-enabled but hidden, and skip2 takes its place beside the
                            // result.
                            outlets.skip.setVisibility(View.GONE);
                            outlets.skip2.setVisibility(View.VISIBLE);
                            // nextInt(3) yields 0, 1 or 2, one index per stored sample.
                            animateResult(prompt1Results.get(random.nextInt(3)));
                        });

                    }, 3000);
                }
                else if (promptIndex == 1){
                    new Handler().postDelayed(() -> {
                        Executor.executeOnMainThread(() -> {
                            outlets.skip.setEnabled(true);
                            outlets.skip.setVisibility(View.GONE);
                            outlets.skip2.setVisibility(View.VISIBLE);
                            outlets.animation.setVisibility(View.GONE);
                            outlets.scrollView.setVisibility(View.VISIBLE);
                            animateResult(prompt2Results.get(random.nextInt(3)));
                        });

                    }, 3000);
                }
            }
        });

        return root;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Records a screen view on every resume, not only on first display.
        CCAnalyticsManager.kAnalytics().trackScreen("CopilotStartupFragment", this.getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading animation takes the same height as the text view it replaces.
        ViewGroup.LayoutParams params = outlets.animation.getLayoutParams();
        params.height = outlets.textView.getLayoutParams().height;
        ViewGroup.LayoutParams scrollView = outlets.scrollView.getLayoutParams();
        // Multiplying before dividing keeps the integer math exact: a 2400px screen gives
        // 2400*35/100 = 840px, whereas 35/100 alone would be 0.
        scrollView.height = (view.getContext().getResources().getDisplayMetrics().heightPixels) * 35 / 100;
    }

    /**
     * Copies the hint into the text unless the hint is empty or the default placeholder. It is the
     * reverse of setEditTextHint, which moves text to the hint, or sets the placeholder when the
     * text is empty.
     */
    public void setEditText() {
        if (outlets.suggestion3.getHint().toString().isEmpty() || outlets.suggestion3.getHint().toString().equals(CCLocalizationManager.STR(R.string.Enter_prompt_here))) {
            return;
        }
        outlets.suggestion3.setText(outlets.suggestion3.getHint());

    }

    public void setEditTextHint() {
        if (outlets.suggestion3.getText().toString().isEmpty()) {
            outlets.suggestion3.setHint(CCLocalizationManager.STR(R.string.Enter_prompt_here));
        } else {
            outlets.suggestion3.setHint(outlets.suggestion3.getText());
            outlets.suggestion3.setText("");
        }
    }
    /**
     * Demotes a box by showing the suggestion as a hint and clearing its text; setText below does
     * the reverse.
     */
    public void setHint(MaterialTextView textView, String suggestion) {
        textView.setHint(suggestion);
        textView.setText("");
    }
    public void setText(MaterialTextView textView, String suggestion) {
        textView.setText(suggestion);
        textView.setHint("");
    }

    /**
     * Resets the button area's top margin to 0 and clears the result, then posts one append per
     * character. Every post is queued at once, so a 500-character text finishes 5 seconds later.
     * The result box takes the text view's height, and the feedback row appears.
     */
    private void animateResult(String text) {
        setMarginTop(outlets.btnView, 0);
        outlets.result.setText("");

        // Simulating a streaming effect
        for (int i = 0; i < text.length(); i++) {
            final int index = i;
            // Character i lands at (i+1)*10 ms, so the first one appears after 10 ms and order
            // follows the delays.
            mHandler.postDelayed(() -> outlets.result.append(""+ text.charAt(index)), (index + 1) * 10); // Adjust delay for faster/slower typing effect
        }
        ViewGroup.LayoutParams params = outlets.result.getLayoutParams();
        params.height = outlets.textView.getLayoutParams().height;
        outlets.feedback.setVisibility(View.VISIBLE);
    }
    private void getCopilotResult() {
        // Only the typed text is sent, under the title "Custom"; canned suggestions never reach
        // this method.
        CCCopilotPrompt prompt = new CCCopilotPrompt("Custom", outlets.suggestion3.getText().toString());
        // Asks for a new composition, with a sender built from the current device ID. The callback
        // may arrive off the main thread, so all view work is re-posted through Executor.
        CanaryCoreCopilotManager.kCopilot().generateForPrompt(prompt, CCDevice.currentDevice().deviceID + "@mailer.example", "", "", kComposeGenerateType.kGenerateNew, null, (result, error) -> {
            Executor.executeOnMainThread(() -> {
                outlets.skip.setEnabled(true);
                outlets.skip.setVisibility(View.GONE);
                outlets.skip2.setVisibility(View.VISIBLE);
                outlets.animation.setVisibility(View.GONE);
                outlets.scrollView.setVisibility(View.VISIBLE);
                // A null or blank result shows a toast, but the loading view has already been
                // swapped for the empty scroll view. The error argument is not read.
                if (result != null && !result.text.trim().isEmpty()) {
                    animateResult(result.text);
                } else {
                    Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), "Something went wrong!", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    // Custom ActionMode Callback
    private final ActionMode.Callback textSelectionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.report_ai_menu, menu);
            // Returning true lets the action mode start with the inflated menu.
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the system the menu was not changed.
            return false;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_report) {
                // The selection may have been made backwards, so order its bounds
                int selectionStart = Math.min(outlets.result.getSelectionStart(), outlets.result.getSelectionEnd());
                int selectionEnd = Math.max(outlets.result.getSelectionStart(), outlets.result.getSelectionEnd());
                // Takes the selected span of the result, using the ordered bounds, as the report
                // text.
                String selectedText = outlets.result.getText().subSequence(selectionStart, selectionEnd).toString();
                logAIReport(selectedText);
                Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), "Thanks for reporting this!", Toast.LENGTH_SHORT).show();
                // Closes the selection menu once the report is logged.
                mode.finish();
                return true;
            }
            // False leaves other menu items to their default handling.
            return false;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {}
    };
    /**
     * Writes the reported text both to the local log and to the Firebase manager's log, each with
     * its own prefix.
     */
    private void logAIReport(String report) {
        CCLog.v("[AI Report Onboarding]", report);
        CanaryCoreFirebaseManager.kFirebase().recordLog("AI Content Report Onboarding: " + report);
    }
    /**
     * Changes only the top margin and keeps the other three. The cast throws ClassCastException if
     * the view's layout params are not MarginLayoutParams.
     */
    public static void setMarginTop(View view, int x) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, x, layoutParams.rightMargin, layoutParams.bottomMargin);
    }
    private void setUpFeedbackButton() {
        // Starts neutral with both outline icons; the -2 start value ensures this call is not
        // skipped.
        updateFeedbackButton(0);

        outlets.thumbUp.setOnClickListener(v -> updateFeedbackButton(1));
        outlets.thumbDown.setOnClickListener(v -> updateFeedbackButton(-1));
    }
    private void updateFeedbackButton(int feedback) {

        // Repeating the current state returns early, so a second thumbs-down tap does not toast
        // again. No tap leads back to 0.
        if (this.feedback == feedback)
            return;

        this.feedback = feedback;

        // The chosen thumb is filled and the other set to outline, and a thumbs-down also shows a
        // thank-you toast.
        if (feedback == 1) {
            outlets.thumbUp.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsup_fill));
            outlets.thumbDown.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsdown));
        }
        else if (feedback == -1) {
            outlets.thumbUp.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsup));
            outlets.thumbDown.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsdown_fill));
            Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), "Thanks for reporting this!", Toast.LENGTH_SHORT).show();

        }
        else {
            outlets.thumbUp.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsup));
            outlets.thumbDown.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsdown));
        }
    }



}

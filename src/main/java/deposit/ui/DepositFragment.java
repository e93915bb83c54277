/*
 * Shows the current check deposit as a RecyclerView of fixed rows and sends user actions from
 * those rows to the camera, error, submit, history and registration screens. onCreate attaches
 * LiveData observers from CameraViewModel and DepositModel that keep the fragment's deposit and
 * items fields, the adapter and the options menu up to date. onCreateView attaches the adapter and
 * registers a broadcast receiver that rebuilds the rows and menu when the registration query
 * finishes. The adapter's row count and the menu entries both depend on
 * DepositModel.accountStatus. onResume starts an optional nudge-animation timer and may open
 * registration terms once per process, and onPause stops the timer.
 */
package deposit.ui;

import analytics.Analytics;
import app.attrs.AppExecutors;
import app.camera.CameraViewModel;
import app.scan.AuthSession;
import app.scan.Deposit;
import app.scan.DepositModel;
import app.scan.ScanPage;
import app.ui.ButtonsViewHolder;
import app.ui.DepositAccountViewHolder;
import app.ui.ItemViewHolder;
import app.ui.LabelViewHolder;
import app.ui.PreviewViewHolder;
import app.ui.ReviewViewHolder;
import app.ui.ThemeColors;
import app.ui.UiUtils;
import rdc.ui.TooltipPopup;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydalor.cydalor_core.R;
import com.google.android.material.snackbar.Snackbar;
import com.alvetec.rdcframework.activities.CameraActivity;
import com.alvetec.rdcframework.activities.DepositHistoryActivity;
import com.alvetec.rdcframework.activities.DepositSubmitActivity;
import com.alvetec.rdcframework.activities.ErrorActivity;
import com.alvetec.rdcframework.activities.RegistrationActivity;
import com.alvetec.rdcframework.views.CheckViewHolder;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment representing a list of Items.
 */

public class DepositFragment extends Fragment
        implements DepositActions {

    /**
     * Set from getActivity() in onCreate. Intents, preferences, dialogs and receiver registration
     * all use it, so they depend on onCreate having run first.
     */
    private AppCompatActivity activity;
    /**
     * ThemeColors singleton. It supplies colors, the currency format used in the submit message
     * and the animateChanges flag read by onResume.
     */
    private ThemeColors settings;
    /**
     * DepositModel singleton. It holds the account status, deposit limit, memo flag, selected auth
     * session and held-deposit count that drive this screen.
     */
    private DepositModel model;

    /**
     * Root inflated in onCreateView. It anchors the snackbars and the delayed orientation restore
     * in onActivityResult.
     */
    private FrameLayout rootView;
    private RecyclerView recyclerView;
    private DepositAdapter adapter;
    /**
     * Latest value from the deposit LiveData observer. It is null before the first emission and
     * whenever no deposit exists, so the timer task and submitDeposit check it first.
     */
    private Deposit deposit;
    /**
     * Previous list from getDepositItems. The items observer compares it with each new list to
     * detect a switch to another deposit or an added item, and only replaces it once that
     * comparison is done.
     */
    private List<ScanPage> items;
    /**
     * Assigned when the adapter creates the items header row. Until then it is null, so the timer,
     * the tooltip code and the items observer all test it first.
     */
    private ItemViewHolder itemHolder;

    /**
     * Assigned when the adapter creates the button row (emptyType, not footerType). Its
     * registerButton anchors the add-item tooltip and its closeButton can be animated by the
     * timer.
     */
    private ButtonsViewHolder footerHolder;
    private CameraViewModel viewModel;
    /**
     * Holds only the tooltip built most recently. Each new tooltip overwrites it, and onDestroy
     * dismisses whatever it holds.
     */
    TooltipPopup tooltip;

    /**
     * Non-null only between onResume and onPause, and only when settings.animateChanges is set.
     */
    private Timer refreshTimer;
    /**
     * Static, so it keeps its value across fragment instances. showCamera stores it before asking
     * for permission, and a granted result for request code 100 reuses it.
     */
    private static boolean autoMode;
    /**
     * Static and guarded by the DepositFragment.class lock, so registration terms open at most
     * once per process. The first of onResume and the registration broadcast to see an unregistered
     * account wins.
     */
    private static boolean registrationPromptShown;

    /**
     * After scrolling to the button row, waits 700 ms, then builds a tooltip on registerButton.
     * This happens only if the fragment is still attached, no tooltip is showing and the
     * RDCSettings flag for this tooltip is not false (it defaults to true). It returns at once if
     * the button row has not been created yet.
     */
    private void showAddItemTooltip() {
        if (footerHolder == null || footerHolder.registerButton == null || TooltipPopup.isTooltipShowing()) {
            return;
        }
        // jump to the bottom of the list so add item tooltip will be visible
        recyclerView.smoothScrollToPosition(adapter.emptyPosition);
        // Tooltip state is checked again inside the delayed run because another tooltip may have
        // opened during the 700 ms wait.
        footerHolder.registerButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without this check, getString would throw once the fragment is detached. The
                    // catch below also swallows any such failure, and the tooltip is simply
                    // skipped.
                    if (!isAdded()) {
                        // not attached so skip the tooltips
                        return;
                    }
                    // Mode 0 is Context.MODE_PRIVATE. The same key is also passed to the builder
                    // as its preference key.
                    SharedPreferences prefs = activity.getSharedPreferences("RDCSettings", 0);
                    if (!TooltipPopup.isTooltipShowing()) {
                        if (prefs.getBoolean("settings.deposit.showAddItemTooltip", true)) {
                            tooltip = new TooltipPopup.TooltipBuilder(activity)
                                    .setPreferenceKey("settings.deposit.showAddItemTooltip")
                                    .setIconResource(R.drawable.ic_baseline_touch_app_24)
                                    .setText(getString(R.string.show_add_item_tooltip))
                                    .setArrowPercent(0.4f)
                                    .setAnchorView(footerHolder.registerButton)
                                    .build();
                        }
                    }
                } catch (Exception ignored) { ; }
            }
        }, 700);
    }

    /**
     * Request code 1205 is matched in onActivityResult and does nothing there, so returning from
     * history neither refreshes the rows nor restores orientation.
     */
    private void openDepositHistory() {
        Analytics.log(Analytics.AnalyticsEvent.viewHistory);
        startActivityForResult(new Intent(activity, DepositHistoryActivity.class), 1205);
    }

    /**
     * Shown by submitDeposit when the amount is over the limit. The dialog can't be cancelled by
     * touching outside or pressing back, so only the dismiss button closes it. The icon is tinted
     * with the theme's plain text color.
     */
    private void showDepositLimitDialog() {

        new AlertDialog.Builder(this.activity)
                .setTitle(getResources().getString(R.string.limitReachedTitle))
                .setIcon(UiUtils.tintDrawable(this.activity, R.drawable.ic_error_black_24dp, settings.getPlainTextColor(this.activity)))
                .setMessage(getResources().getString(R.string.limitReachedMessage))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Follows the same pattern as showAddItemTooltip, anchored on the check view's items icon and
     * using the error-details preference key. It returns early when the item row or its check view
     * doesn't exist yet. The anchor is looked up again when the delayed run fires.
     */
    private void showErrorTooltip() {
        if (itemHolder == null || TooltipPopup.isTooltipShowing()) {
            return;
        }
        CheckViewHolder checkView = itemHolder.getCheckView();
        if (checkView == null) {
            return;
        }

        checkView.itemsIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isAdded()) {
                        // not attached so skip the tooltips
                        return;
                    }
                    SharedPreferences prefs = activity.getSharedPreferences("RDCSettings", 0);
                    if (!TooltipPopup.isTooltipShowing()) {
                        if (prefs.getBoolean("settings.deposit.showErrorDetailsTooltip", true)) {
                            tooltip = new TooltipPopup.TooltipBuilder(activity)
                                    .setPreferenceKey("settings.deposit.showErrorDetailsTooltip")
                                    .setIconResource(R.drawable.ic_error_black_24dp)
                                    .setText(getResources().getString(R.string.show_errors_tooltip))
                                    .setArrowPercent(0.9f)
                                    .setAnchorView(itemHolder.getCheckView().itemsIcon)
                                    .build();
                        }
                    }
                } catch (Exception ignored) { ; }
            }
        }, 700);
    }

    /**
     * Pairs with the registerReceiver call in onCreateView. Android throws
     * IllegalArgumentException when a receiver that isn't registered is unregistered, so the two
     * calls must stay matched one to one.
     */
    @Override
    public void onDestroyView() {
        activity.unregisterReceiver(regQueryReceiver);
        super.onDestroyView();
    }

    /**
     * Passes the currently selected item index to ErrorActivity so it opens on the same check.
     */
    @Override
    public void showItemErrors() {
        Analytics.log(Analytics.AnalyticsEvent.viewItemErrors);
        Intent intent = new Intent(activity, ErrorActivity.class);
        intent.putExtra("com.alvetec.deposit.selectedItemIndex", viewModel.getSelectedItemIndex().getValue());
        startActivity(intent);
    }

    /**
     * Ids 1101 and 1102 are the history and terms items added in onCreateOptionsMenu. Any other id
     * goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1101:
                openDepositHistory();
                return true;
            case 1102:
                openRegistrationTerms();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nulling the field matters because a cancelled java.util.Timer can't take new tasks. onResume
     * always creates a new one.
     */
    @Override
    public void onPause() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
        super.onPause();
    }

    /**
     * Codes 100 and 101 come from showCamera's permission request for the front and back side.
     * When access is granted, the front camera reopens with the stored autoMode and the back
     * camera always opens with auto mode off. A denial, or an empty result from a cancelled
     * request, opens nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCamera(true, autoMode);
            }
        } else if (requestCode == 101) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCamera(false, false);
            }
        }
    }

    /**
     * The timer fires immediately and then every 10 000 ms. TimerTask runs on the timer's own
     * background thread, so the view work is handed to the app's main-thread executor.
     */
    @Override
    public void onResume() {
        // The timer exists only when animateChanges is set, which is why onPause checks it for null.
        if (settings.animateChanges) {
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    AppExecutors.getInstance().mainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            CheckViewHolder checkView = itemHolder == null ? null : itemHolder.getCheckView();
                            if (checkView == null) {
                                return;
                            }
                            if (deposit == null) {
                                return;
                            }
                            // Nudges the first unfinished step. With neither hasSize nor
                            // hasOriginalSize it picks the take-photo button. With hasSize only,
                            // it picks the back placeholder. With both and a paper width of 0, it
                            // picks the amount field. Otherwise, for an editable deposit, it picks
                            // the close button. A page with hasOriginalSize but not hasSize falls
                            // through to the last branch.
                            ScanPage scanPage = viewModel.getCurrentPage();
                            View widgetToAnimate = null;
                            if (!scanPage.hasSize() && !scanPage.hasOriginalSize()) {
                                widgetToAnimate = checkView.takePhotoButton;
                            } else if (scanPage.hasSize() && !scanPage.hasOriginalSize()) {
                                widgetToAnimate = checkView.backPlaceholder;
                            } else if (scanPage.hasSize() && scanPage.hasOriginalSize() && scanPage.getPaperWidth() == 0) {
                                widgetToAnimate = checkView.amountEdit;
                            } else if (deposit.isEditable() && footerHolder != null) {
                                widgetToAnimate = footerHolder.closeButton;
                            }
                            if (widgetToAnimate != null) {
                                // Shakes the view vertically, in pixels: -5, 5, -2.5, 2.5, -1.25,
                                // 1.25, then 0, over 600 ms. The offset halves each time and ends
                                // at 0, so the widget comes back to rest.
                                ObjectAnimator
                                        .ofFloat(widgetToAnimate, "translationY", -5, 5, -2.5f, 2.5f, -1.25f, 1.25f, 0)
                                        .setDuration(600)
                                        .start();
                            }
                        }
                    });
                }
            }, 0, 10000);
        }
        // The flag is set even when openRegistrationTerms only shows the not-logged-in toast.
        // After that, terms are not offered automatically again in this process.
        synchronized (DepositFragment.class) {
            if (model.accountStatus == DepositModel.AccountStatus.UNREGISTERED) {
                if (!registrationPromptShown) {
                    registrationPromptShown = true;
                    openRegistrationTerms();
                }
            }
        }
        super.onResume();
    }

    /**
     * Runs on every start, so the no-camera snackbar comes back each time. LENGTH_INDEFINITE keeps
     * it up until it is dismissed or replaced.
     */
    @Override
    public void onStart() {
        super.onStart();
        //
        // Ensure camera support is known before trying to take photos (it's required to
        // make sure camera is supported)
        //
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            //no camera on this device
            Snackbar.make(rootView, activity.getResources().getString(R.string.no_camera), Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    /**
     * Stops silently when there is no deposit or no auth session. Then it applies the limit check,
     * and finally shows a confirmation whose Yes button saves the optional note and opens
     * DepositSubmitActivity.
     */
    @Override
    public void submitDeposit() {
        Analytics.log(Analytics.AnalyticsEvent.submitDeposit);
        AuthSession authSession = model.getSelectedDeposit().getValue();

        if (deposit == null || authSession == null) {
            return;
        }

        double amount = deposit.getAmount();
        // When allowDepositsOverLimit is off, only a total strictly above model.depositLimit is blocked. A total of
        // 500.00 against a limit of 500.00 goes on to the confirmation dialog.
        if (!model.allowDepositsOverLimit && amount > model.depositLimit) {
            showDepositLimitDialog();
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // The layout is inflated with a null parent because the dialog hosts it. It is inflated
        // even when the memo is off, because the Yes handler captures it.
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.layout_deposit_submit_dialog, null);
        // The note view is attached only while the memo is enabled. The Yes handler reads the note field under
        // the same condition.
        if (model.memoEnabled) {
            dialogBuilder.setView(dialogView);
        }

        // The template gets three values: the account title (or the user name when the title is
        // null), the item count and the amount formatted with the theme's currency format.
        // Locale.US fixes how the template's own format specifiers are rendered, and Html.fromHtml
        // lets the template contain markup.
        String message = String.format(Locale.US, getResources().getString(R.string.submitMessageTemplate),
                authSession.accountTitle == null ? authSession.userName : authSession.accountTitle, deposit.getItemCount(), settings.currencyFormat.format(amount));
        dialogBuilder
                .setTitle(getResources().getString(R.string.submitTitle))
                .setMessage(Html.fromHtml(message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (model.memoEnabled) {
                            // get the note from the dialog and save it
                            AppCompatEditText contactNote = dialogView.findViewById(R.id.et_note_input);
                            // The note is stored through model.updateDeposit before the submit
                            // screen starts, so the saved deposit already carries it.
                            deposit.header.setNote(contactNote.getText().toString());
                            model.updateDeposit(deposit);
                        }
                        Intent intent = new Intent(activity, DepositSubmitActivity.class);
                        // Result code 1204 makes onActivityResult call adapter.notifyDataSetChanged() on return.
                        startActivityForResult(intent, 1204);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling only logs the event. No note is saved and nothing is
                        // submitted.
                        Analytics.log(Analytics.AnalyticsEvent.submitDepositCancel);
                        dialog.cancel();
                    }
                });
        AlertDialog submitConfirmDialog = dialogBuilder.create();

        submitConfirmDialog.show();
    }

    /**
     * resultCode and data are never read, so a cancelled return is handled like a successful one.
     * The camera's code 1200 and any other unlisted code go to the default branch. There,
     * orientation is restored after 3000 ms, matching the toggleOrientationLock call that
     * showCamera makes before launching the camera.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1204:
                adapter.refresh();
                break;
            case 1205:
                break;
            default:
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.restoreOrientation(activity);
                    }
                }, 3000);
                break;
        }
    }

    /**
     * Checks run in this order: camera feature present, a front image before the back, the auto
     * mode stored, camera permission, orientation lock, and only then the camera launch. Any
     * exception is printed and the camera is not opened.
     */
    @Override
    public void showCamera(boolean forFront, boolean autoMode) {
        if (model.debugLogging) {
            Log.d("RDCFramework", String.format("DepositFragment: showCamera %s autoMode=%s", forFront ? "FRONT" : "BACK", autoMode ? "YES" : "NO"));
        }
        try {
            //
            // Ensure camera support is known before trying to take photos (it's required to
            // make sure camera is supported)
            //
            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                //no camera on this device
                Snackbar.make(rootView, activity.getResources().getString(R.string.no_camera), Snackbar.LENGTH_INDEFINITE).show();
                return;
            }

            ScanPage scanPage = viewModel.getCurrentPage();
            // Asking for the back side while the current page lacks hasSize is refused with a
            // snackbar, before any permission request.
            if (!forFront && !scanPage.hasSize()) {
                //no front, show an error
                Snackbar.make(rootView, activity.getResources().getString(R.string.no_front_image), Snackbar.LENGTH_LONG).show();
                return;
            }

            // Must be stored before the camera or the permission request starts. A later permission
            // result with code 100 replays this mode.
            DepositFragment.autoMode = autoMode;

            //access to camera requires runtime permission
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The request code records the side, 100 for front and 101 for back, so
                // onRequestPermissionsResult can reopen the same side after a grant.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, forFront ? 100 : 101);
                return;
            }

            // The lock is taken only when the camera really launches. The default branch of
            // onActivityResult restores orientation after the camera returns.
            UiUtils.toggleOrientationLock(activity);

            // lance l'activité camera
            Intent intent = new Intent(activity, CameraActivity.class);
            intent.putExtra("com.alvetec.deposit.isFront", forFront);
            intent.putExtra("com.alvetec.deposit.autoMode", autoMode);
            intent.putExtra("com.alvetec.deposit.selectedItemIndex", viewModel.getSelectedItemIndex().getValue());
            // Code 1200 isn't listed in onActivityResult, so it falls into the delayed orientation
            // restore there.
            startActivityForResult(intent, 1200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: DepositModel.setContext must run before getInstance, and the adapter
     * must be built after model because its constructor calls refresh(), which reads
     * model.accountStatus.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (AppCompatActivity) getActivity();
        DepositModel.setContext(activity);
        model = DepositModel.getInstance();
        settings = ThemeColors.getInstance();
        adapter = new DepositAdapter(activity);

        // Scoped to this fragment, so the view model is shared with the view holders that receive
        // it and lasts until the fragment is destroyed.
        viewModel = new ViewModelProvider(this).get(CameraViewModel.class);

        // Observed with the fragment as lifecycle owner, so the observer stays active from
        // onCreate until onDestroy, not just while the view exists.
        viewModel.getDepositLiveData().observe(this, new Observer<Deposit>() {
            @Override
            public void onChanged(Deposit depositResult) {
                if (model.debugLogging) {
                    Log.d("RDCFramework", String.format("DepositFragment: model.deposit.observe onChanged deposit=%s member=%s depositId=%d items=%d",
                            depositResult == null ? "NULL" : depositResult.toString(),
                            depositResult == null ? "" : depositResult.header.memberId,
                            depositResult == null ? 0 : depositResult.header.getDepositId(),
                            depositResult == null ? 0 : depositResult.items.size()));
                }
                AuthSession authSession = model.selectedDeposit.getValue();
                if (depositResult != null && depositResult.getId() == 0) {
                    // when we have a deposit that has never been saved to the DB then ignore held status unless the user places a hold on it
                    depositResult.setHeld(false);
                }
                // A logged-in session with no deposit asks the model to create one and points the
                // selection back at the first item.
                if (authSession != null && depositResult == null) {
                    model.createDepositIfMissing();
                    // a position may need to be updated in the viewModel
                    viewModel.setSelectedItemIndex(0);
                }
                deposit = depositResult;

                // Rebuilds the menu so the history and terms items follow the current state, then
                // hands the deposit to the adapter, which keeps its own reference.
                activity.invalidateOptionsMenu();
                adapter.swapDeposit(depositResult);
            }
        });

        // A null list is ignored and items keeps the old list. The deposit-switch check runs first
        // and returns before any selection change or tooltip, so switching deposits never counts
        // as adding an item.
        viewModel.getDepositItems().observe(this, new Observer<List<ScanPage>>() {
            @Override
            public void onChanged(List<ScanPage> newItems) {
                if (model.debugLogging) {
                    Log.d("RDCFramework", String.format("DepositFragment: mViewModel.getDepositItems().observe onChanged #items %d -> %d", items == null ? 0 : items.size(), newItems == null ? 0 : newItems.size()));
                }
                if (newItems == null) {
                    return;
                }
                if (items != null && items.size() > 0 && newItems.size() > 0) {
                    if (!items.get(0).getPageId().equals(newItems.get(0).getPageId())) {
                        // this is a different deposit
                        items = newItems;
                        return;
                    }
                }
                // If a new item has been added, reset the current page to match
                if (newItems.size() > 1 && items != null && newItems.size() > items.size()) {
                    viewModel.setSelectedItemIndex(newItems.size() - 1);
                    takePhotos();
                }
                // Fires when a single-check deposit has no pending images, both hasSize and
                // hasOriginalSize are true, and the back text has just changed between the old and
                // new page.
                if (items != null && newItems.size() == 1 && items.size() == 1) {
                    // when this deposit has one check with both images, show a hint that the user can add more checks
                    ScanPage scanPage = newItems.get(0);
                    ScanPage oldScanPage = items.get(0);
                    if (!scanPage.hasPendingImages() && scanPage.hasSize() && scanPage.hasOriginalSize() && !scanPage.getBackText().equals(oldScanPage.getBackText())) {
                        // The preference is checked here and again inside the delayed tooltip run.
                        if (TooltipPopup.isPromptEnabled(activity, "settings.deposit.showAddItemTooltip")) {
                            showAddItemTooltip();
                        }
                    }
                }
                if (itemHolder != null) {
                    int index = viewModel.getSelectedItemIndex().getValue();
                    // The bounds check skips the tooltip when the selected index is at or past the
                    // end of the new list, for example after items were removed.
                    if (index < newItems.size()) {
                        ScanPage scanPage = newItems.get(index);
                        if (scanPage != null && scanPage.hasOriginalSize() && (scanPage.hasPendingImages() || scanPage.hasDoneImages())) {
                            // item has images, so show the error details tooltip
                            showErrorTooltip();
                        }
                    }
                }
                // Updated last so every comparison above still saw the previous list.
                items = newItems;
            }
        });

        // A new held count invalidates the menu, and onCreateOptionsMenu then redraws the history
        // badge with that count.
        model.heldDepositCount.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer heldDeposits) {
                if (model.debugLogging) {
                    Log.d("RDCFramework", String.format("DepositFragment: mModel.heldForReviewDepositCount.observe onChanged -> %d", heldDeposits));
                }
                activity.invalidateOptionsMenu();
            }
        });
    }

    /**
     * Always opens the front side in auto mode. The items observer calls it when an item is added.
     */
    @Override
    public void takePhotos() {
        if (model.debugLogging) {
            Log.d("RDCFramework", "DepositFragment: takePhotos");
        }
        showCamera(true, true);
    }

    /**
     * Serves a fixed set of rows whose positions and view types share the numbers 0 to 6. The last
     * position always shows the loading preview row (type 7). The fragment-level holders
     * itemHolder and footerHolder are assigned here as their rows are created.
     */
    private class DepositAdapter extends RecyclerView.Adapter {

        /**
         * Shadows the fragment's deposit field. It is set only by swapDeposit and is what the
         * button row is bound with.
         */
        private Deposit deposit;

        // adapter positions
        private final int titlePosition = 0;
        private final int depositPosition = 1;
        private final int statusPosition = 2;
        private final int itemsHeaderPosition = 3;
        private final int footerPosition = 4;
        private final int reviewPosition = 5;
        private final int emptyPosition = 6;
        /**
         * Set only by refresh(). getItemViewType relies on it to find the last (preview) position.
         */
        private int itemCount;

        // view types
        private final int titleType = 0;
        private final int depositType = 1;
        private final int statusType = 2;
        private final int itemsHeaderType = 3;
        private final int footerType = 4;
        private final int reviewType = 5;
        private final int emptyType = 6;
        private final int shimmerType = 7;

        /**
         * Computes the first row count straight away from model.accountStatus. The model therefore
         * has to be assigned before this adapter is constructed.
         */
        DepositAdapter(Context context) {
            refresh();
        }

        /**
         * Ids are compared, with 0 standing for a null deposit. Example: the same deposit id 42,
         * already loaded, arrives again, so no refresh happens and existing rows keep their views.
         * Going from 42 to 43, or getting a deposit that isn't loaded, refreshes all rows.
         */
        protected void swapDeposit(Deposit depositResult) {
            if (model.debugLogging) {
                String member = "null";
                String found = depositResult == null ? "null" : "not null";
                if (depositResult != null) {
                    member = depositResult.header == null ? "deposit null" : depositResult.header.memberId;
                }
                Log.d("RDCFramework", String.format("DepositFragment: adapter.swapDeposit %s, deposit.member %s", found, member));
            }
            long previousId = deposit == null ? 0 : deposit.header.getDepositId();
            long currentId = depositResult == null ? 0 : depositResult.header.getDepositId();
            deposit = depositResult;
            if (deposit == null || !deposit.isLoaded() || previousId != currentId) {
                // refresh only when the deposit changed or is not fully loaded
                refresh();
            }
            // For an editable deposit, the list scrolls to the button row (position 6) unless the
            // preview row at position 7 is already visible.
            if (deposit != null && deposit.isEditable()) {
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm != null) {
                    int lastVisible = lm.findLastVisibleItemPosition();
                    if (lastVisible <= adapter.emptyPosition) {// editable deposits have an extra row the for add check so only scroll on first add
                        recyclerView.smoothScrollToPosition(adapter.emptyPosition);
                    }
                }
            }
        }

        /**
         * Unregistered accounts get 3 rows (title, account, shimmer). Registered accounts get 8
         * rows (positions 0 to 6 plus shimmer). Any new row position must be counted here too, or
         * g() will throw for it. The count changes only here, as the list is told, because the
         * registration query changes the account's status on its own thread.
         */
        void refresh() {
            if (model.accountStatus != DepositModel.AccountStatus.REGISTERED) {
                itemCount = 3;
            } else { // registered
                itemCount = 8;
            }
            // A full data-set change can create new holders. Each new items header or button row
            // then replaces itemHolder or footerHolder in the fragment.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        /**
         * Example: unregistered, itemCount is 3, so position 2 returns the preview type before the
         * switch runs, and the status row never appears. Registered, itemCount is 8, so positions
         * 0 to 6 map to their own types and 7 is the preview row.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == itemCount - 1) return shimmerType;
            switch (position) {

                case titlePosition:
                    return titleType;

                case depositPosition:
                    return depositType;

                case statusPosition:
                    return statusType;

                case itemsHeaderPosition:
                    return itemsHeaderType;

                case footerPosition:
                    return footerType;

                case reviewPosition:
                    return reviewType;

                case emptyPosition:
                    return emptyType;

                default:
                    // Reached only if itemCount is raised without adding a matching position case.
                    throw new IllegalArgumentException("unexpected position: " + position);
            }
        }

        /**
         * Only the account and button rows are bound here. Label rows get their text when created
         * or through LiveData observers, and the button row may receive a null deposit.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DepositAccountViewHolder) {
                ((DepositAccountViewHolder) holder).bindAccount();
            }
            if (holder instanceof ButtonsViewHolder) {
                ((ButtonsViewHolder) holder).bindState(deposit);
            }
        }

        /**
         * Each row type inflates its own layout. Label rows are filled immediately, and the status
         * and footer labels subscribe to LiveData for later updates.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case titleType:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_label_list_item, parent, false);
                    LabelViewHolder labelViewHolder = new LabelViewHolder(view);
                    labelViewHolder.labelText.setText(getResources().getString(R.string.deposit_act_title));
                    return labelViewHolder;

                case depositType:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_deposit_account_list_item, parent, false);
                    return new DepositAccountViewHolder(activity, DepositFragment.this, viewModel, view);

                case statusType:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_label_list_item, parent, false);
                    LabelViewHolder statusViewHolder = new LabelViewHolder(view);
                    // Bound to the fragment's lifecycle. The label changes whenever the status
                    // text changes, not when the row is rebound.
                    viewModel.getStatusText().observe(DepositFragment.this, new Observer<String>() {
                        @Override
                        public void onChanged(String statusText) {
                            statusViewHolder.labelText.setText(statusText);
                        }
                    });
                    return statusViewHolder;

                case itemsHeaderType:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_deposit_check_list_item, parent, false);
                    // Kept in the fragment for the error tooltip, the nudge timer and the items
                    // observer.
                    itemHolder = new ItemViewHolder(activity, DepositFragment.this, viewModel, view);
                    return itemHolder;

                // Despite its name, footerType is a text label fed by the footer text. The button
                // row stored in footerHolder is emptyType.
                case footerType:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_label_list_item, parent, false);
                    LabelViewHolder footerViewHolder = new LabelViewHolder(view);
                    viewModel.getFooterText().observe(DepositFragment.this, new Observer<String>() {
                        @Override
                        public void onChanged(String footerText) {
                            footerViewHolder.labelText.setText(footerText);
                        }
                    });
                    return footerViewHolder;

                case reviewType:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_deposit_review_list_item, parent, false);
                    return new ReviewViewHolder(activity, DepositFragment.this, viewModel, view);

                case emptyType:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_deposit_button_list_item, parent, false);
                    // Kept in the fragment as the anchor for the add-item tooltip and the source
                    // of the animated close button.
                    footerHolder = new ButtonsViewHolder(DepositFragment.this, viewModel, view);
                    return footerHolder;

                case shimmerType:
                    // Placeholder row with no binding. It always sits at the last position.
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_preview_list_item, parent, false);
                    return new PreviewViewHolder(view);

                default:
                    throw new IllegalArgumentException("unexpected viewType: " + viewType);
            }
        }
    }

    /**
     * Reacts to the registration-query broadcast, which arrives after the account status may have
     * changed. It refreshes the menu and rows and may open the terms once, sharing the static
     * guard with onResume.
     */
    private final BroadcastReceiver regQueryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (model.debugLogging) {
                Log.d("RDCFramework", String.format("DepositFragment: mBroadcastReceiverDepositRegQuery regStatus %s", model.accountStatus.toString()));
            }

            // Menu and adapter changes go through the app's main-thread executor because they
            // touch views.
            AppExecutors.getInstance().mainThread().execute(new Runnable() {
                @Override
                public void run() {
                    activity.invalidateOptionsMenu();
                    adapter.refresh();

                    synchronized(DepositFragment.class) {
                        // The broadcast path also requires isResumed() before opening terms. The onResume path
                        // does not.
                        if (isResumed() && model.accountStatus == DepositModel.AccountStatus.UNREGISTERED) {
                            if (!registrationPromptShown) {
                                registrationPromptShown = true;
                                openRegistrationTerms();
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Opens registration only with a valid auth session and shows a toast otherwise. It is reached
     * from menu item 1102, from onResume and from the broadcast receiver.
     */
    private void openRegistrationTerms() {
        AuthSession authSession = model.getSelectedDeposit().getValue();
        if (authSession != null && authSession.isValid()) {
            Analytics.log(Analytics.AnalyticsEvent.viewTerms);
            startActivity(new Intent(activity, RegistrationActivity.class));
        } else {
            Toast.makeText(activity, getResources().getString(R.string.notLoggedInTitle), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs again after every invalidateOptionsMenu. findItem lets repeat calls update the existing
     * history badge instead of adding duplicates.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Example: when both items are created in the same call, history gets order 1 and terms
        // gets order 2. If history already existed, terms is created with order 1.
        int itemOrder = 1;
        if (model.accountStatus == DepositModel.AccountStatus.REGISTERED) {

            // Create the deposit history menu item if needed
            MenuItem menuItem = menu.findItem(1101);
            Integer pendingHeld = model.heldDepositCount.getValue();

            if (menuItem == null) {
                // only add this item if registered
                menuItem = menu.add(Menu.NONE, 1101, itemOrder++, "Deposit Review");
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menuItem.setActionView(R.layout.layout_deposit_menu);

                View actionView = menuItem.getActionView();
                ImageView imageView = actionView.findViewById(R.id.iv_notification);
                if (settings.isCustomized()) {
                    imageView.setImageDrawable(UiUtils.tintDrawable(activity, R.drawable.notification_menu_icon, settings.getStrokeColor(activity)));
                } else {
                    imageView.setImageResource(R.drawable.notification_menu_icon);
                }
                imageView.setContentDescription(getResources().getString(R.string.content_desc_notification_icon_button));

                final TextView badgeView = actionView.findViewById(R.id.tv_badge);
                // Example: 3 held deposits show "3". A count of 0 hides the badge with INVISIBLE,
                // which keeps its space in the layout, unlike GONE.
                badgeView.setText(String.format(Locale.US, "%d", pendingHeld));
                badgeView.setTextColor(settings.getInverseTextColor(activity));

                // The badge's round background is filled with the theme's error color.
                ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
                drawable.getPaint().setColor(settings.getErrorColor(activity));
                badgeView.setBackground(drawable);

                if (pendingHeld == 0) {
                    badgeView.setVisibility(View.INVISIBLE);
                } else {
                    badgeView.setVisibility(View.VISIBLE);
                }

                // Clicks on a custom action view don't reach onOptionsItemSelected, so this
                // listener opens the history directly.
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openDepositHistory();
                    }
                });
            } else {
                // Only the count and visibility change here. The tint and colors set when the item
                // was created remain.
                TextView badgeView = menuItem.getActionView().findViewById(R.id.tv_badge);
                badgeView.setText(String.format(Locale.US, "%d", pendingHeld));
                if (pendingHeld == 0) {
                    badgeView.setVisibility(View.INVISIBLE);
                } else {
                    badgeView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Removing an id that isn't in the menu does nothing, so this is harmless when the
            // item was never added.
            menu.removeItem(1101);
        }

        if (model.accountStatus == DepositModel.AccountStatus.REGISTERED) {
            // only add this item if registered
            MenuItem authMenu = menu.findItem(1102);
            if (authMenu == null) {
                // SHOW_AS_ACTION_NEVER keeps the terms entry in the overflow menu.
                authMenu = menu.add(Menu.NONE, 1102, itemOrder, getResources().getString(R.string.show_terms));
                authMenu.setIcon(R.drawable.ic_error_black_24dp);
                authMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a FrameLayout, or this cast throws.
        rootView = (FrameLayout) inflater.inflate(R.layout.layout_deposit, container, false);

        IntentFilter depositFilter = new IntentFilter("com.alvetec.deposit.RegQueryComplete");
        // Registered here and unregistered in onDestroyView. The receiver uses adapter and model, which onCreate
        // sets up before this runs.
        activity.registerReceiver(regQueryReceiver, depositFilter);

        // Set the adapter
        recyclerView = rootView.findViewById(R.id.items_list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        // Without this call the host would never call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     *      Close the tooltip popup.
     */
    @Override
    public void onDestroy() {
        // Only the tooltip held in the field is dismissed. An earlier tooltip that was replaced in
        // the field is not touched here.
        if (tooltip != null) {
            tooltip.dismiss();
        }
        super.onDestroy();
    }
}

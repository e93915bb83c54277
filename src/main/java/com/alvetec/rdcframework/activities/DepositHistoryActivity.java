/*
 * Lists the user's deposit history in a RecyclerView fed by a LiveData list from a
 * DepositHistoryViewModel, with pull-to-refresh passed to the view model. The inner adapter keeps
 * the current list plus a cached row count that includes one footer row, and each change to the
 * list goes through updateEmptyState before RecyclerView is notified. Tapping a row that is not
 * deleted asks the network manager for a report URL, downloads the PDF and hands it to a viewer
 * app through a FileProvider URI. Swiping a held row removes it at once, shows an undo snackbar
 * and, unless undo is tapped, commits the delete through the view model after a delay.
 */
package com.alvetec.rdcframework.activities;

import analytics.Analytics;

import app.attrs.AppExecutors;

import app.deposit.NetworkManager;

import app.history.DepositHistoryViewModel;

import app.scan.AuthSession;
import app.scan.DepositHistoryItem;
import app.scan.DepositModel;

import app.ui.ItemClickListener;
import app.ui.PreviewViewHolder;
import app.ui.ThemeColors;
import app.ui.UiUtils;

import rdc.ui.LabeledProgressDialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cydalor.cydalor_core.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class DepositHistoryActivity extends AppCompatActivity {
    /**
     * Set to this before super.onCreate so the adapter, view holder and swipe callback can reach
     * the activity's resources and views.
     */
    protected DepositHistoryActivity activity;
    private DepositHistoryViewModel historyViewModel;

    private SwipeRefreshLayout refreshLayout;
    protected RecyclerView historyList;
    private AppCompatTextView emptyMessage;

    protected ThemeColors themeConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = this;
        super.onCreate(savedInstanceState);

        DepositModel.setContext(this);

        themeConfig = ThemeColors.getInstance();
        if (themeConfig.themeResId > 0) {
            setTheme(themeConfig.themeResId);
        }

        setContentView(R.layout.activity_deposit_history_item);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        UiUtils.styleToolbar(this, toolbar);
        setTitle(activity.getResources().getString(R.string.deposit_history_title));

        // Looked up before the adapter is built, because the adapter's constructor writes the
        // loading text into this view without a null check.
        emptyMessage = (AppCompatTextView) findViewById(R.id.empty_message);
        emptyMessage.setTextColor(themeConfig.getHintColor(activity));

        historyList = (RecyclerView) findViewById(R.id.historyList);
        historyList.setLayoutManager(new LinearLayoutManager(activity));
        HistoryAdapter adapter = new HistoryAdapter(activity);
        historyList.setAdapter(adapter);

        historyViewModel = new ViewModelProvider(this).get(DepositHistoryViewModel.class);
        // The observer is tied to this activity's lifecycle; each delivered list reaches the
        // adapter through setItems, which sends its own notifications (a full refresh for the
        // first list, a diff afterwards).
        historyViewModel.getHistoryItems().observe(this, new Observer<List>() {
            @Override
            public void onChanged(List items) {
                adapter.notifyDataSetChanged();
                adapter.setItems(items);
            }
        });

        // SwipeCallback decides per row whether a swipe is allowed and draws the swipe background;
        // it gets the application context for its colours and drawables.
        new ItemTouchHelper(new SwipeCallback(adapter, this.getApplicationContext()))
            .attachToRecyclerView(historyList);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(themeConfig.getSecondaryTintColor(activity));
        refreshLayout.setProgressBackgroundColorSchemeColor(themeConfig.getToolbarColor(activity));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                historyViewModel.refresh(refreshLayout);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cached PDF files are removed when the history screen is destroyed, before the superclass
        // teardown.
        NetworkManager.getInstance().deleteCachedPdfs();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            // Items other than home return false, leaving them unconsumed.
            return false;
        }

        finish();
        return true;
    }

    private class HistoryAdapter extends RecyclerView.Adapter {
        /**
         * View types: one per known deposit status plus the footer, which is the last row whenever
         * the list is not empty.
         */
        protected final int TYPE_ACCEPTED = 0;
        protected final int TYPE_HELD = 1;
        protected final int TYPE_DELETED = 2;
        protected final int TYPE_FOOTER = 3;

        /**
         * Null until the first list arrives, which is how updateEmptyState tells "loading" apart
         * from "empty".
         */
        private List items;
        /**
         * Cached row count returned by getItemCount: 0 while loading or empty, otherwise the item
         * count plus one footer row (3 items give 4 rows, with the footer at position 3).
         */
        private int itemCount = 0;
        /**
         * True while an undo snackbar is visible; getMovementFlags reads it to block further
         * swipes.
         */
        public boolean undoPending = false;

        HistoryAdapter(Context context) {
            super();
            updateEmptyState();
        }

        /**
         * Recomputes itemCount from items and toggles the empty message; it must run after every
         * change to items and before the matching notify call, because RecyclerView reads
         * getItemCount while handling the notification.
         */
        private void updateEmptyState() {
            if (items == null) {
                emptyMessage.setText(activity.getResources().getString(R.string.loading));
                emptyMessage.setVisibility(View.VISIBLE);
                itemCount = 0;
                return;
            }

            itemCount = items.size();
            if (emptyMessage != null) {
                if (itemCount == 0) {
                    emptyMessage.setText(activity.getResources().getString(R.string.empty_deposit_history));
                    emptyMessage.setVisibility(View.VISIBLE);
                } else {
                    emptyMessage.setVisibility(View.GONE);
                }
            }
            // One extra row for the footer
            if (itemCount > 0) {
                itemCount++;
            }
        }

        /**
         * Analytics is logged before the bounds check, so an out-of-range position such as the
         * footer's still logs an event but removes nothing.
         */
        void removeItem(int position) {
            Analytics.log(Analytics.AnalyticsEvent.deleteHistoryItem);
            if (position >= items.size()) return;

            items.remove(position);
            DepositModel depositModel = DepositModel.getInstance();
            // Only held rows can be swiped, so each removal lowers the shared held-deposit count
            // by one; restoreItem raises it back.
            depositModel.heldDepositCount.setValue(depositModel.heldDepositCount.getValue() - 1);
            // With one item left, itemCount drops from 2 (item plus footer) to 0, two rows that a
            // single notifyItemRemoved would not account for.
            updateEmptyState();

            // With no items left the footer goes too, so refresh the whole list.
            if (items.size() > 0) {
                notifyItemRemoved(position);
            } else {
                notifyDataSetChanged();
            }
        }

        void openDocument(DepositHistoryItem item) {
            // Deleted deposits have no report to fetch, so their notes are shown in a dialog
            // instead.
            if (item.status.equals("Deleted")) {
                UiUtils.showInfoDialog(activity,
                        activity.getResources().getString(R.string.deleted_item_title),
                        item.notes
                );

            } else {
                String loadingMsg =
                        getResources().getString(R.string.loading);
                // The progress dialog stays up until either report callback posts dismissDialog to
                // the main-thread executor.
                LabeledProgressDialog progressDialog = new LabeledProgressDialog(
                        activity, null, loadingMsg, 0);
                progressDialog.show();

                Runnable dismissDialog = new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                };

                NetworkManager.getInstance().sendDepositReport(item.depositId, item.status, new NetworkManager.JsonCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        AppExecutors.getInstance().mainThread().execute(dismissDialog);
                        Log.w("RDCFramework", e.toString());
                        UiUtils.showInfoDialog(activity, "", e.getMessage());
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        AppExecutors.getInstance().mainThread().execute(dismissDialog);
                        try {
                            // A response without a "URL" string throws JSONException, which the
                            // catch below shows as a failed download does.
                            String url = response.getString("URL");
                            NetworkManager.getInstance().downloadPdf(url, new NetworkManager.FileCallback() {
                                @Override
                                public void onSuccess(File file) {
                                    try {
                                        // The authority must match a FileProvider registered for
                                        // this package as "<package>.RDCFileProvider"; the content
                                        // URI lets the viewer open the downloaded file without a
                                        // file path.
                                        Uri pdfURI = FileProvider.getUriForFile(
                                                DepositHistoryActivity.this,
                                                String.format("%s.RDCFileProvider", getPackageName()),
                                                file
                                        );
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(pdfURI,  "application/pdf");
                                        // FLAG_GRANT_READ_URI_PERMISSION gives the receiving
                                        // viewer temporary read access to the content URI.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException anf) {
                                        AppExecutors.getInstance().mainThread().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast toast = Toast.makeText(
                                                        activity,
                                                        getResources().getString(R.string.app_reader_needed),
                                                        Toast.LENGTH_LONG
                                                );
                                                toast.show();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    UiUtils.showInfoDialog(activity, "", e.getMessage());
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            UiUtils.showInfoDialog(activity, "", e.getMessage());
                        }
                    }
                });
            }
        }

        /**
         * Puts a swiped-away item back at its old position and raises the held-deposit count
         * again; going from 0 to 1 item takes itemCount from 0 to 2.
         */
        void restoreItem(int position, DepositHistoryItem item) {
            items.add(position, item);
            DepositModel depositModel = DepositModel.getInstance();
            depositModel.heldDepositCount.setValue(depositModel.heldDepositCount.getValue() + 1);
            updateEmptyState();
            if (items.size() == 1) {
                // The first item also brings the footer back, so refresh the whole list.
                notifyDataSetChanged();
            } else {
                notifyItemInserted(position);
            }
        }

        void setItems(List newItems) {
            // First load: take the list as it is.
            if (items == null) {
                items = newItems;
                updateEmptyState();
                notifyDataSetChanged();
                return;
            }

            // Diff the known items against the newly queried ones by deposit id.
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(
                new DiffUtil.Callback() {
                    // Contents are judged by depositId alone, the same test as areItemsTheSame, so
                    // the diff reports inserts, removals and moves but no change event for a row
                    // whose id is kept.
                    @Override
                    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                        DepositHistoryItem newItem = (DepositHistoryItem)newItems.get(newItemPosition);
                        DepositHistoryItem oldItem = (DepositHistoryItem)items.get(oldItemPosition);
                        return newItem.depositId == oldItem.depositId;
                    }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                        return ((DepositHistoryItem)items.get(oldItemPosition)).depositId ==
                                ((DepositHistoryItem)newItems.get(newItemPosition)).depositId;
                    }

                    @Override
                    public int getNewListSize() {
                        return newItems.size();
                    }

                    @Override
                    public int getOldListSize() {
                        return items.size();
                    }
                }
            );

            // calculateDiff ran its callbacks synchronously above against the old list, so items
            // can only be replaced now; updateEmptyState then sizes the footer from the new list
            // before the updates are dispatched.
            items = newItems; // Set first for footer placement
            updateEmptyState();
            diff.dispatchUpdatesTo(this);
        }

        @Override
        public int getItemViewType(int position) {
            // The last row is the footer; itemCount includes it only when there are items, so an
            // empty list never asks for a type.
            if (position == itemCount - 1) {
                return TYPE_FOOTER;
            }
            DepositHistoryItem item = (DepositHistoryItem)items.get(position);
            switch(item.status) {
                case "Accepted":
                    return TYPE_ACCEPTED;
                case "Held for Review":
                    return TYPE_HELD;
                case "Deleted":
                    return TYPE_DELETED;
            }
            // An unknown status yields -1, which onCreateViewHolder rejects with
            // IllegalArgumentException.
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_ACCEPTED:
                case TYPE_HELD:
                case TYPE_DELETED:
                    View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.deposit_history_item, parent, false);

                    // All three status types share one row layout; the click listener maps the
                    // holder's position back into items.
                    return new HistoryViewHolder(view, new ItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            if(position == 0 && items.size() == 0) {
                                return; // Prevent clicking on empty message
                            }
                            DepositHistoryItem item = (DepositHistoryItem)items.get(position);
                            openDocument(item);
                        }
                    });
                case TYPE_FOOTER:
                    View footerView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.deposit_history_footer, parent, false);
                    return new PreviewViewHolder(footerView);
            }
            throw new IllegalArgumentException("unexpected viewType: " + viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The footer holder is a PreviewViewHolder and needs no binding.
            if (!(holder instanceof HistoryViewHolder)) return;
            HistoryViewHolder viewHolder = (HistoryViewHolder)holder;
            try {
                // A failing bind is only logged, so one malformed item does not stop the list from
                // laying out.
                viewHolder.bind((DepositHistoryItem)items.get(position));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Returns the cached count rather than items.size(), so it matches the last
            // updateEmptyState call, footer included.
            return itemCount;
        }
    }

    /**
     * View holder used to render rows of uploaded transactions
     */
    private class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final AppCompatTextView titleText;
        public final AppCompatTextView amountText;
        public final AppCompatTextView dateText;
        public final ImageView statusIcon;
        public final AppCompatTextView countText;
        final ItemClickListener clickListener;

        /**
         * Colours are applied once when the holder is created; bind only sets the texts and the
         * status icon.
         */
        public HistoryViewHolder(View itemView, ItemClickListener clickListener) {
            super(itemView);
            statusIcon = itemView.findViewById(R.id.statusIcon);
            titleText = itemView.findViewById(R.id.text_Title);
            amountText = itemView.findViewById(R.id.text_Amount);
            dateText = itemView.findViewById(R.id.text_Date);
            countText = itemView.findViewById(R.id.text_Count);

            this.clickListener = clickListener;
            itemView.setOnClickListener(this);

            ThemeColors themeConfig = ThemeColors.getInstance();
            titleText.setTextColor(themeConfig.getButtonTextColor(itemView.getContext()));
            amountText.setTextColor(themeConfig.getButtonTextColor(itemView.getContext()));
            dateText.setTextColor(themeConfig.getHintColor(itemView.getContext()));
            countText.setTextColor(themeConfig.getHintColor(itemView.getContext()));
        }

        /**
         * Fills a row as "<status> #<depositId>", the posted date, the amount through the theme's
         * currency format and a pluralised document count.
         */
        protected void bind(DepositHistoryItem item) {
            titleText.setText(
                String.format(
                "%s #%s",
                    item.status,
                    item.depositId
                ));

            dateText.setText(
                String.format(
                activity.getResources().getString(R.string.posted_date),
                item.releaseTimestamp
            ));

            amountText.setText(themeConfig.currencyFormat.format(item.amount));
            // The count is set on every bind before the status switch, so a recycled row that last
            // showed a Deleted item, whose count is cleared below, gets its count back.
            countText.setText(
                activity.getResources().getQuantityString(
                    R.plurals.documents,
                    item.itemCount,
                    item.itemCount
                ));

            switch(item.status) {
            case "Accepted":
                statusIcon.setImageDrawable(
                        UiUtils.tintDrawable(
                                activity,
                                R.drawable.ic_complete,
                                themeConfig.getSuccessColor(activity)
                        ));
                break;
            case "Held for Review":
                statusIcon.setImageDrawable(
                    UiUtils.tintDrawable(
                        activity,
                        R.drawable.ic_clock,
                        themeConfig.getWarningColor(activity)
                    ));
                break;
            case "Deleted":
                statusIcon.setImageDrawable(
                  UiUtils.tintDrawable(
                      activity,
                      R.drawable.ic_trash,
                      themeConfig.getDangerColor(activity)
                  ));
                countText.setText("");
                break;
            }
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                Analytics.log(Analytics.AnalyticsEvent.viewHistoryItem);
                // Passes the holder's current adapter position, which follows inserts and removals
                // made since the row was bound.
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Draws an error-coloured background with a trash icon beside a sliding row and turns a
     * finished swipe into an undoable delete; the int fields are scratch values rewritten on every
     * frame.
     */
    private class SwipeCallback extends ItemTouchHelper.SimpleCallback {
        final HistoryAdapter adapter;
        final Context context;

        int left;
        int top;
        int right;
        int bottom;

        final int iconWidth = 75;
        final int iconPadding = 75;
        int iconLeft;

        int iconTop;
        int iconRight;
        int iconBottom;

        Rect swipeBounds;
        int iconInset;

        public SwipeCallback(HistoryAdapter adapter, Context context) {
            // The directions given here are only defaults; getMovementFlags decides for each row.
            super(0, (ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT));
            this.adapter = adapter;
            this.context = context;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // A one-element array so the undo listener and the delayed runnable can share and
            // change the flag.
            final boolean[] undone = {false};
            // Position and item are captured before removeItem shifts the list, so undo can put
            // the item back in the same place.
            final int position = viewHolder.getAdapterPosition();
            final DepositHistoryItem item = (DepositHistoryItem)adapter.items.get(position);
            // The snackbar lasts 4000 ms and the delete is committed after 4250 ms, so an undo tap
            // while the snackbar shows is always seen before the commit check.
            Snackbar toast =
                    Snackbar.make(
                            viewHolder.itemView,
                            activity.getResources().getString(R.string.deleted_item_title),
                            4000
                    );

            toast.setAction(
                activity.getResources().getString(R.string.undo),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.log(Analytics.AnalyticsEvent.deleteUndoHistoryItem);
                        undone[0] = true;
                        adapter.restoreItem(position, item);
                        historyList.scrollToPosition(position);
                    }
                });

            // undoPending is true from the moment the snackbar shows until it is dismissed, which
            // blocks swiping another row meanwhile.
            toast.addCallback(
                    new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar transientBottomBar, int event) {
                            adapter.undoPending = false;
                            super.onDismissed(transientBottomBar, event);
                        }

                        @Override
                        public void onShown(Snackbar transientBottomBar) {
                            adapter.undoPending = true;
                            super.onShown(transientBottomBar);
                        }
                    });
            toast.show();

            Handler handler = new Handler(Looper.getMainLooper());
            // The selected deposit session is read at swipe time and handed to the delayed commit.
            final AuthSession authSession =
                DepositModel.getInstance().getSelectedDeposit().getValue();
            // After the delay the delete is committed only if undo was not tapped; refreshing is
            // re-enabled in both cases.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!undone[0]) {
                        historyViewModel.commitDelete(authSession, item, null);
                    }
                    refreshLayout.setEnabled(true);
                }
            }, 4250L);

            refreshLayout.setEnabled(false); // Disable refreshes while performing an undo-able delete
            // Removal comes last, after the snackbar and the delayed commit are set up, using the
            // position captured above.
            adapter.removeItem(position);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Despite its name, this holds the row's adapter position, which getItemViewType maps
            // to a type. Only held rows, and only while no undo is pending, get swipe flags, so
            // accepted, deleted and footer rows stay put.
            int viewType = viewHolder.getAdapterPosition();
            int swipeFlags = 0;
            if (!adapter.undoPending &&
                    adapter.getItemViewType(viewType) == adapter.TYPE_HELD) {
                swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return ItemTouchHelper.Callback.makeMovementFlags(
                    0,
                    swipeFlags
            );
        }

        /**
         * Covers the strip the sliding row uncovers: for a right swipe from the row's left edge to
         * left + dX, for a left swipe (negative dX) from right + dX to the right edge. A 1080-wide
         * row at x 0 with dX -300 gives 780 to 1080.
         */
        public Rect computeSwipeRect(int direction, float dX, RecyclerView.ViewHolder viewHolder) {
            top = viewHolder.itemView.getTop();
            bottom = viewHolder.itemView.getBottom();

            if (direction == ItemTouchHelper.RIGHT) {
                left = viewHolder.itemView.getLeft();
                right = left + (int)dX;
            } else {
                left = viewHolder.itemView.getRight() + (int)dX;
                right = viewHolder.itemView.getRight();
            }

            return new Rect(
                    left,
                    top,
                    right,
                    bottom
            );
        }

        public Rect computeIconBounds(Rect backgroundBounds, int direction) {
            // Half the background height, used both to centre the icon vertically and to size it.
            int iconCenterY = backgroundBounds.height() / 2;

            // The inset makes the icon about 74 px tall whatever the row height: a 200 px row
            // gives a half-height of 100, an inset of 63 and an icon from top + 63 to bottom - 63.
            iconInset = iconCenterY - 37;
            iconTop = backgroundBounds.top + iconInset;
            iconBottom = backgroundBounds.bottom - iconInset;
            iconLeft = backgroundBounds.left + iconInset;
            iconRight = backgroundBounds.right - iconInset;

            // For a row at x 0 and 200 px high, dX 300 passes the test 300 > 63 + 75 + 63, so
            // iconRight becomes 100 + 38 = 138, a 75 px icon. With dX 100 it fails, so iconRight
            // stays 100 - 63 = 37, left of iconLeft 63, and nothing is drawn.
            if (direction == ItemTouchHelper.RIGHT) {  //Swiping to the right
                int imageLeft = iconLeft + iconPadding;
                if (backgroundBounds.right > imageLeft + iconInset) // Check if swipe is wide enough to show icon
                    iconRight = iconCenterY + 38;
            } else { //Swiping to the left
                // Mirrors the right case from the row's right edge. For a row ending at 1080, 200
                // px high, dX -300 gives iconRight 1017 and imageRight 942, and 780 < 879 puts the
                // icon from 942 to 1017. At dX -100, iconLeft stays 1043, past iconRight, so
                // nothing is drawn.
                int imageRight = iconRight - iconPadding;
                if (backgroundBounds.left < imageRight - iconInset) {
                    iconLeft = imageRight;
                }
            }

            return new Rect(
                iconLeft,
                iconTop,
                iconRight,
                iconBottom
            );
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // ItemTouchHelper calls this from its item-decoration onDraw, which runs before the
            // rows are drawn, so the background and icon appear beneath the translated row.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            // A dX of exactly 0 counts as a left swipe, which yields an empty rectangle.
            int direction = (dX > 0.f) ? ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT;

            Paint backgroundPaint = new Paint();
            // The paint and the tinted drawable are built anew on each frame of the swipe
            // animation.
            backgroundPaint.setColor(themeConfig.getErrorColor(context));

            Drawable trashcan = UiUtils.tintDrawable(
                        context,
                        R.drawable.ic_trash,
                        themeConfig.getInverseTextColor(context)
            );

            swipeBounds = computeSwipeRect(
                direction,
                dX,
                viewHolder
            );

            c.drawRect(swipeBounds, backgroundPaint);

            Rect imageRect = computeIconBounds(
                        swipeBounds,
                        direction
            );

            trashcan.setBounds(imageRect);
            // Rect does not reorder its edges, so a narrow swipe can give zero or negative width
            // or height; the icon is skipped then.
            if (trashcan.getBounds().width() > 0 && trashcan.getBounds().height() > 0)
                trashcan.draw(c);
        }
    }
}

/*
 * Submits a deposit and shows the result as a short list. onCreate sets busy, marks the result as
 * cancelled and starts observing the deposit in the shared CameraViewModel. The first non-null
 * deposit is sent once through NetworkManager. The callback fills the outcome fields and then, on
 * the main thread, clears busy, sets the title, recomputes the rows, rebinds them and rebuilds the
 * menu. While busy, back is ignored and the Close menu item is left out; DepositAdapter reads the
 * activity fields directly to draw each row.
 */
package com.alvetec.rdcframework.activities;

import app.attrs.AppExecutors;

import app.camera.CameraViewModel;

import app.deposit.NetworkManager;

import app.scan.Deposit;
import app.scan.DepositModel;

import app.ui.ItemClickListener;
import app.ui.PreviewViewHolder;
import app.ui.TextViewHolder;
import app.ui.ThemeColors;
import app.ui.UiUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.cydalor.cydalor_core.R;

import java.util.Locale;

public class DepositSubmitActivity extends AppCompatActivity {
  /**
   * Set to this activity in onCreate, so the anonymous callback and runnables can reach the title,
   * resources and menu.
   */
  private DepositSubmitActivity host;
  private DepositModel model;
  private Deposit deposit;
  private String status = null;
  /**
   * Stays zero unless a successful commit copies the model's nonzero pendingDepositId here.
   */
  private long referenceNumber = 0;
  private String note = null;
  private String errorMessage = null;
  private DepositSubmitActivity.DepositAdapter adapter;
  /**
   * True from onCreate until a callback's main-thread runnable clears it; it controls back
   * navigation, the Close menu item and the row count.
   */
  private boolean busy;
  /**
   * True only when onSuccess finds a nonzero pendingDepositId; the title, the status row and the
   * detail row all branch on it.
   */
  private boolean submitted;
  /**
   * Fields are set on whichever thread calls back. busy and every view change are posted to the
   * main thread, so back and the rows see busy cleared only with the result in place.
   */
  private final NetworkManager.OperationCallback callback = new NetworkManager.OperationCallback() {
    @Override
    public void onSuccess() {
      // A success callback with pendingDepositId of zero leaves submitted false. The rows then
      // show the failed state, and because errorMessage is still null the detail row binds empty
      // text.
      if (model.pendingDepositId != 0) {
        submitted = true;
        referenceNumber = model.pendingDepositId;
        status = model.depositDisposition;
        note = model.dispositionMessage;
      }

      AppExecutors.getInstance().mainThread().execute(new Runnable() {
        @Override
        public void run() {
          // busy is cleared before updateItemCount, so the rows move from 2 to 3 and the Close
          // item appears.
          busy = false;
          if (submitted) {
            host.setTitle(host.getResources().getString(R.string.rdc_submit_title_complete));
            // The deposit is removed from the model only on a confirmed submit. setResult(1) then
            // replaces the RESULT_CANCELED that onCreate set.
            model.deleteDeposit(deposit);
            setResult(1);
          }
          else {
            host.setTitle(host.getResources().getString(R.string.rdc_submit_title_failed));
          }

          // The count must be recomputed before notifyDataSetChanged, or the RecyclerView would
          // rebind with the stale busy count of 2.
          adapter.updateItemCount();
          adapter.notifyDataSetChanged();
          // Makes onCreateOptionsMenu run again; with busy now false it adds the Close item.
          host.invalidateOptionsMenu();
        }
      });
    }

    @Override
    public void onFailure(Exception e) {
      // Kept for the detail row, which shows it as a single HTML bullet.
      errorMessage = e.getMessage();

      AppExecutors.getInstance().mainThread().execute(new Runnable() {
        @Override
        public void run() {
          busy = false;
          host.setTitle(host.getResources().getString(R.string.rdc_submit_title_failed));

          adapter.updateItemCount();
          adapter.notifyDataSetChanged();
          host.invalidateOptionsMenu();
        }
      });
    }
  };

  /**
   * Only finishes the activity; the caller receives whichever result was last set, either
   * RESULT_CANCELED or 1 after a successful submit.
   */
  private void close() {
    finish();
  }

  @Override
  public void onBackPressed() {
    // Prevent back-nav while request is pending
    if (busy) {
      return;
    }

    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    host = this;

    // The model is handed this activity as its context before the shared instance is fetched.
    DepositModel.setContext(this);
    this.model = DepositModel.getInstance();

    ThemeColors config = ThemeColors.getInstance();

    // A positive themeResId is applied as the theme; zero or less keeps the default. setTheme must
    // run before setContentView to take effect.
    if (config.themeResId > 0) {
      setTheme(config.themeResId);
    }

    // busy must be true before the adapter is built below, so the adapter's constructor counts 2
    // rows and the first menu has no Close item.
    busy = true;
    submitted = false;
    // Leaving early by Close reports cancellation unless a successful submit has already replaced
    // this result.
    setResult(RESULT_CANCELED);

    setContentView(R.layout.rdc_activity_submit);
    Toolbar toolbar = (Toolbar) findViewById(R.id.rdc_toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
    }

    UiUtils.styleToolbar(this, toolbar);
    host.setTitle(getResources().getString(R.string.rdc_submit_title_busy));
    toolbar.setBackgroundColor(config.getToolbarColor(host));

    RelativeLayout container = (RelativeLayout) findViewById(R.id.rdc_submit_container);
    RecyclerView rv = (RecyclerView) findViewById(R.id.rdc_submit_recycler_view);
    rv.setLayoutManager(new LinearLayoutManager(host));
    // The adapter is kept in a field so the callback runnables can recount its rows and rebind
    // them.
    rv.setAdapter(adapter = new DepositSubmitActivity.DepositAdapter(host));

    final CameraViewModel viewModel = new ViewModelProvider(this).get(CameraViewModel.class);
    // The observer waits for a non-null deposit, because the LiveData may start out empty.
    viewModel.getDepositLiveData().observe(this, new Observer<Deposit>() {
      @Override
      public void onChanged(Deposit deposit) {
        if (deposit == null) {
          return;
        }

        // The observer unregisters itself before sending, so this observer issues at most one
        // commit request even if the LiveData changes again.
        viewModel.getDepositLiveData().removeObserver(this);

        DepositSubmitActivity.this.deposit = deposit;

        NetworkManager networkQueue = NetworkManager.getInstance();
        networkQueue.sendDepositCommit(deposit, callback);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu stays empty while busy. It is filled only after a callback clears busy and calls
    // invalidateOptionsMenu.
    if (!busy) {
      ThemeColors config = ThemeColors.getInstance();
      MenuItem item = menu.add(0, MI_CLOSE, 0, getResources().getString(R.string.rdc_menu_close));

        // A customized theme tints the close icon with its stroke colour; otherwise the plain
        // drawable is used.
        if (config.isCustomized()) {
            item.setIcon(UiUtils.tintDrawable(host, R.drawable.ic_close_black, config.getStrokeColor(host)));
        }
        else {
            item.setIcon(R.drawable.ic_close_black);
        }
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MI_CLOSE:
        close();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Shows a status row and a footer row while busy, and a status, a detail and a footer row once a
   * result has arrived.
   */
  private class DepositAdapter extends RecyclerView.Adapter {
    private final int viewTypeStatus = 0;
    private final int viewTypeDetail = 1;
    private final int viewTypeFooter = 2;
    private int itemCount = 0;

    DepositAdapter(@SuppressWarnings("unused") Context context) {
      updateItemCount();
    }

    /**
     * Called from the constructor and again from each callback runnable; the count follows busy at
     * the moment of the call.
     */
    void updateItemCount() {
      if (busy) {
        itemCount = 2;
      }
      else {
        itemCount = 3;
      }
    }

    @Override
    public int getItemCount() {
      return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
      // The footer check comes first, so position 1 is the footer when there are 2 rows. While
      // busy the rows are 0 status and 1 footer; afterwards they are 0 status, 1 detail and 2
      // footer.
      if (position == itemCount - 1) {
        return viewTypeFooter;
      }

      switch (position) {
        case 0:
          return viewTypeStatus;
        case 1:
          return viewTypeDetail;
        default:
          // Positions outside the shown counts map to -1, which onCreateViewHolder rejects with an
          // exception.
          return -1;
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View holderView;

      switch (viewType) {
        case viewTypeStatus:
          holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_row_submit_status, parent, false);
          // Built with a null listener, so clicking the status row does nothing.
          return new StatusViewHolder(holderView, null);
        case viewTypeDetail:
          holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_row_submit_detail, parent, false);
          return new TextViewHolder(holderView);
        case viewTypeFooter:
          holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_row_preview, parent, false);
          return new PreviewViewHolder(holderView);
        default:
          throw new IllegalArgumentException("unexpected viewType: " + viewType);
      }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      if (holder instanceof StatusViewHolder) {
        StatusViewHolder statusHolder = (StatusViewHolder) holder;

        // INVISIBLE rather than GONE, so the hidden view keeps its space and the row does not
        // change size when the spinner and the icon swap.
        if (busy) {
          statusHolder.progressBar.setVisibility(View.VISIBLE);
          statusHolder.statusIcon.setVisibility(View.INVISIBLE);

          SpannableString statusSpan = new SpannableString(host.getResources().getString(R.string.rdc_submit_title_busy));
          statusSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, statusSpan.length(), 0);
          statusHolder.statusText.setText(statusSpan);
        }
        else {
          statusHolder.progressBar.setVisibility(View.INVISIBLE);
          statusHolder.statusIcon.setVisibility(View.VISIBLE);

          if (submitted) {
            // The status is matched ignoring case: "Accepted" gets a check in the success colour
            // and "Held for Review" a check in the warning colour, both spun. Any other status
            // sets no icon here, but its text is still shown in bold.
            if (status.equalsIgnoreCase("Accepted")) {
              statusHolder.statusIcon.setImageDrawable(UiUtils.tintDrawable(host, R.drawable.ic_check_black, ThemeColors.getInstance().getSuccessColor(host)));
              UiUtils.animateIconSpin(statusHolder.statusIcon, 0.0f, 1.0f);
            }
            else if (status.equalsIgnoreCase("Held for Review")) {
              statusHolder.statusIcon.setImageDrawable(UiUtils.tintDrawable(host, R.drawable.ic_check_black, ThemeColors.getInstance().getWarningColor(host)));
              UiUtils.animateIconSpin(statusHolder.statusIcon, 0.0f, 1.0f);
            }

            SpannableString statusSpan = new SpannableString(status);
            statusSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, statusSpan.length(), 0);
            statusHolder.statusText.setText(statusSpan);
          }
          else {
            // A failed commit, or a success without a deposit id, shows the error icon in the
            // danger colour with the failed title.
            statusHolder.statusIcon.setImageDrawable(UiUtils.tintDrawable(host, R.drawable.ic_error_black, ThemeColors.getInstance().getDangerColor(host)));

            SpannableString statusSpan = new SpannableString(host.getResources().getString(R.string.rdc_submit_title_failed));
            statusSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, statusSpan.length(), 0);
            statusHolder.statusText.setText(statusSpan);
          }
        }
      }
      else if (holder instanceof TextViewHolder) {
        TextViewHolder textHolder = (TextViewHolder) holder;

        if (submitted) {
          // Locale.US keeps the digits ASCII; for example, reference 4021 gives "Deposit reference
          // #4021".
          String refNumMessage = String.format(
              Locale.US,
              "Deposit reference #%d",
              referenceNumber);
          String noteHtml = note;
          // The note from the model is put into an HTML paragraph after the reference line, so any
          // markup it contains is rendered.
          textHolder.textLabel.setText(Html.fromHtml(refNumMessage + "<p>" + noteHtml + "</p>"));
        }
        else {
          StringBuilder sb = new StringBuilder();
          if (errorMessage != null) {
            // The message becomes one bulleted HTML line. With no message the builder stays empty
            // and the label is cleared.
            sb.append(String.format("&#8226; %s<br/>", errorMessage));
          }

          textHolder.textLabel.setText(Html.fromHtml(sb.toString()));
        }
      }
    }
  }

  /**
   * Holds the progress bar, the icon and the text of the status row. Clicks are forwarded with the
   * adapter position only when a listener was given.
   */
  private static class StatusViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final ProgressBar progressBar;
    public final ImageView statusIcon;
    public final TextView statusText;
    final ItemClickListener clickListener;

    public StatusViewHolder(View view, ItemClickListener clickListener) {
      super(view);
      progressBar = (ProgressBar) view.findViewById(R.id.rdc_progress_bar);
      statusIcon = (ImageView) view.findViewById(R.id.rdc_header_image);
      statusText = (TextView) view.findViewById(R.id.rdc_header_text);

      this.clickListener = clickListener;
      view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      if (clickListener != null) {
        clickListener.onItemClick(v, getAdapterPosition());
      }
    }
  }

  /**
   * The same id both adds the Close item and matches it in onOptionsItemSelected.
   */
  private static final int MI_CLOSE = 1103;
}

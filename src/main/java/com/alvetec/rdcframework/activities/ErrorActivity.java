/*
 * Shows the scan issues of one item of the deposit held by the shared CameraViewModel. onCreate
 * applies the theme and the toolbar, then observes the deposit; each non-null value picks the item
 * at the index passed in the intent extras and installs a new ErrorAdapter. The adapter fixes the
 * order of its rows in its constructor: a front section, a back section, then a final preview row.
 * At bind time, frontCount tells a front row from a back row, and offset arithmetic maps each
 * error row to its code in the item's image lists.
 */
package com.alvetec.rdcframework.activities;


import app.camera.CameraViewModel;

import app.scan.Deposit;
import app.scan.DepositModel;
import app.scan.ErrorCodes;
import app.scan.ScanPage;

import app.ui.IconViewHolder;
import app.ui.LabelViewHolder;
import app.ui.PreviewViewHolder;
import app.ui.TextRowViewHolder;
import app.ui.TextViewHolder;
import app.ui.ThemeColors;
import app.ui.UiUtils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.cydalor.cydalor_core.R;

import java.util.ArrayList;
import java.util.List;

public class ErrorActivity extends AppCompatActivity {
  /**
   * The item picked by the intent index; it is replaced each time the observed deposit changes.
   */
  private ScanPage item;
  private ErrorAdapter adapter;
  private RecyclerView recyclerView;
  /**
   * The adapter takes its warning and danger tint colours from here.
   */
  ThemeColors themeConfig;

 @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    themeConfig = ThemeColors.getInstance();
    // A positive themeResId is applied as the theme before setContentView; zero or less keeps the
    // default.
    if (themeConfig.themeResId > 0) {
      setTheme(themeConfig.themeResId);
    }
    setContentView(R.layout.rdc_activity_error);
    Toolbar toolbar = (Toolbar) findViewById(R.id.rdc_toolbar);

    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    UiUtils.styleToolbar(this, toolbar);
    setTitle(getResources().getString(R.string.rdc_issues_label));

    final CameraViewModel viewModel = new ViewModelProvider(this).get(CameraViewModel.class);
    // This observer is never removed, so every later non-null deposit picks the item again and
    // replaces the adapter.
    viewModel.getDepositLiveData().observe(this, new Observer<Deposit>() {
      @Override
      public void onChanged(Deposit deposit) {
        if (deposit == null) {
          return;
        }

        // The intent must carry extras. A Bundle returns 0 from getInt when the key is missing, so
        // in that case the first item is shown.
        item = deposit.items.get(getIntent().getExtras().getInt("com.alvetec.deposit.selectedItemIndex"));
        adapter = new ErrorAdapter(item);
        recyclerView = (RecyclerView) findViewById(R.id.rdc_error_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);
      }
    });
  }

  /**
   * Turns one ScanPage into a fixed list of view types, one per position, built in the constructor
   * and never changed afterwards.
   */
  public class ErrorAdapter extends RecyclerView.Adapter {

    private final int viewTypeHeader = 0;
    private final int viewTypeLabel = 1;
    private final int viewTypeErrorRow = 2;
    private final int viewTypeImageRow = 3;
    private final int viewTypeNote = 4;
    private final int viewTypeAltNote = 5;

    private final List<Integer> rows;
    private final ScanPage item;

    /**
     * The number of rows in the front section, zero when there are no front images. isFrontRow and
     * the back error offset both depend on it.
     */
    private int frontCount = 0;

    public ErrorAdapter(ScanPage item) {
      this.item = item;
      rows = new ArrayList<>();

      // The front section has a header, an image row, one error row per code and one note row. For
      // example, 2 codes give 5 rows, and frontCount becomes 2 + 2 + 1 = 5.
      if (item.frontImages.size() > 0) {
        rows.add(viewTypeHeader);
        rows.add(viewTypeImageRow);
        frontCount = 2;

        // The loop only counts the entries; each code is read by index later, in bindErrorRow.
        for (String imageId : item.frontImages) {
          rows.add(viewTypeErrorRow);
          frontCount++;
        }

        // The note type records whether a front page is pending, and bindNoteRow chooses its text
        // from the same check.
        rows.add(item.hasPendingFront() ? viewTypeNote : viewTypeAltNote);
        frontCount++;
      }

      // The back section always has its header and error rows, but the image row and the note row
      // appear only when a back page is pending. None of these rows add to frontCount.
      if (item.backImages.size() > 0) {
        rows.add(viewTypeHeader);
        if (item.hasPendingBack()) {
          rows.add(viewTypeImageRow);
        }

        for (String imageId : item.backImages) {
          rows.add(viewTypeErrorRow);
        }

        if (item.hasPendingBack()) {
          rows.add(viewTypeNote);
        }
      }

      // The last row is always the preview row; its position is at or past frontCount, so it
      // counts as a back row.
      rows.add(viewTypeLabel);
    }

    /**
     * The bitmap is set whenever the model's callback delivers it, while the content description
     * is set at once for the chosen side.
     */
    private void loadImage(boolean front, final ImageView target) {
      ScanPage.BitmapCallback callback = new ScanPage.BitmapCallback() {
        @Override
        public void onBitmap(Bitmap bmp) {
          target.setImageBitmap(bmp);
        }
      };

      DepositModel.getInstance().loadItemImage(item, front ? ScanPage.ColorMode.FRONTBW : ScanPage.ColorMode.BACKBW, 0, callback);
      target.setContentDescription(front ? getString(R.string.rdc_label_front_image) : getString(R.string.rdc_label_back_image));
    }

    private boolean isFrontRow(int position) {
      return position < frontCount;
    }

    /**
     * The front note text follows hasPendingFront, as the row type did. The back note row is only
     * added when a back page is pending, so it always shows the back note.
     */
    private void bindNoteRow(boolean front, TextViewHolder textHolder) {
      if (front) {
        textHolder.textLabel.setText(item.hasPendingFront() ? getString(R.string.rdc_issues_note_front) : getString(R.string.rdc_issues_note_front_high_confidence));
      }
      else {
        textHolder.textLabel.setText(R.string.rdc_issues_note_back);
      }
    }

    private void bindErrorRow(boolean front, TextRowViewHolder rowHolder, int position) {
      // Error rows start after the header and image rows of their side
      int index = position - (front ? 2 : frontCount + 1 + (item.hasPendingBack() ? 1 : 0));
      String code = front ? item.frontImages.get(index) : item.backImages.get(index);
      rowHolder.titleView.setText(ErrorCodes.getTitle(getApplicationContext(), front, code));
      rowHolder.subtitleView.setText(Html.fromHtml(ErrorCodes.getDescription(getApplicationContext(), front, code)));
      // ErrorCodes.isDone chooses the icon, the tint and the content description together: info,
      // warning colour and the failed label, or error, danger colour and the fatal label.
      Drawable icon = ErrorCodes.isDone(code) ? ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_info_black) : ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_error_black);
      final int color = ErrorCodes.isDone(code) ? themeConfig.getWarningColor(getApplicationContext()) : themeConfig.getDangerColor(getApplicationContext());

      rowHolder.iconView.setImageDrawable(icon);
      // The tint is applied to the wrapped drawable the icon view now holds, not to the
      // ContextCompat drawable directly.
      DrawableCompat.setTint(DrawableCompat.wrap(rowHolder.iconView.getDrawable()), color);
      rowHolder.iconView.setContentDescription(ErrorCodes.isDone(code) ? getString(R.string.rdc_submit_title_failed) : getString(R.string.rdc_error_fatal));
    }

    @Override
    public int getItemCount() {
      return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
      // The view type is read straight from the list the constructor built, so positions and types
      // cannot disagree.
      return rows.get(position);
    }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View holderView;

            switch (viewType) {
                case viewTypeHeader:
                    holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_row_label, parent, false);
                    return new LabelViewHolder(holderView);
                case viewTypeLabel:
                    holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_row_preview, parent, false);
                    return new PreviewViewHolder(holderView);
                case viewTypeErrorRow:
                    holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_row_error, parent, false);
                    return new TextRowViewHolder(holderView);
                case viewTypeImageRow:
                    holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_row_icon, parent, false);
                    return new IconViewHolder(holderView);
                case viewTypeNote:
                // Both note types use the same layout and holder; only bindNoteRow's text tells
                // them apart.
                case viewTypeAltNote:
                    holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_row_submit_detail, parent, false);
                    return new TextViewHolder(holderView);
                default:
                    throw new IllegalArgumentException("unexpected viewType " + viewType);
            }
        }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
      // Header rows are labelled by which section their position falls in.
      if (holder instanceof LabelViewHolder) {
        ((LabelViewHolder)holder).labelText.setText(isFrontRow(position) ? "FRONT" : "BACK");
      }
      else if (holder instanceof IconViewHolder) {
        IconViewHolder iconHolder = (IconViewHolder)holder;
        loadImage(isFrontRow(position), iconHolder.iconView);
      }
      else if (holder instanceof TextRowViewHolder) {
        TextRowViewHolder rowHolder = (TextRowViewHolder)holder;
        // The position is passed on so bindErrorRow can subtract its section's leading rows.
        bindErrorRow(isFrontRow(position), rowHolder, position);
      }
      else if (holder instanceof TextViewHolder) {
        TextViewHolder textHolder = (TextViewHolder)holder;
        bindNoteRow(isFrontRow(position), textHolder);
      }
    }
  }
}

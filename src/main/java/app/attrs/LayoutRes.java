package app.attrs;

import com.cydalor.cydalor_core.R;

/**
 * The deposit framework's layouts.
 */
public final class LayoutRes {
    public static final int layout_deposit = R.layout.layout_deposit;
    public static final int layout_deposit_account_list_item = R.layout.layout_deposit_account_list_item;
    public static final int layout_deposit_button_list_item = R.layout.layout_deposit_button_list_item;
    public static final int layout_deposit_check_list_item = R.layout.layout_deposit_check_list_item;
    public static final int layout_deposit_menu = R.layout.layout_deposit_menu;
    public static final int layout_deposit_review_list_item = R.layout.layout_deposit_review_list_item;
    public static final int layout_deposit_submit_dialog = R.layout.layout_deposit_submit_dialog;
    public static final int layout_label_list_item = R.layout.layout_label_list_item;
    public static final int layout_preview_list_item = R.layout.layout_preview_list_item;
    public static final int activity_camera_instructions = R.layout.activity_camera_instructions;
    public static final int activity_deposit_history_item = R.layout.activity_deposit_history_item;
    public static final int deposit_history_footer = R.layout.deposit_history_footer;
    public static final int deposit_history_item = R.layout.deposit_history_item;
    public static final int rdc_activity_error = R.layout.rdc_activity_error;
    public static final int rdc_activity_submit = R.layout.rdc_activity_submit;
    public static final int rdc_row_error = R.layout.rdc_row_error;
    public static final int rdc_row_icon = R.layout.rdc_row_icon;
    public static final int rdc_row_label = R.layout.rdc_row_label;
    public static final int rdc_row_preview = R.layout.rdc_row_preview;
    public static final int rdc_row_submit_detail = R.layout.rdc_row_submit_detail;
    public static final int rdc_row_submit_status = R.layout.rdc_row_submit_status;
    public static final int activityCamera = R.layout.activity_camera;
    public static final int tooltipPopup = R.layout.tooltip_popup;
}

package resources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (id).
 */
public final class ViewIds {
    public static final int D = R.id.deposit_menu_status;
    public static final int E = R.id.deposit_menu_help;
    public static final int F = R.id.deposit_menu_capture;
    public static final int G = R.id.deposit_menu_images;
    public static final int H = R.id.deposit_menu_account_title;
    public static final int J = R.id.deposit_menu_clear;
    public static final int O = R.id.deposit_menu_account_picker;
    public static final int a = R.id.dialog_title_icon;
    public static final int banner = R.id.banner;
    public static final int button_keep = R.id.button_keep;
    public static final int button_retake = R.id.button_retake;
    public static final int c = R.id.dialog_title_text;
    public static final int compass_indicator = R.id.compass_indicator;
    public static final int deposit_account = R.id.deposit_account;
    public static final int deposit_amount = R.id.deposit_amount;
    public static final int deposit_date = R.id.deposit_date;
    public static final int deposit_status = R.id.deposit_status;
    public static final int deposit_table = R.id.deposit_table;
    public static final int dialog_title_icon = R.id.dialog_title_icon;
    public static final int dialog_title_text = R.id.dialog_title_text;
    public static final int drawer_layout = R.id.drawer_layout;
    public static final int email_status = R.id.email_status;
    public static final int exit_icons = R.id.exit_icons;
    public static final int fragment_container = R.id.fragment_container;
    public static final int group_icon = R.id.group_icon;
    public static final int group_indicator = R.id.group_indicator;
    public static final int group_name = R.id.group_name;
    public static final int imageButton_takePhoto = R.id.imageButton_takePhoto;
    public static final int imageView_check = R.id.imageView_check;
    public static final int info_title = R.id.info_title;
    public static final int info_webview = R.id.info_webview;
    public static final int item_count = R.id.item_count;
    public static final int item_icon = R.id.item_icon;
    public static final int item_name = R.id.item_name;
    public static final int menu_drawer = R.id.menu_drawer;
    public static final int menu_list = R.id.menu_list;
    public static final int password_status = R.id.password_status;
    public static final int previewView = R.id.previewView;
    public static final int progressBar_upload = R.id.progressBar_upload;
    public static final int security_status = R.id.security_status;
    public static final int status_action = R.id.status_action;
    public static final int status_drawer = R.id.status_drawer;
    public static final int status_icon = R.id.status_icon;
    public static final int status_icons = R.id.status_icons;
    public static final int status_link = R.id.status_link;
    public static final int status_message = R.id.status_message;
    public static final int status_title = R.id.status_title;
    public static final int textView_endorsement = R.id.textView_endorsement;
    public static final int textView_gotIt = R.id.textView_gotIt;
    public static final int textView_instructions = R.id.textView_instructions;
    public static final int textView_message = R.id.textView_message;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbar_logo = R.id.toolbar_logo;
    public static final int toolbar_title = R.id.toolbar_title;
    public static final int user_icon = R.id.user_icon;
}

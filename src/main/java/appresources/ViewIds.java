package appresources;

import com.cydalor.cydalor_core.R;

/**
 * The banking app's resource ids (id).
 */
public final class ViewIds {
    public static final int banner_text = R.id.banner_text;
    public static final int dialog_icon = R.id.dialog_icon;
    public static final int dialog_message = R.id.dialog_message;
    public static final int dialog_title = R.id.dialog_title;
    public static final int drawer_extras = R.id.drawer_extras;
    public static final int drawer_item_icon = R.id.drawer_item_icon;
    public static final int drawer_item_title = R.id.drawer_item_title;
    public static final int drawer_layout = R.id.drawer_layout;
    public static final int extra_button_frame = R.id.extra_button_frame;
    public static final int extra_button_icon = R.id.extra_button_icon;
    public static final int extra_button_label = R.id.extra_button_label;
    public static final int extras_bar = R.id.extras_bar;
    public static final int feed_progress = R.id.feed_progress;
    public static final int fingerprint_icon = R.id.fingerprint_icon;
    public static final int fingerprint_image = R.id.fingerprint_image;
    public static final int fingerprint_message = R.id.fingerprint_message;
    public static final int fingerprint_title = R.id.fingerprint_title;
    public static final int front_link_image = R.id.front_link_image;
    public static final int front_link_label = R.id.front_link_label;
    public static final int front_links = R.id.front_links;
    public static final int header_container = R.id.header_container;
    public static final int header_image = R.id.header_image;
    public static final int header_text = R.id.header_text;
    public static final int login_progress = R.id.login_progress;
    public static final int override_code = R.id.override_code;
    public static final int override_code_label = R.id.override_code_label;
    public static final int override_left_button = R.id.override_left_button;
    public static final int override_org = R.id.override_org;
    public static final int override_org_label = R.id.override_org_label;
    public static final int override_panel = R.id.override_panel;
    public static final int override_right_button = R.id.override_right_button;
    public static final int override_status = R.id.override_status;
    public static final int override_url = R.id.override_url;
    public static final int override_url_label = R.id.override_url_label;
    public static final int password = R.id.password;
    public static final int password_icon = R.id.password_icon;
    public static final int remember_label = R.id.remember_label;
    public static final int remember_switch = R.id.remember_switch;
    public static final int sign_in_button = R.id.sign_in_button;
    public static final int status_row = R.id.status_row;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbar_logo = R.id.toolbar_logo;
    public static final int toolbar_subtitle = R.id.toolbar_subtitle;
    public static final int toolbar_title = R.id.toolbar_title;
    public static final int username = R.id.username;
    public static final int username_icon = R.id.username_icon;
    public static final int version_text = R.id.version_text;
}

package attrs;

/**
 * The registration screen's resources.
 */
public final class R {
    public static final class string {
        public static final int overlay_security = com.cydalor.cydalor_core.R.string.overlay_security;
        public static final int viewRegistration_disabled_title = com.cydalor.cydalor_core.R.string.viewRegistration_disabled_title;
        public static final int viewRegistration_pending_title = com.cydalor.cydalor_core.R.string.viewRegistration_pending_title;
        public static final int viewRegistration_unknown_title = com.cydalor.cydalor_core.R.string.viewRegistration_unknown_title;
        public static final int viewRegistration_eua_title = com.cydalor.cydalor_core.R.string.viewRegistration_eua_title;
        public static final int eua_unavailable = com.cydalor.cydalor_core.R.string.eua_unavailable;
        public static final int viewRegistration_title = com.cydalor.cydalor_core.R.string.viewRegistration_title;
        public static final int ea_confirm_common = com.cydalor.cydalor_core.R.string.ea_confirm_common;
    }
    public static final class id {
        public static final int mainc = com.cydalor.cydalor_core.R.id.mainc;
        public static final int progressBar = com.cydalor.cydalor_core.R.id.progressBar;
        public static final int toolbar = com.cydalor.cydalor_core.R.id.toolbar;
        public static final int viewRegistration_accept = com.cydalor.cydalor_core.R.id.viewRegistration_accept;
        public static final int viewRegistration_decline = com.cydalor.cydalor_core.R.id.viewRegistration_decline;
        public static final int webView = com.cydalor.cydalor_core.R.id.webView;
    }
    public static final class layout {
        public static final int registration = com.cydalor.cydalor_core.R.layout.registration;
    }
    public static final class drawable {
        public static final int ic_sharp_assignment_turned_in_24px = com.cydalor.cydalor_core.R.drawable.ic_sharp_assignment_turned_in_24px;
    }
}

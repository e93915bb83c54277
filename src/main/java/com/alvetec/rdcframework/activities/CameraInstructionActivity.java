/*
 * Shows one instruction screen for check capture, picked by an InstructionKind name passed as an
 * intent extra. A front, back or preview fragment is placed in the instruction container, and the
 * footer, checkbox and OK button are coloured from the shared ThemeColors singleton. For front and
 * back, a "do not show" checkbox mirrors a per-side show flag in the "RDCSettings" preferences. It
 * inverts that flag on read and write and logs each toggle. For preview the checkbox is hidden,
 * and both the OK button and the toolbar home item close the screen.
 */
package com.alvetec.rdcframework.activities;

import analytics.Analytics;


import app.ui.ThemeColors;

import deposit.ui.BackInstructionFragment;
import deposit.ui.FrontInstructionFragment;
import deposit.ui.PreviewFragment;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.FragmentTransaction;
import com.cydalor.cydalor_core.R;

public class CameraInstructionActivity extends AppCompatActivity {

    private InstructionKind instructionKind;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Content-transition features must be requested before the window gets any content, so
        // these calls come before super.onCreate and setContentView; the fades run when entering
        // and leaving this screen.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setEnterTransition(new Fade());
        getWindow().setExitTransition(new Fade());
        getWindow().setAllowEnterTransitionOverlap(true);

        super.onCreate(savedInstanceState);

        // The extra must hold the exact name of an InstructionKind constant; valueOf throws
        // IllegalArgumentException for any other string, which ends onCreate.
        instructionKind = InstructionKind.valueOf(
            getIntent().getExtras().getString("com.alvetec.deposit.instructionKind"));

        ThemeColors themeConfig = ThemeColors.getInstance();
        // The theme is set before setContentView so the inflated layout picks up its attributes; a
        // resource id of 0 or less keeps the theme the activity started with.
        if (themeConfig.themeResId > 0) {
            setTheme(themeConfig.themeResId);
        }

        setContentView(R.layout.activity_camera_instructions);

        ConstraintLayout container = (ConstraintLayout) findViewById(R.id.contentView);
        ((LinearLayout) container.findViewById(R.id.footer))
            .setBackgroundColor(themeConfig.getToolbarColor(this));

        CheckBox doNotShowCheckbox = (CheckBox) container.findViewById(R.id.doNotShow);
        doNotShowCheckbox.setTextColor(themeConfig.getSurfaceColor(this));

        // On recreation the fragment manager restores the fragment already added, so it is added
        // only on a fresh start; adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            switch (instructionKind) {
            case FRONT:
                FrontInstructionFragment frontFragment = new FrontInstructionFragment();
                transaction.add(R.id.instruction_container, frontFragment);
                break;
            case BACK:
                BackInstructionFragment backFragment = new BackInstructionFragment();
                transaction.add(R.id.instruction_container, backFragment);
                break;
            case PREVIEW:
                PreviewFragment previewFragment = new PreviewFragment();
                transaction.add(R.id.instruction_container, previewFragment);
                break;
            }
            transaction.commit();
        }

        // A ColorStateList uses the first state set that matches, so the checked entry must come
        // first; the empty set matches every state and gives the unchecked box the surface colour.
        int[][] states = new int[][]{
            new int[]{android.R.attr.state_checked},
            new int[]{}
        };
        int[] colors = new int[]{
            themeConfig.getStrokeColor(this),
            themeConfig.getSurfaceColor(this)
        };
        ColorStateList doNotShowColor = new ColorStateList(states, colors);
        CompoundButtonCompat.setButtonTintList(doNotShowCheckbox, doNotShowColor);
        switch(instructionKind) {
        case FRONT:
        case BACK:
            SharedPreferences prefs = getSharedPreferences("RDCSettings", 0);
            // The preference stores whether to show the instruction while the box means "do not
            // show", hence the negation; with nothing stored the default true leaves the box
            // unchecked.
            doNotShowCheckbox.setChecked(
                !prefs.getBoolean(
                    instructionKind == InstructionKind.FRONT
                    ? "settings.deposit.showFrontInstruction"
                    : "settings.deposit.showBackInstruction",
                    true
                ));
            // The listener is attached after the initial setChecked so restoring the saved state
            // neither logs an event nor rewrites the preference.
            doNotShowCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        Analytics.log(instructionKind == InstructionKind.FRONT ?
                                Analytics.AnalyticsEvent.setFrontInstructionDoNotShowOn :
                                Analytics.AnalyticsEvent.setBackInstructionDoNotShowOn);
                    } else {
                        Analytics.log(instructionKind == InstructionKind.FRONT ?
                                Analytics.AnalyticsEvent.setFrontInstructionDoNotShowOff :
                                Analytics.AnalyticsEvent.setBackInstructionDoNotShowOff);
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(
                        instructionKind == InstructionKind.FRONT
                        ? "settings.deposit.showFrontInstruction"
                        : "settings.deposit.showBackInstruction",
                        !isChecked
                    );
                    // apply writes the change in the background without blocking the click
                    // handler.
                    editor.apply();
                }
            });
            break;
        case PREVIEW:
            // INVISIBLE rather than GONE keeps the checkbox's space in the footer layout.
            doNotShowCheckbox.setVisibility(View.INVISIBLE);
            break;
        default:
            break;
        }

        Button okButton = (Button) container.findViewById(R.id.ok_button);
        okButton.setTextColor(themeConfig.getSecondaryTintColor(this));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; returning true still lets the empty options menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled here, by closing the screen; other items go to the
        // default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }
}

package com.evremex.systems.rentcafe.resident.kettler.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evremex.systems.rentcafe.resident.kettler.R;

/**
 * A bar at the bottom of a screen that carries a narrative (a short notice from the property) and
 * an action button. Tapping the narrative shows it in full in a dialog.
 */
public class BottomMenuBar extends LinearLayout {
    private final TextView mNarrativeTextView;
    private final Button mActionButton;
    private String mNarrativeText = "";

    public BottomMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_bottom_menu_bar, this, true);
        mNarrativeTextView = findViewById(R.id.txt_view_bottom_menu_bar_narrative);
        mActionButton = findViewById(R.id.btn_view_bottom_menu_bar_action);
        mNarrativeTextView.setOnClickListener(v -> showNarrativeDialog());
    }

    public Button getActionButton() {
        return mActionButton;
    }

    /**
     * Shows the narrative in the bar; an empty one hides the narrative line.
     */
    public void setNarrativeText(String narrativeText) {
        mNarrativeText = narrativeText == null ? "" : narrativeText.trim();
        mNarrativeTextView.setText(mNarrativeText);
        mNarrativeTextView.setVisibility(mNarrativeText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the whole narrative in a dialog that the user closes with OK.
     */
    public void showNarrativeDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(mNarrativeText)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }
}

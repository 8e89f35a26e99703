package com.evremex.systems.rentcafe.resident.kettler.controls;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

/**
 * A title that opens a list of options in a dialog when tapped (or through showOptionsDialog) and
 * reports the chosen option to its listener.
 */
public class IconActionDropDown extends AppCompatTextView {
    private String mTitle = "";
    private ArrayList<String> mOptions = new ArrayList<>();
    private OnOptionSelectedListener mOnOptionSelectedListener;

    public interface OnOptionSelectedListener {
        void onOptionSelected(View view, String option, int index);
    }

    public IconActionDropDown(Context context) {
        super(context);
        setOnClickListener(v -> showOptionsDialog());
    }

    public void setTitle(String title) {
        mTitle = title;
        setText(title);
    }

    public void setOptions(ArrayList<String> options) {
        mOptions = options;
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        mOnOptionSelectedListener = listener;
    }

    /**
     * Shows the title and the options; choosing one closes the dialog and tells the listener the
     * option and its index.
     */
    public void showOptionsDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(mTitle)
                .setItems(mOptions.toArray(new String[0]), (dialog, which) -> {
                    if (mOnOptionSelectedListener != null) {
                        mOnOptionSelectedListener.onOptionSelected(this, mOptions.get(which), which);
                    }
                })
                .show();
    }
}

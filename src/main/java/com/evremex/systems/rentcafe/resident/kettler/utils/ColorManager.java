package com.evremex.systems.rentcafe.resident.kettler.utils;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.evremex.systems.rentcafe.resident.kettler.R;

/**
 * Gives the app's colors, including the color states of its switches.
 */
public class ColorManager {
    private static ColorManager sInstance;

    /**
     * Alpha of a switch track, so the track is a light shade.
     */
    private static final int TRACK_ALPHA = 0x4D;

    private ColorManager() {
    }

    public static synchronized ColorManager getInstance() {
        if (sInstance == null) {
            sInstance = new ColorManager();
        }
        return sInstance;
    }

    public int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Thumb colors: the secondary color when checked, the base text color when not.
     */
    public ColorStateList getSwitchButtonState(Context context) {
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{getColor(context, R.color.secondary), getColor(context, R.color.c_text_color_base)});
    }

    /**
     * Track colors, lightened: the secondary color when checked, the dark color when not.
     */
    public ColorStateList getSwitchButtonTrackState(Context context) {
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{ColorUtils.setAlphaComponent(getColor(context, R.color.secondary), TRACK_ALPHA),
                        ColorUtils.setAlphaComponent(getColor(context, R.color.c_dark), TRACK_ALPHA)});
    }
}

/*
 * Shows a searchable list of smart-home amenity spaces that come in through the fragment
 * arguments, and opens a detail dialog for a tapped space. onCreate copies the list into
 * mAmenitySpaces and mirrors it into mFilteredAmenitySpaces, which the adapter reads to count and
 * bind rows. Typing in the search box runs the adapter's Filter: performFiltering collects the ids
 * of spaces whose names contain the text, and publishResults rebuilds the shown list from the full
 * list. An amenity update that arrives through the callback redraws the list and refreshes the
 * open dialog.
 */
package com.evremex.systems.rentcafe.resident.kettler.views;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.kettler.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.kettler.utils.Common;
import com.evremex.systems.rentcafe.resident.kettler.utils.Formatter;

import java.util.ArrayList;

public class SmartHomeCommonAreaListFragment extends Fragment implements Common.OnBackClickListener, Common.SmartHomeAmenityCallback {

    public static final String FRAGMENT_NAME = "smart_home_common_area";

    /**
     * newInstance stores the list under this key and onCreate reads it back, so both must use the
     * same key.
     */
    private static final String BUNDLE_KEY_AMENITY_SPACES = "bundle_key_amenity_spaces";
    private ListAdapter mListAdapter;
    private RecyclerView mListView;
    /**
     * Holds the most recently opened dialog, so a new tap can dismiss it and
     * onSmartHomeAmenityUpdated can refresh it.
     */
    private SmartHomeAmenityDialogFragment mAmenityDialogFragment;
    /**
     * The full list, filled once in onCreate; in this code the filter only reads it afterwards.
     */
    private final ArrayList<SmartHomeAmenitySpace> mAmenitySpaces = new ArrayList<>();
    /**
     * The rows the adapter shows. It holds the same space objects as the full list, so a change to
     * a space appears in both.
     */
    private final ArrayList<SmartHomeAmenitySpace> mFilteredAmenitySpaces = new ArrayList<>();

    /**
     * The list travels in the argument bundle so it comes back with the fragment when the fragment
     * is recreated, and its elements must be serializable to be saved.
     */
    public static SmartHomeCommonAreaListFragment newInstance(ArrayList<SmartHomeAmenitySpace> amenitySpaces) {
        SmartHomeCommonAreaListFragment fragment = new SmartHomeCommonAreaListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_AMENITY_SPACES, amenitySpaces);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().getSerializable(BUNDLE_KEY_AMENITY_SPACES) != null) {
                ArrayList<SmartHomeAmenitySpace> spaces = (ArrayList<SmartHomeAmenitySpace>) getArguments().getSerializable(BUNDLE_KEY_AMENITY_SPACES);
                // A null or empty argument list leaves both lists empty, so no rows show and every
                // search finds nothing.
                if (spaces != null && spaces.size() > 0) {
                    mAmenitySpaces.addAll(spaces);
                }
            }
        }
        // The shown list starts as a copy of every space, so the list is full before any text is
        // typed.
        if (mAmenitySpaces != null && mAmenitySpaces.size() > 0) {
            mFilteredAmenitySpaces.addAll(mAmenitySpaces);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_smart_home_common_area, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView = rootView.findViewById(R.id.list_fragment_smart_home_common_area);
        mListView.setLayoutManager(layoutManager);
        mListView.setVerticalScrollBarEnabled(true);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);

        EditText txtSearch = rootView.findViewById(R.id.txt_fragment_smart_home_common_area);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke asks for a new filtering pass over the full list.
                mListAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides any keyboard left open when this screen appears.
        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title, the action bar color and the close icon are set on every resume rather than
        // once, so they are restored whenever this fragment comes back to the front.
        Common.setCustomTitle(getActivity(), getString(R.string.iot_common_area_title));
        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.c_dark)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            actionBar.setTitle(getString(R.string.iot_common_area_title));
        }

        // setStatusBarColor exists only from API 21, and the status bar color is drawn only while
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public boolean onBackClicked() {
        // Puts the R.string.iot title back before leaving this screen. The false result goes to
        // whoever dispatches back clicks.
        Common.setCustomTitle(getActivity(), getString(R.string.iot));
        return false;
    }

    @Override
    public void onSmartHomeAmenityUpdated(SmartHomeAmenitySpace amenity) {
        // Redraws every row, since the changed space may show a new loading state or new unlock
        // hours. The dialog gets the same space object.
        mListAdapter.notifyDataSetChanged();
        if (mAmenityDialogFragment != null) {
            mAmenityDialogFragment.updateAmenityView(amenity);
        }
    }

    class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> implements Filterable {
        /**
         * One filter for all keystrokes: it runs one pass at a time and drops a pass that a newer
         * one replaces, so the list always ends with the results of the latest text.
         */
        private Filter mFilter;

        @Override
        public int getItemCount() {
            return mFilteredAmenitySpaces.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_smart_home_common_area, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

            // The position indexes the filtered list, not the full one.
            final SmartHomeAmenitySpace space = mFilteredAmenitySpaces.get(position);
            if (space != null) {

                holder.mTitleTextView.setText(space.getAmenitySpaceName());

                // A space that can't unlock remotely gets an empty detail. One that can shows its
                // hours as "h:mm a" in the property's time zone, for example 9:00 AM and 5:00 PM.
                String detail = "";
                if (space.canRemoteUnlock()) {
                    detail = getString(R.string.iot_amenity_status_unlock_hours,
                            Formatter.fromCalendarToString(space.getRemoteUnlockStartTime(),
                                    "h:mm a",
                                    Common.getResidentProfile(getActivity()).getPropertyTimeZone()),
                            Formatter.fromCalendarToString(space.getRemoteUnlockEndTime(),
                                    "h:mm a",
                                    Common.getResidentProfile(getActivity()).getPropertyTimeZone()));
                }
                // The text is set even when it is empty, so a recycled row doesn't keep the
                // previous space's hours.
                holder.mDetailTextView.setText(detail);

                holder.mItemView.setOnClickListener(v -> {
                    // Taps are ignored while the space is loading.
                    if (space.isLoading()) {
                        return;
                    }

                    // getFragmentManager returns null once the fragment is detached, and then no
                    // dialog opens.
                    if (getFragmentManager() != null) {
                        // Dismissing the old dialog first keeps only one dialog on screen and in
                        // mAmenityDialogFragment.
                        if (mAmenityDialogFragment != null) {
                            mAmenityDialogFragment.dismiss();
                        }

                        mAmenityDialogFragment = SmartHomeAmenityDialogFragment.newInstance(space);
                        // With this target set, the dialog can reach this fragment through
                        // getTargetFragment.
                        mAmenityDialogFragment.setTargetFragment(SmartHomeCommonAreaListFragment.this, 0);
                        mAmenityDialogFragment.show(getFragmentManager(), SmartHomeAmenityDialogFragment.FRAGMENT_NAME);

                    }
                });
            }

        }

        @Override
        public Filter getFilter() {

            // Built on first use and then reused, so every keystroke goes through the same Filter
            // instance.
            if (mFilter != null) {
                return mFilter;
            }
            return mFilter = new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    if (results != null) {
                        // The shown list is cleared before it is rebuilt. If no ids match, it
                        // stays empty and no rows show.
                        mFilteredAmenitySpaces.clear();
                        // Results hold the ids of the matching amenity spaces
                        ArrayList<String> filterResults = (ArrayList<String>) results.values;
                        if (filterResults != null && filterResults.size() > 0) {
                            // The outer loop runs over the full list, so matches keep their
                            // original order. For example, spaces with ids 1, 2 and 3 and results
                            // ["3", "1"] show space 1 and then space 3. Ids are compared without
                            // regard to case.
                            for (SmartHomeAmenitySpace amenitySpace : mAmenitySpaces) {
                                for (String id : filterResults) {
                                    if (amenitySpace.getAmenitySpaceId().equalsIgnoreCase(id)) {
                                        mFilteredAmenitySpaces.add(amenitySpace);
                                        break;
                                    }
                                }
                            }
                        }

                        // mListAdapter is this same adapter; notifying it redraws every row from
                        // the new list.
                        if (mListAdapter != null) {
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Both the text and the names are lowercased, so matching is a
                    // case-insensitive substring test: "gym" matches "Fitness Gym". Empty text
                    // matches every space that has a name.
                    String filter = constraint.toString().toLowerCase();

                    ArrayList<String> filterResults = new ArrayList<>();

                    for (SmartHomeAmenitySpace amenitySpace : mAmenitySpaces) {
                        // A space with a null name never matches, even for empty text, so it
                        // disappears from the list once any filtering has run.
                        if (amenitySpace.getAmenitySpaceName() != null &&
                                amenitySpace.getAmenitySpaceName().toLowerCase().contains(filter)) {
                            // Only ids cross from performFiltering to publishResults;
                            // publishResults maps them back to space objects.
                            filterResults.add(amenitySpace.getAmenitySpaceId());
                        }
                    }

                    FilterResults results = new FilterResults();
                    // publishResults reads only the values, not this count.
                    results.count = filterResults.size();
                    results.values = filterResults;

                    return results;
                }
            };
        }

        /**
         * Holds the row's views after one lookup, so binding a recycled row needs no further
         * findViewById calls.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            final View mItemView;

            final TextView mTitleTextView;
            final TextView mDetailTextView;

            ViewHolder(final View itemView) {

                super(itemView);

                mItemView = itemView;

                mTitleTextView = itemView.findViewById(R.id.lbl_list_item_smart_home_common_area_title);
                mDetailTextView = itemView.findViewById(R.id.lbl_list_item_smart_home_common_area_detail);
            }
        }
    }
}

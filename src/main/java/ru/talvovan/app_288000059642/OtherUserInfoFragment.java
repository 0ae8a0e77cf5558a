package ru.talvovan.app_288000059642;

import android.os.Bundle;

import ru.talvovan.app_288000059642.adapters.NumberedTabFragmentStateAdapter;

/**
 * The info tab of a user card. Users are elements of type 2, so the info rows, loading and state
 * handling are those of OneElementInfoFragment; this class gives the user card its own type and
 * the key it is known by.
 */
public class OtherUserInfoFragment extends OneElementInfoFragment {

    /**
     * For user 15 this gives "2:15=info", the key getLogTag reports for that user's info tab.
     */
    public static String buildInfoTag(int userId) {
        return formatElementInfoKey(2, userId);
    }

    /**
     * Only the element string is passed, as for OneElementInfoFragment.
     */
    public static OtherUserInfoFragment newInstance(NumberedTabFragmentStateAdapter.TabState tabState) {
        Bundle args = new Bundle();
        if (tabState != null) {
            args.putString("bundle_param_element", tabState.elementString);
        }
        OtherUserInfoFragment fragment = new OtherUserInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }
}

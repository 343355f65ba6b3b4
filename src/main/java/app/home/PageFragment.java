/*
 * Shows one page whose layout depends on a position kept in the fragment's arguments under "pg": 0
 * to 4 pick the home, preview, content, category and videos layouts, and any other value picks
 * search.
 */
package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cz.dornetix.auto.R;

public class PageFragment extends Fragment {
    public PageFragment() {
    }

    /**
     * Keeping the position in the arguments lets a recreated fragment restore the same page.
     */
    public static PageFragment newPageInstance(int position) {
        Bundle args =new Bundle();
        args.putInt("pg", position);
        PageFragment fragment =new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {

        Bundle args = this.getArguments();
        // Missing arguments or a missing key count as position 0.
        int position = args != null ? args.getInt("pg", 0) : 0;
        ViewGroup parent;
        if (position == 0) {

            parent = container;
            // The view is not attached here, because the fragment framework adds the returned view
            // to the container itself.
            return inflater.inflate(R.layout.fragment_home, parent, false);
        } else if (position == 1) {

            parent = container;
            return inflater.inflate(R.layout.fragment_preview, parent, false);
        } else if (position == 2) {

            parent = container;
            return inflater.inflate(R.layout.fragment_content, parent, false);
        } else if (position == 3) {

            parent = container;
            return inflater.inflate(R.layout.fragment_category, parent, false);
        } else
        if (position == 4) {

            parent = container;
            return inflater.inflate(R.layout.fragment_videos, parent, false);
        } else

            parent = container;
        // Every position outside 0 to 4, including negative ones, ends here.
        return inflater.inflate(R.layout.fragment_search, parent, false);
    }

}

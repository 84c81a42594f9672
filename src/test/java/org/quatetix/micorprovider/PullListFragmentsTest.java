/*
 * Drives two fragment subclasses of the pull-to-refresh list base classes from the home screen and
 * checks what they report. Each subclass counts its refresh, load-more and empty-view callbacks in
 * package-private fields that the tests read after synthetic taps and drags. Each test signs in,
 * starts the app, pushes the fragment, waits, and then finds the list and footer by id. pull()
 * replays a downward drag as raw touch events, so the list's own gesture handling decides whether
 * a refresh happens.
 */
package org.quatetix.micorprovider;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.quatetix.library.views.list.xlistview.XExpandListView;
import org.quatetix.micorprovider.base.PullExpandListFragment;
import org.quatetix.micorprovider.base.PullListFragment;
import org.quatetix.views.xlistview.XListView;

import cn.zalvovo.fitapp.AppTestBase;
import cn.zalvovo.fitapp.R;

/**
 * Subclasses of micorprovider's PullListFragment and PullExpandListFragment, started from the home
 * screen: their list, the pull-to-refresh and load-more callbacks and the empty view.
 */
public class PullListFragmentsTest extends AppTestBase {

    /** Shows two rows; a refresh ends at once, a load finds nothing more and shows the empty view. */
    public static class Rows extends PullListFragment {
        /**
         * Counters read by the test; each callback only adds one, so the asserted totals equal the
         * number of callbacks made.
         */
        int refreshes;
        int loads;
        int emptyClicks;

        @Override
        protected void onCreateListView(View contentView, XListView listView, Bundle savedInstanceState) {
            listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, new String[] { "one", "two" }));
        }

        @Override
        public void onRefresh(XListView xListView) {
            refreshes++;
            // Ends the refresh at once, so the test's second pull starts from an idle list and
            // counts as a second refresh.
            stopPullLoad();
        }

        @Override
        public void onLoadMore(XListView xListView) {
            loads++;
            // Turns load-more off before showing the empty view; the test then expects the footer
            // gone and no second load from later taps or scroll ends.
            setLoadMoreEnable(false);
            showEmptyView("nothing more");
        }

        @Override
        protected void onEmptyViewClick(View v) {
            emptyClicks++;
            // Besides the count, hiding the empty view is the only effect; the test expects it
            // GONE afterwards.
            hideEmptyView();
        }
    }

    /**
     * Two groups, a and b, each with one child row (a1, b1). A refresh ends itself at once, while
     * a load only counts and never ends, so the footer keeps its loading text until the refreshes.
     */
    public static class Groups extends PullExpandListFragment {
        int refreshes;
        int loads;

        @Override
        protected void onCreateExpandListView(View contentView, XExpandListView expandListView,
                Bundle savedInstanceState) {
            List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
            List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
            for (String name : new String[] { "a", "b" }) {
                groups.add(Collections.singletonMap("name", name));
                children.add(Collections.singletonList(Collections.singletonMap("name", name + "1")));
            }
            // The single key name is mapped onto text1, for group rows and child rows alike.
            String[] from = { "name" };
            int[] to = { android.R.id.text1 };
            expandListView.setAdapter(new SimpleExpandableListAdapter(getActivity(), groups,
                    android.R.layout.simple_expandable_list_item_1, from, to, children,
                    android.R.layout.simple_list_item_1, from, to));
        }

        @Override
        public void onRefresh() {
            refreshes++;
            stopPullLoad();
        }

        @Override
        public void onLoadMore() {
            loads++;
        }
    }

    @Test
    public void listSubclassGetsItsRowsRefreshLoadMoreAndTheEmptyViewClick() {
        signIn("lister");
        startApp();
        Rows rows = new Rows();
        home().startFragment(rows);
        idle(300);
        XListView list = view(rows, R.id.common_xlistview);
        // The test expects the adapter's rows from position 1 on, not from 0.
        assertEquals("one", list.getItemAtPosition(1));
        assertEquals("two", list.getItemAtPosition(2));

        View footer = view(rows, R.id.xlistview_footer_content);
        View empty = view(rows, R.id.layout_empty_view);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
        footer.performClick();
        assertEquals(1, rows.loads);
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("nothing more", ((TextView) view(rows, R.id.tv_empty_message)).getText().toString());
        // with load-more off, neither a tap nor the end of a scroll asks for more
        footer.performClick();
        // Two drags of 500 pixels give two refreshes, while the load count stays 1 because the
        // first load turned load-more off.
        pull(list, 500);
        pull(list, 500);
        assertEquals(2, rows.refreshes);
        assertEquals(1, rows.loads);

        // A tap on the empty view reaches onEmptyViewClick, which hides it again.
        empty.performClick();
        assertEquals(1, rows.emptyClicks);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void expandListSubclassGetsItsGroupsRefreshAndLoadMore() {
        signIn("grouper");
        startApp();
        Groups groups = new Groups();
        home().startFragment(groups);
        idle(300);
        XExpandListView list = view(groups, R.id.common_xexpandlistview);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // the last group is on screen, so the list asks for more at once
        TextView footer = (TextView) ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0);
        // No tap or scroll has happened yet, so this load comes only from laying out the list with
        // its last group visible.
        assertEquals(1, groups.loads);
        assertEquals("正在加载…", footer.getText().toString());

        pull(list, 500);
        pull(list, 500);
        assertEquals(2, groups.refreshes);
        // After the refreshes the footer shows its idle text again, and a tap on it asks for a
        // second load.
        assertEquals("加载更多", footer.getText().toString());
        footer.performClick();
        assertEquals(2, groups.loads);
    }

    /** Drags the list down by the given distance from its top and lets go. */
    private static void pull(View list, float distance) {
        // All events share one down time, and their event times step 20 ms apart, with the up at
        // 120 ms. For distance 500, x stays 50 and y goes 10, 110, 210, 310, 410, 510, and the
        // finger lifts at 510.
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE,
                    50, 10 + distance * i / 5, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, 50,
                10 + distance, 0));
        // Lets the release be handled before the caller asserts.
        idle(100);
    }
}

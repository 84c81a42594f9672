/*
 * Opens the full-screen picture pager through ScreenImagesFragment.startFragment and checks its
 * current page, its two indicators and how it closes. The first test starts at picture 1 with dots
 * and pages to the last picture. The second starts without dots, checks the text counter, and
 * checks that a null or empty URL array pushes no fragment. dotColors finds the marked dot by
 * recording the paint of each circle the indicator draws.
 */
package org.quatetix.micorprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.quatetix.library.views.banner.GalleryIndicator;
import org.quatetix.micorprovider.base.ScreenImagesFragment;

import cn.zalvovo.fitapp.AppTestBase;
import cn.zalvovo.fitapp.R;

/**
 * ScreenImagesFragment.startFragment called from the home screen: the full-screen pager of the
 * given pictures with its dot or "n / m" indicator.
 */
public class ScreenImagesFragmentTest extends AppTestBase {

    /**
     * The tag the tests use to look up the pager fragment.
     */
    private static final String TAG = ScreenImagesFragment.class.getName();
    private static final String[] URLS = { "https://server.example/upload/1.jpg",
            "https://server.example/upload/2.jpg", "https://server.example/upload/3.jpg" };

    @Test
    public void pagerShowsTheGivenPictureWithDotsPagingMovesThemAndATapCloses() {
        signIn("viewer");
        startApp();
        ScreenImagesFragment.startFragment(home(), R.id.main, URLS, 1, true);
        idle(300);
        Fragment screen = fragment(TAG);
        ViewPager pager = view(screen, R.id.pager_images);
        GalleryIndicator dots = view(screen, R.id.gallery_indicator);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(View.GONE, view(screen, R.id.txt_indicator).getVisibility());
        // At page 1 of three, only the middle dot has the other colour, marking the current
        // picture.
        assertEquals("[-2130706433, -1, -2130706433]", dotColors(dots).toString());

        pager.setCurrentItem(2);
        idle(300);
        assertEquals("[-2130706433, -2130706433, -1]", dotColors(dots).toString());
        // The text indicator is hidden here but still tracks the page and counts from one: item 2
        // of 0..2 reads 3 / 3.
        assertEquals("3 / 3", ((TextView) view(screen, R.id.txt_indicator)).getText().toString());

        // Each page's view carries its URL as tag, so this taps the third picture.
        pager.findViewWithTag(URLS[2]).performClick();
        idle(300);
        assertNull(fragment(TAG));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(home().getView());
    }

    @Test
    public void withoutDotsTheTextCountsFromOneAndNoUrlsStartNothing() {
        signIn("viewer");
        startApp();
        // Neither a null nor an empty URL array pushes a fragment or a back-stack entry.
        ScreenImagesFragment.startFragment(home(), R.id.main, null, 0, false);
        ScreenImagesFragment.startFragment(home(), R.id.main, new String[0], 0, false);
        idle(300);
        assertNull(fragment(TAG));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        ScreenImagesFragment.startFragment(home(), R.id.main, URLS, 0, false);
        idle(300);
        Fragment screen = fragment(TAG);
        TextView text = view(screen, R.id.txt_indicator);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, view(screen, R.id.gallery_indicator).getVisibility());
        assertEquals("1 / 3", text.getText().toString());
        ((ViewPager) view(screen, R.id.pager_images)).setCurrentItem(1);
        // Checked without idling: the text follows setCurrentItem at once.
        assertEquals("2 / 3", text.getText().toString());
    }

    /** The colours of the dots the indicator draws, left to right. */
    private static List<Integer> dotColors(GalleryIndicator dots) {
        final List<Integer> colors = new ArrayList<Integer>();
        // A Canvas with no bitmap whose drawCircle only records the paint colour, giving one
        // colour per dot in drawing order.
        dots.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors;
    }
}

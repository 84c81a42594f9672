/*
 * Builds NormalActionBar views from Robolectric attribute sets and checks their colours, their row
 * of actions, and closing a screen through the icon. Most bars come from bar(), and title() and
 * color() read their child views by id. Tests that set an ActionBarHelper config depend on
 * dropConfig clearing that singleton after each test. The closing test runs Album inside the
 * started app, while the last test puts a bar into a bare Activity.
 */
package org.quatetix.micorprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.quatetix.micorprovider.base.BaseFragment;
import org.quatetix.micorprovider.views.actionbar.ActionBarHelper;
import org.quatetix.micorprovider.views.actionbar.NormalActionBar;
import org.robolectric.Robolectric;

import cn.zalvovo.fitapp.AppTestBase;
import cn.zalvovo.fitapp.R;

/**
 * NormalActionBar built from XML attributes (actionBarTitle, actionBarMode) with the shared
 * ActionBarHelper config; its actions; its icon closing the screen it was set up with.
 */
public class NormalActionBarTest extends AppTestBase {

    /** A screen whose whole view is a NormalActionBar titled "相册", set up once the view is made. */
    public static class Album extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Mode secondary; inflater and container go unused, because the bar itself is the
            // fragment's whole view.
            return bar(getActivity(), "相册", "secondary");
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // setup waits until the view exists and passes this fragment as the screen the icon
            // closes.
            super.onViewCreated(view, savedInstanceState);
            ((NormalActionBar) view).setup(this);
        }
    }

    @After
    public void dropConfig() {
        // The config lives on a singleton, so leaving it set would colour bars in later tests.
        ActionBarHelper.getInstance().setActionBarConfig(null);
    }

    @Test
    public void barTakesTitleModeAndTheHelperConfig() {
        // Each field is a colour resource; main mode takes iconMainRes and secondary takes
        // iconSecondaryRes, as the icon checks below show.
        ActionBarHelper.ActionBarConfig config = new ActionBarHelper.ActionBarConfig();
        config.backgroundRes = R.color.black;
        config.titleColorRes = R.color.grey;
        config.iconMainRes = R.color.white;
        config.iconSecondaryRes = R.color.fragment_bg;
        ActionBarHelper.getInstance().setActionBarConfig(config);
        Context context = context();

        NormalActionBar main = bar(context, "首页", "main");
        assertEquals("首页", title(main).getText().toString());
        assertEquals(0xFF000000, color(main.findViewById(R.id.common_bar_layout)));
        assertEquals(0xFF9E9E9E, title(main).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, color(main.findViewById(R.id.common_action_icon)));

        NormalActionBar secondary = bar(context, "设置", "secondary");
        assertEquals(0xFFF2F2F2, color(secondary.findViewById(R.id.common_action_icon)));

        // With no attributes the bar gets a default title and the secondary icon colour.
        NormalActionBar plain = new NormalActionBar(context, Robolectric.buildAttributeSet().build());
        assertEquals("FitApp", title(plain).getText().toString());
        assertEquals(0xFFF2F2F2, color(plain.findViewById(R.id.common_action_icon)));
    }

    @Test
    public void actionsCanBeAddedHiddenDisabledAndRemoved() {
        NormalActionBar bar = bar(context(), "相册", "main");
        LinearLayout actions = (LinearLayout) bar.findViewById(R.id.common_action_button_layout);
        // Actions are appended in call order, so the image ends up at index 1.
        Button share = bar.addButton("分享");
        ImageView delete = bar.addActionImage(R.id.delete_word_img, R.drawable.delete);
        Button more = bar.addButton("更多", 60, 30);
        assertEquals(3, actions.getChildCount());
        assertSame(delete, actions.getChildAt(1));
        float density = context().getResources().getDisplayMetrics().density;
        // The 60 is in dp; the width in pixels is 60 times the density, rounded.
        assertEquals(Math.round(60 * density), more.getLayoutParams().width);

        bar.setActionVisibility(1, View.GONE);
        // Index 7 is past the three actions and is ignored without an exception.
        bar.setActionVisibility(7, View.GONE);
        assertEquals(View.GONE, delete.getVisibility());
        // Enabling is addressed by view id, while visibility and removal go by index or by view.
        bar.setActionEnabled(false, R.id.delete_word_img);
        assertFalse(delete.isEnabled());

        // Index 0 removes the share button, index 7 again does nothing, and removing by view drops
        // the last button.
        bar.removeAction(0);
        bar.removeAction(7);
        bar.removeAction(more);
        assertEquals(1, actions.getChildCount());
        assertSame(delete, actions.getChildAt(0));
        assertNull(share.getParent());
    }

    @Test
    public void iconClosesTheScreenTheBarIsSetUpWith() {
        signIn("album");
        startApp();
        Album album = new Album();
        home().startFragment(album);
        idle(300);
        View bar = album.getView();
        View icon = bar.findViewById(R.id.common_action_icon);
        // the action row takes the icon's width, so the title stays centred
        assertEquals(icon.getMeasuredWidth(),
                bar.findViewById(R.id.common_action_button_layout).getLayoutParams().width);

        // Clicking the title leaves the screen open; only the icon closes it.
        title(bar).performClick();
        idle(300);
        assertNotNull(fragment("Album"));
        icon.performClick();
        idle(300);
        assertNull(fragment("Album"));
        // The back stack is empty afterwards as well.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void barSetUpBeforeItIsAttachedTakesTheIconWidth() {
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        NormalActionBar bar = bar(shown, "相册", "main");
        // setup runs with no screen and before the bar is attached; the width is still copied once
        // the bar is laid out.
        bar.setup(null);
        shown.setContentView(bar);
        idle(300);
        assertEquals(bar.findViewById(R.id.common_action_icon).getMeasuredWidth(),
                bar.findViewById(R.id.common_action_button_layout).getLayoutParams().width);
    }

    static NormalActionBar bar(Context context, String title, String mode) {
        // Both attributes are plain strings, the way XML would pass them.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.actionBarTitle, title)
                .addAttribute(R.attr.actionBarMode, mode)
                .build();
        return new NormalActionBar(context, attrs);
    }

    private static TextView title(View bar) {
        return (TextView) bar.findViewById(R.id.common_action_title);
    }

    private static int color(View view) {
        // Only views whose background is a plain colour pass; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}

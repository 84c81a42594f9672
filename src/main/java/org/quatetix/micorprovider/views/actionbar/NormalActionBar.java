/*
 * Action bar that styles itself from its XML attributes and the shared ActionBarHelper config,
 * then sends icon clicks to an attached BaseFragment. The constructor reads the title and mode
 * attributes, applies the configured background, title color and icon, and installs a click
 * listener. setup later supplies the fragment that listener needs and gives the action area the
 * icon's width. Until setup is called, clicks do nothing.
 */
package org.quatetix.micorprovider.views.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import org.quatetix.micorprovider.R;
import org.quatetix.micorprovider.base.BaseFragment;

public class NormalActionBar extends org.quatetix.micorprovider.views.actionbar.ActionBar {

    private Mode mMode = Mode.NONE;
    private BaseFragment mBaseFragment;

    /**
     * The integers match actionBarMode attribute values. getEnum maps 1 to MAIN, 2 to SECONDARY,
     * and anything else, such as 0 or 7, to NONE.
     */
    public static enum Mode {
        MAIN(1), SECONDARY(2), NONE(3);
        private int mIntValue;

        Mode(int intValue) {
            mIntValue = intValue;
        }

        public static Mode getEnum(int intValue) {
            for (Mode value : values()) {
                if (value.mIntValue == intValue) {
                    return value;
                }
            }
            return NONE;
        }
    }

    public NormalActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public void setup(BaseFragment baseFragment) {
        mBaseFragment = baseFragment;
        // The measured width stays 0 until a layout pass has measured the row, and only then is
        // the resize deferred to a pre-draw listener. If the width is already positive, nothing is
        // resized.
        int actionLayoutWidth = mActionLayout.getMeasuredWidth();
        if (actionLayoutWidth <= 0) {
            // match the action area's width to the icon once it has been measured
            final ViewTreeObserver vto = mIcon.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // The captured observer dies when the bar is attached after setup, so the
                    // icon's current observer is checked and unregistered.
                    if (mIcon.getViewTreeObserver().isAlive()) {
                        // Gives the action row exactly the icon's measured width: an icon measured
                        // at 96px makes the row 96px wide.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mActionLayout.getLayoutParams();
                        lp.width = mIcon.getMeasuredWidth();
                        mActionLayout.setLayoutParams(lp);

                        mIcon.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    // Returning true lets the current draw go ahead.
                    return true;
                }
            });
        }
    }

    public void onTabChanged(int tabIndex) {

    }

    private void initViews(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);
        // Falls back to the app name when actionBarTitle is absent from the XML.
        String title = context.getString(R.string.app_name);
        if (typedArray.hasValue(R.styleable.ActionBar_actionBarTitle)) {
            title = typedArray.getString(R.styleable.ActionBar_actionBarTitle);
        }
        setTitle(title);

        if (typedArray.hasValue(R.styleable.ActionBar_actionBarMode)) {
            // The fallback 3 maps to NONE; without the attribute, mMode stays at its NONE default
            // anyway.
            int intValue = typedArray.getInteger(R.styleable.ActionBar_actionBarMode, 3);
            mMode = Mode.getEnum(intValue);
        }

        // Recycled right after the two reads; the TypedArray must not be touched after this.
        typedArray.recycle();

        ActionBarHelper.ActionBarConfig config = ActionBarHelper.getInstance().getActionBarConfig();
        if (config != null) {
            if (config.backgroundRes != 0) {
                View view = findViewById(R.id.common_bar_layout);
                view.setBackgroundResource(config.backgroundRes);
            }
            if (config.titleColorRes != 0) {
                // getColor turns the color resource id into the ARGB value that setTextColor
                // expects.
                mTitle.setTextColor(getResources().getColor(config.titleColorRes));
            }
        }

        switch (mMode) {
            case MAIN:
                if (config != null && config.iconMainRes != 0) {
                    mIcon.setBackgroundResource(config.iconMainRes);
                }
                break;

            // SECONDARY runs on into default, which sets the same resource, so SECONDARY and NONE
            // both end up with iconSecondaryRes.
            case SECONDARY:
                if (config != null && config.iconSecondaryRes != 0) {
                    mIcon.setBackgroundResource(config.iconSecondaryRes);
                }
            default:
                if (config != null && config.iconSecondaryRes != 0) {
                    mIcon.setBackgroundResource(config.iconSecondaryRes);
                }
                break;
        }

        // Runs during construction, so only the icon, the title and any children inflated into the
        // action row get this listener.
        setListener(createOnclickListener());
    }

    private View.OnClickListener createOnclickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Covers clicks that arrive before setup has stored a fragment.
                if (mBaseFragment == null) {
                    return;
                }
                // Title clicks also reach this listener but are ignored; only the icon finishes
                // the fragment.
                if (v.getId() == R.id.common_action_icon) {
                    mBaseFragment.finishFragment();
                }
            }
        };
    }

    /**
     * findViewById searches the whole bar, so the id may name an action or the icon. An unknown id
     * is ignored.
     */
    public void setActionEnabled(boolean enabled, int id) {
        View view = findViewById(id);
        if (view != null) {
            setActionEnabled(enabled, view);
        }
    }

    public void setActionEnabled(boolean enabled, View view) {
        view.setEnabled(enabled);
    }
}

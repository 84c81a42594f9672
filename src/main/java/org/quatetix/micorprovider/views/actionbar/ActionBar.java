/*
 * Custom title bar that inflates common_action_bar into itself and exposes its icon button, title
 * text and a horizontal row of action views for callers to fill. Both constructors run initViews
 * first, so the three protected fields are bound once construction ends, and every other method
 * relies on that. Actions added through createParams share one layout: centered vertically at the
 * right edge. setListener gives a single click listener to the icon, the title and whatever
 * actions exist at that moment.
 */
package org.quatetix.micorprovider.views.actionbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.quatetix.library.util.ConversionUtil;
import org.quatetix.micorprovider.R;

public class ActionBar extends RelativeLayout {

    protected TextView mTitle;
    protected LinearLayout mActionLayout;
    protected Button mIcon;

    public ActionBar(Context context) {
        super(context);
        initViews();
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * Looks the bar layout up by id on each call instead of keeping a field for it.
     */
    public void setBarBackgroundResourc(int bgId) {
        View view = findViewById(R.id.common_bar_layout);
        view.setBackgroundResource(bgId);
    }

    /**
     * index follows ViewGroup.addView: it is a position among the current actions, and -1 appends
     * at the end.
     */
    public void addAction(View view, int index) {
        mActionLayout.addView(view, index, createParams());
    }

    public void addAction(View view) {
        mActionLayout.addView(view, createParams());
    }

    /**
     * Uses the caller's params unchanged, so the 44dp height and right/center gravity of the other
     * overloads don't apply.
     */
    public void addAction(View view, LinearLayout.LayoutParams params) {
        mActionLayout.addView(view, params);
    }

    /**
     * The button gets white 14sp text and padding of 8dp horizontally and 4dp vertically,
     * converted to pixels for this context. It is returned so the caller can set an id or a
     * listener, because setListener reaches only actions that already exist when it runs.
     */
    public Button addButton(String text) {
        Button bt = new Button(getContext());
        bt.setText(text);
        bt.setTextColor(Color.WHITE);
        bt.setTextSize(14f);
        int paddingVertical = ConversionUtil.convertDipToPx(getContext(), 4);
        int paddingHorizontal = ConversionUtil.convertDipToPx(getContext(), 8);
        bt.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        mActionLayout.addView(bt, createParams());
        return bt;
    }

    /**
     * Same styling as addButton(String), but the slot is sized to widthDp by heightDp instead of
     * wrap-content by 44dp.
     */
    public Button addButton(String text, int widthDp, int heightDp) {
        Button bt = new Button(getContext());
        bt.setText(text);
        bt.setTextColor(Color.WHITE);
        bt.setTextSize(14f);
        int paddingVertical = ConversionUtil.convertDipToPx(getContext(), 4);
        int paddingHorizontal = ConversionUtil.convertDipToPx(getContext(), 8);
        bt.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        mActionLayout.addView(bt, createParams(widthDp, heightDp));
        return bt;
    }

    public ImageView addActionImage(int id, int res) {
        ImageView imageView = createActionImage(id, res);
        mActionLayout.addView(imageView, createParams());
        return imageView;
    }

    /**
     * These params are replaced when addActionImage passes a fresh createParams() to addView.
     */
    private ImageView createActionImage(int id, int res) {
        ImageView imageView = new ImageView(getContext());
        imageView.setId(id);
        imageView.setImageResource(res);
        imageView.setLayoutParams(createParams());
        return imageView;
    }

    /**
     * getChildAt returns null for an index outside the row. The resulting exception is caught, so
     * an invalid index does nothing.
     */
    public void setActionVisibility(int index, int visibility) {
        try {
            mActionLayout.getChildAt(index).setVisibility(visibility);
        } catch (Exception e) {

        }
    }

    /**
     * Any exception from the lookup or the removal is swallowed and the call just returns.
     */
    public void removeAction(int index) {
        try {
            mActionLayout.removeView(mActionLayout.getChildAt(index));
        } catch (Exception e) {

        }
    }

    public void removeAction(View view) {
        mActionLayout.removeView(view);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setTitle(int id) {
        mTitle.setText(id);
    }

    public void setIconDrawable(Drawable drawable) {
        mIcon.setBackgroundDrawable(drawable);
    }

    /**
     * Clears the background first so the text shows without the icon drawable behind it.
     */
    public void setIconText(String text) {
        mIcon.setBackgroundDrawable(null);
        mIcon.setText(text);
    }

    public void setIconDrawableLeft(Drawable drawable, String text) {
        mIcon.setCompoundDrawables(drawable, null, null, null);
        mIcon.setText(text);
    }

    /**
     * Only views present now get the listener; actions added afterwards need their own.
     */
    public void setListener(View.OnClickListener onClickListener) {
        mIcon.setOnClickListener(onClickListener);
        mTitle.setOnClickListener(onClickListener);

        int count = mActionLayout.getChildCount();
        View view;
        for (int i = 0; i < count; i++) {
            view = mActionLayout.getChildAt(i);
            view.setOnClickListener(onClickListener);
        }
    }

    /**
     * Inflating with this as root makes the layout's views children of the bar, so the
     * findViewById lookups below must come after it.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.common_action_bar, this);

        mIcon = (Button) findViewById(R.id.common_action_icon);
        mTitle = (TextView) findViewById(R.id.common_action_title);
        mActionLayout = (LinearLayout) findViewById(R.id.common_action_button_layout);
    }

    /**
     * Width wraps the content; the fixed 44dp height is converted to pixels by ConversionUtil for
     * this context.
     */
    private LinearLayout.LayoutParams createParams() {
        int height = ConversionUtil.convertDipToPx(getContext(), 44);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, height);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        return params;
    }

    /**
     * Unlike createParams(), both dimensions are fixed and come from the caller in dp.
     */
    private LinearLayout.LayoutParams createParams(int widthDp, int heightDp) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ConversionUtil.convertDipToPx(getContext(), widthDp),
                ConversionUtil.convertDipToPx(getContext(), heightDp));
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        return params;
    }
}

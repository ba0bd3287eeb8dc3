/*
 * Builds a fixed-height bar in code as a RelativeLayout. leftButton is pinned left, actionLayout
 * right, and titleText is centred with 64dp side margins. A bottom divider stays at height 0 until
 * setDividerHeight. Generated ids let a custom title sit RIGHT_OF the button and LEFT_OF the
 * actions. onMeasure forces the height to 48dp plus the top padding, and setImmersive sets that
 * padding to the status bar height, so the content area stays 48dp.
 */
package com.lantavan.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantavan.common.R;
import com.lantavan.common.util.DeviceUtil;
import com.lantavan.common.util.UiUtils;

/**
 * Title bar built in code: a left button (image and/or text), a centred title or a custom title
 * view, text actions on the right and a divider along the bottom edge.
 */
public class TitleBar extends RelativeLayout {
    private final TextView leftButton;
    private final TextView titleText;
    private final LinearLayout actionLayout;
    private final View divider;
    /**
     * This is the content height only; onMeasure adds the top padding on top of it.
     */
    private final int barHeight;
    private View customTitle;
    /**
     * New actions take this colour. It starts as tc1, which the title text also uses at first.
     */
    private int actionTextColor;

    public TitleBar(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        barHeight = UiUtils.dpToPx(48);
        actionTextColor = getResources().getColor(R.color.tc1);

        leftButton = new TextView(context);
        // The RIGHT_OF and LEFT_OF rules in setCustomTitle need ids on leftButton and
        // actionLayout.
        leftButton.setId(View.generateViewId());
        leftButton.setGravity(Gravity.CENTER_VERTICAL);
        leftButton.setPadding(UiUtils.dpToPx(12), 0, UiUtils.dpToPx(12), 0);
        leftButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LayoutParams leftLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftLp.addRule(ALIGN_PARENT_LEFT);
        addView(leftButton, leftLp);

        actionLayout = new LinearLayout(context);
        actionLayout.setId(View.generateViewId());
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams actionLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        actionLp.addRule(ALIGN_PARENT_RIGHT);
        addView(actionLayout, actionLp);

        titleText = new TextView(context);
        titleText.setGravity(Gravity.CENTER);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleText.setTextColor(actionTextColor);
        LayoutParams titleLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        titleLp.addRule(CENTER_HORIZONTAL);
        // The 64dp margins on each side leave room for the side buttons, and a long title
        // ellipsizes at its end.
        titleLp.leftMargin = titleLp.rightMargin = UiUtils.dpToPx(64);
        addView(titleText, titleLp);

        divider = new View(context);
        divider.setBackgroundResource(R.color.dc1);
        // At height 0 the divider is not seen until setDividerHeight changes it. It is added last,
        // so it draws above the other children.
        LayoutParams dividerLp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        dividerLp.addRule(ALIGN_PARENT_BOTTOM);
        addView(divider, dividerLp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced by an exact one, so any layout height becomes
        // barHeight plus the top padding. Example: 48dp at 3x density is 144px, and a 72px top
        // padding makes 216px.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(barHeight + getPaddingTop(), MeasureSpec.EXACTLY));
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setTitleColor(int color) {
        titleText.setTextColor(color);
    }

    /**
     * Shows the view between the left button and the actions in place of the title text; null
     * brings the title text back.
     */
    public void setCustomTitle(View view) {
        // Keeps one custom title at a time: the previous one is removed first, even when the same
        // view is passed again.
        if (customTitle != null) {
            removeView(customTitle);
        }
        customTitle = view;
        if (view == null) {
            titleText.setVisibility(VISIBLE);
            return;
        }
        // A view can have only one parent, so it is detached from any other layout before addView.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Only width, height and margins are carried over into RelativeLayout params. A view
        // without params fills the space between the button and the actions.
        ViewGroup.LayoutParams source = view.getLayoutParams();
        LayoutParams lp = source == null
                ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                : new LayoutParams(source.width, source.height);
        if (source instanceof MarginLayoutParams) {
            MarginLayoutParams margins = (MarginLayoutParams) source;
            lp.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        }
        lp.addRule(RIGHT_OF, leftButton.getId());
        lp.addRule(LEFT_OF, actionLayout.getId());
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        titleText.setVisibility(GONE);
        addView(view, lp);
    }

    public void setLeftImageResource(int resId) {
        leftButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setLeftTextColor(int color) {
        leftButton.setTextColor(color);
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    public void setLeftVisible(boolean visible) {
        leftButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Colour of the action texts, both those already added and those added later.
     */
    public void setActionTextColor(int color) {
        actionTextColor = color;
        // Each child is cast to TextView; addAction is the only code here that adds to
        // actionLayout, and it adds TextViews.
        for (int i = 0; i < actionLayout.getChildCount(); i++) {
            ((TextView) actionLayout.getChildAt(i)).setTextColor(color);
        }
    }

    /**
     * Buttons are appended left to right in call order, so the last one added sits at the bar's
     * right edge.
     */
    public void addAction(final TitleAction action) {
        TextView button = new TextView(getContext());
        button.setText(action.text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(actionTextColor);
        button.setGravity(Gravity.CENTER);
        button.setPadding(UiUtils.dpToPx(12), 0, UiUtils.dpToPx(12), 0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.performAction(v);
            }
        });
        actionLayout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Replaces every action on the right with this one.
     */
    public void setRightAction(TitleAction action) {
        actionLayout.removeAllViews();
        addAction(action);
    }

    public void setDividerHeight(int height) {
        // The height is changed on the existing params object, so requestLayout is needed for it
        // to be measured again.
        divider.getLayoutParams().height = height;
        divider.requestLayout();
    }

    /**
     * Takes a colour resource id, unlike setTitleColor and setActionTextColor, which take colour
     * values.
     */
    public void setDividerColor(int colorRes) {
        divider.setBackgroundResource(colorRes);
    }

    /**
     * With a translucent status bar the bar reaches under it, so its content is pushed down by the
     * status bar height.
     */
    public void setImmersive(boolean immersive) {
        // onMeasure adds this padding to barHeight, so the bar grows by the status bar height.
        int top = immersive ? DeviceUtil.getStatusBarHeight() : 0;
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }

    /**
     * A text button on the right of the bar.
     */
    public abstract static class TitleAction {
        private final String text;

        public TitleAction(String text) {
            this.text = text;
        }

        public abstract void performAction(View view);
    }
}

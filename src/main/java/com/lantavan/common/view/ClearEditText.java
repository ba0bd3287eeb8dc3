/*
 * Extends AppCompatEditText with a clear icon in the right compound-drawable slot. The icon shows
 * only while the field is enabled, focused and non-empty, and a touch ending over it empties the
 * text. The view is its own focus listener and text watcher; an outside focus listener is stored
 * and called after the icon updates.
 */
package com.lantavan.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lantavan.common.R;
import com.lantavan.common.util.UiUtils;

/**
 * 直接清空输入框的内容
 */
public class ClearEditText extends AppCompatEditText implements View.OnFocusChangeListener, TextWatcher {
    // An icon to press to delete the content
    private Drawable clearIcon;

    // The other listeners passed in by outside
    private View.OnFocusChangeListener mOnFocusChangeListener;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * 初始化
     */
    private void initView() {
        //获取EditText的DrawableRight,假如没有设置我们就使用默认的图片,获取图片的顺序是左上右下（0,1,2,3,）
        clearIcon = getCompoundDrawables()[2];
        // Falls back to a library icon when XML set no right drawable. The bounds are set here
        // because setCompoundDrawables uses them as given.
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.mipmap.ic_search_cancel);
        }
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setCompoundDrawablePadding(UiUtils.dpToPx(5));
        //默认设置隐藏图标
        setClearIconVisible(false);
        //设置焦点改变的监听
        super.setOnFocusChangeListener(this);
        //设置输入框里面内容发生改变的监听
        addTextChangedListener(this);
    }

    /**
     * 覆写onTouchEvent()来实现点击图标清空输入内容
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only while the icon is visible, that is, while the right slot is non-null.
        if (getCompoundDrawables()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Example: width 300, right padding 10 and icon width 40 accept x strictly between
                // 250 and 290.
                boolean isInnerWidth = (event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()))
                        && (event.getX() < (getWidth() - getPaddingRight()));
                if (isInnerWidth) {
                    // 开始清空EditText的内容
                    this.setText("");
                }
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * 当ClearEditText焦点发生变化的时候，判断里面字符串长度设置清除图标的显示与隐藏
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        setClearIconVisible(isEnabled() && hasFocus && getText().length() > 0);
        if (mOnFocusChangeListener != null) {
            mOnFocusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        setClearIconVisible(isEnabled() && isFocused() && getText().length() > 0);
    }

    /**
     * Keeps the caller's listener instead of replacing the view's own; onFocusChange forwards to
     * it.
     */
    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        mOnFocusChangeListener = l;
    }

    /**
     * 设置清除图标的显示与隐藏
     */
    protected void setClearIconVisible(boolean visible) {
        // The other three slots are read back and passed unchanged, so only the right one changes.
        Drawable right = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

}

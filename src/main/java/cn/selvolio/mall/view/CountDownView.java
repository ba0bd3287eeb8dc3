/*
 * Shows the time left until a fixed end moment as day, hour, minute and second fields, and hides
 * itself once that moment has passed. setEndTime stores the end string and draws once. startTimer
 * then redraws every second through updateCountDown until it reports the end, which cancels the
 * timer. The digit and label views are looked up in onFinishInflate, after the constructor has
 * inflated the layout and read the label text and digit background from XML attributes.
 */
package cn.selvolio.mall.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;

import com.lantavan.common.util.DateUtils;

public class CountDownView extends LinearLayout
{
    private int backgroundRes;
    private int textSize;
    private int textColor;
    private String formatText;
    private int formatTextSize;
    private int formatTextColor;
    /**
     * Parsed with the pattern yyyy-MM-dd HH:mm:ss on every update.
     */
    private String endTime; //倒计时结束时间

    private TextView tvDay;
    private TextView tvHour;
    private TextView tvMinute;
    private TextView tvSecond;
    private TextView[] formatViews;

    /**
     * Non-null only while a countdown is running; stopTimer nulls it so that startTimer can create
     * a fresh one later.
     */
    private CountDownTimer timer;

    public CountDownView(Context context)
    {
        super(context);
        readAttributes(null);
    }

    public CountDownView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs);
    }

    public CountDownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs)
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_count_down, this);
        if (attrs != null) {
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CountDownView, 0, 0);
            textSize = typedArray.getDimensionPixelSize(R.styleable.CountDownView_countDownNumberSize, 14);
            textColor = typedArray.getColor(R.styleable.CountDownView_countDownNumberColor, Color.WHITE);
            backgroundRes = typedArray.getResourceId(R.styleable.CountDownView_countDownNumberBackground, R.color.tc1);
            formatTextSize = typedArray.getDimensionPixelSize(R.styleable.CountDownView_countDownFormatSize, 14);
            formatText = typedArray.getString(R.styleable.CountDownView_countDownFormat);
            formatTextColor = typedArray.getColor(R.styleable.CountDownView_countDownFormatColor, Color.BLACK);
            typedArray.recycle();
        }
    }

    /**
     * Pads one-digit values only: 5 becomes 05, while 123 days stays 123.
     */
    private String formatTwoDigits(long number) {
        return (number < 10 ? "0" : "") + number;
    }

    public void startTimer() {
        if (timer == null) {
            // Integer.MAX_VALUE ms is about 24.8 days, so the timer's own finish does not end the
            // countdown. Instead, onTick stops the timer once updateCountDown returns false.
            timer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (!updateCountDown()) {
                        stopTimer();
                    }
                }

                @Override
                public void onFinish() {

                }
            };
            timer.start();
        }
    }

    /**
     * Returns false when the end time has already passed, in which case the view is already
     * hidden.
     */
    public boolean setEndTime(String endTime) {
        this.endTime = endTime;
        return updateCountDown();
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Returns true while time remains. At or past the end, the difference is clamped to 0, the
     * timer is stopped and the view goes GONE.
     */
    public boolean updateCountDown() {
        long millis = DateUtils.parseMillis(endTime, "yyyy-MM-dd HH:mm:ss") - System.currentTimeMillis();
        if (millis < 0) {
            millis = 0;
        }

        if (millis == 0) {
            //stop update
            stopTimer();
            setVisibility(GONE);
            return false;
        }
        setVisibility(VISIBLE);

        // Worked example: 90061000 ms left gives 1 day, 1 hour, 1 minute and 1 second, shown as
        // 01, 01, 01, 01. Days are not wrapped, so they can exceed two digits.
        long second = (millis / 1000) % 60;
        long minute = (millis / (1000 * 60)) % 60;
        long hour = (millis / (1000 * 60 * 60)) % 24;
        long day = (millis / (1000 * 60 * 60 * 24));
        tvDay.setText(formatTwoDigits(day));
        tvHour.setText(formatTwoDigits(hour));
        tvMinute.setText(formatTwoDigits(minute));
        tvSecond.setText(formatTwoDigits(second));
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvDay = (TextView) findViewById(R.id.tv_day);
        tvHour = (TextView) findViewById(R.id.tv_hour);
        tvMinute = (TextView) findViewById(R.id.tv_minute);
        tvSecond = (TextView) findViewById(R.id.tv_second);
        formatViews = new TextView[4];
        formatViews[0] = (TextView) findViewById(R.id.tv_format0);
        formatViews[1] = (TextView) findViewById(R.id.tv_format1);
        formatViews[2] = (TextView) findViewById(R.id.tv_format2);
        formatViews[3] = (TextView) findViewById(R.id.tv_format3);
        // The format attribute must hold exactly four comma-separated labels; any other count
        // leaves the layout's own label text in place.
        if (formatText != null) {
            String[] split = formatText.split(",");
            if (split.length == 4) {
                for (int i = 0; i < formatViews.length; i++) {
                    formatViews[i].setText(split[i]);
                }
            }
        }

        tvDay.setBackgroundResource(backgroundRes);
        tvHour.setBackgroundResource(backgroundRes);
        tvMinute.setBackgroundResource(backgroundRes);
        tvSecond.setBackgroundResource(backgroundRes);
    }
}

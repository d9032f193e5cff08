/*
 * Stand-in for cn.aigestudio.datepicker.views.DatePicker (not served by any registry).
 * It shows one month, built in code: a title "year-month", a row of week days and the days in
 * rows of 7 TextViews (each day's text is its number). Tapping a day reports "year-month-day"
 * without zero padding (e.g. "2026-12-5") to the OnDatePickedListener. It does not swipe between
 * months, mark holidays or pick several days: single pick is its only mode.
 */
package cn.aigestudio.datepicker.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aigestudio.datepicker.cons.DPMode;

import java.util.Calendar;

public class DatePicker extends LinearLayout {
    private OnDatePickedListener onDatePickedListener;

    public interface OnDatePickedListener {
        void onDatePicked(String date);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setMode(DPMode mode) {
        // 只有单选
    }

    public void setOnDatePickedListener(OnDatePickedListener onDatePickedListener) {
        this.onDatePickedListener = onDatePickedListener;
    }

    /**
     * @param month 1-12
     */
    public void setDate(final int year, final int month) {
        removeAllViews();
        addView(newCell(year + "-" + month), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        String[] week = {"日", "一", "二", "三", "四", "五", "六"};
        LinearLayout row = newRow();
        for (String w : week) {
            row.addView(newCell(w));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        row = newRow();
        for (int i = 0; i < offset; i++) {
            row.addView(newCell(""));
        }
        for (int day = 1; day <= days; day++) {
            if (row.getChildCount() == 7) {
                row = newRow();
            }
            final String date = year + "-" + month + "-" + day;
            TextView tv = newCell(day + "");
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDatePickedListener != null) {
                        onDatePickedListener.onDatePicked(date);
                    }
                }
            });
            row.addView(tv);
        }
        while (row.getChildCount() < 7) {
            row.addView(newCell(""));
        }
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView newCell(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 12, 0, 12);
        tv.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return tv;
    }
}

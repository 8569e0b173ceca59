/*
 * The caller reads the dialog's result from public fields after it closes: choose fills the two
 * formatted date strings and mfinishOrder, then dismisses the dialog. The minimal date can be set
 * before or after the views exist. Before onCreate it is only stored and onCreate shows it; after
 * onCreate it moves the pickers at once. All times are in the build's configured zone.
 */
package com.peldafen.passenger.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.peldafen.passenger.BuildConfig;
import com.peldafen.passenger.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Lets the user pick the pickup date and time, never before the minimal date. mfinishOrder tells
 * the caller what happened: false for a picked time, true for ordering now, null when the dialog
 * was closed without a choice.
 */
public class PickTimeDialog extends Dialog {

    private static final DateTimeZone ZONE = DateTimeZone.forID(BuildConfig.TIME_ZONE);

    public Boolean mfinishOrder;
    public String selectedDate;
    public String requestedDate;

    /**
     * Defaults to the moment the dialog object is created, so without setMinimalDate the earliest
     * allowed choice is that moment.
     */
    private DateTime mMinimalDate = DateTime.now(ZONE);
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    public PickTimeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setMinimalDate(DateTime minimalDate) {
        // Converted to the fixed zone so that comparisons and picker fields use the same zone as
        // picked times.
        mMinimalDate = minimalDate.withZone(ZONE);
        if (mDatePicker != null) {
            showTime(mMinimalDate);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pick_time);
        mDatePicker = (DatePicker) findViewById(R.id.pick_time_date);
        mTimePicker = (TimePicker) findViewById(R.id.pick_time_time);
        mTimePicker.setIs24HourView(true);
        showTime(mMinimalDate);

        findViewById(R.id.pick_time_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months run from 0 to 11 and Joda months from 1 to 12, hence the plus
                // one here and the minus one in showTime.
                DateTime picked = new DateTime(mDatePicker.getYear(), mDatePicker.getMonth() + 1,
                        mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), ZONE);
                // A time before the minimum is raised to the minimum: with a minimum of 14:30 and
                // 14:10 picked on the same day, 14:30 is chosen. The date picker's minimum only
                // blocks earlier days, so this check covers the hours.
                choose(picked.isBefore(mMinimalDate) ? mMinimalDate : picked, false);
            }
        });
        View now = findViewById(R.id.pick_time_now);
        now.setVisibility(BuildConfig.ALLOW_INSTANT_ORDERING ? View.VISIBLE : View.GONE);
        now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(mMinimalDate, true);
            }
        });
    }

    private void showTime(DateTime time) {
        mDatePicker.setMinDate(time.withTimeAtStartOfDay().getMillis());
        mDatePicker.updateDate(time.getYear(), time.getMonthOfYear() - 1, time.getDayOfMonth());
        mTimePicker.setCurrentHour(time.getHourOfDay());
        mTimePicker.setCurrentMinute(time.getMinuteOfHour());
    }

    private void choose(DateTime time, boolean finishOrder) {
        // selectedDate is the display form with the month written out; requestedDate has a numeric
        // year-month-day and a 24-hour time.
        selectedDate = time.toString(DateTimeFormat.forPattern("dd MMMM yyyy - HH:mm"));
        requestedDate = time.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
        mfinishOrder = finishOrder;
        dismiss();
    }
}

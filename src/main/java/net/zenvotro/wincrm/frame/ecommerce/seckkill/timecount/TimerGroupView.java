/*
 * A horizontal countdown made of six TimerView digit cells, two each for hours, minutes and
 * seconds, with a text label after each pair. startCountdown schedules a task on a
 * java.util.Timer. Each tick lowers the fields, pushes the values to every TimerView, and calls
 * the listener at zero and at the threshold. Each cell's time type is also its view id, which lets
 * hideView find cells; labels are found by child index. stopCountdown clears the timer to null, so
 * reset, which rebuilds the children and creates a new Timer, must run before startCountdown is
 * used again.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.timecount;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimerGroupView extends LinearLayout {
    private int hours;
    private int minutes;
    private int seconds;

    private TimecountListener listener;
    private int type = 0;
    private final Context context;
    private Timer timer;
    private TimerTask countTask;
    private final List<TimerView> timerViews = new ArrayList<TimerView>();
    /**
     * Set once values above 99 hours have been drawn, so that fixed display is pushed only once.
     */
    boolean fullShown = false;
    /**
     * Each tick is 60 seconds apart and takes 60 seconds off.
     */
    private int stepSeconds = 60;
    private int unitLimit = 60;
    /**
     * Goes from 0 up to 59 and back to 0 after each counted hour; nothing else reads it.
     */
    private int minuteCount = 0;
    private int secondCount = 0;
    /**
     * Adds stepSeconds each tick and takes a minute off each time it reaches unitLimit; with the
     * defaults that is every tick.
     */
    private int tickAccumulator = 0;

    public interface TimecountListener {

        void onThreshold();

        public void onFinish();
    }

    public TimerGroupView(Context context, int type) {
        super(context);
        // Kept for building child views in initViews, which runs again from reset.
        this.context = context;
        this.type = type;
        this.initViews();
        this.refreshTypes();

    }

    public TimerGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void addTimerView(TimerView timerView) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 0, 0, 0);
        this.addView(timerView, params);
        // setId with the time type (0 to 5) lets hideView find a cell through findViewById.
        timerView.setId(timerView.getTimetype());
        System.out.println("type add" + timerView.getTimetype());
        timerViews.add(timerView);
    }

    /**
     * Resulting child order: 0-1 hour cells, 2 label, 3-4 minute cells, 5 label, 6-7 second cells,
     * 8 label. hideView depends on indexes 2 and 8.
     */
    private void initViews() {
        timerViews.clear();
        fullShown = false;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        setGravity(Gravity.CENTER_VERTICAL);
        // time types: 4/5 hour digits, 0/1 minute digits, 2/3 second digits
        TimerView hourView1 = new TimerView(context, 4);
        TimerView hourView2 = new TimerView(context, 5);
        TimerView minuteView1 = new TimerView(context, 0);
        TimerView minuteView2 = new TimerView(context, 1);
        TimerView secondView1 = new TimerView(context, 2);
        TimerView secondView2 = new TimerView(context, 3);

        addTimerView(hourView1);
        addTimerView(hourView2);
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setText("小时");
        // The same params object is reused for all three labels.
        params.setMargins(5, 0, 0, 0);
        this.addView(textView, params);

        addTimerView(minuteView1);
        addTimerView(minuteView2);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setText("分");
        params.setMargins(5, 0, 0, 0);
        this.addView(textView, params);

        addTimerView(secondView1);
        addTimerView(secondView2);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setText("秒");
        params.setMargins(5, 0, 0, 0);
        this.addView(textView, params);

        // A fresh Timer is made on each build, because stopCountdown cancels and drops the old
        // one.
        this.timer = new Timer();
    }

    /**
     * Hides both second cells and, through index 8, the seconds label.
     */
    public void hideUnits() {
        hideView(2);
        hideView(3);
    }

    public void reset() {
        stopCountdown();
        this.removeAllViews();
        this.initViews();
    }

    public TimecountListener getTimecountListener() {
        return listener;
    }

    public void setTimecountListener(TimecountListener listener) {
        this.listener = listener;
    }

    public void setType(int type) {
        this.type = type;
        this.refreshTypes();
    }

    /**
     * Runs from the type-taking constructor and setType. The AttributeSet constructor does not
     * call it, so its cells keep their default type.
     */
    private void refreshTypes() {
        for (int j = 0; j < timerViews.size(); j++) {
            TimerView tv = timerViews.get(j);
            tv.setType(type);
        }
    }

    public void stopCountdown() {
        System.out.println("stopCount:task:" + countTask + ";timer:" + timer);
        if (countTask != null) {
            // Cancelling the task before the timer stops any further ticks, including when this is
            // called from inside the task.
            countTask.cancel();
            countTask = null;
        }
        if (timer != null) {
            System.out.println("timer is canceling");
            timer.cancel();
            timer = null;
        }
    }

    /**
     * type here is a cell time type (4/5 hours, 2/3 seconds), not the colour type. Calling it for
     * either cell of a pair hides that pair's label.
     */
    public void hideView(int type) {

        if (type == 4 || type == 5) {
            View label = this.getChildAt(2);
            label.setVisibility(View.GONE);
        }
        if (type == 2 || type == 3) {
            View label = this.getChildAt(8);
            label.setVisibility(View.GONE);
        }
        View view = this.findViewById(type);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

    }

    /**
     * These fields are changed on the Timer thread from now on. The cells receive the values
     * through their own Handler.
     */
    public void startCountdown(int hour, int minute, int second, final int threshold) {
        this.hours = hour;
        this.minutes = minute;
        this.seconds = second;

        System.out.println(hours + "//" + minutes + "//" + seconds);

        if (countTask != null) {
            countTask.cancel();
        }
        // Trace with the defaults for startCountdown(1, 0, 30, t). The first tick sets seconds to
        // -30, which rolls to 59 because an hour remains. The minute counter then runs, minutes
        // goes to -1, so hours becomes 0 and minutes 59. The display shows 0:59:59.
        countTask = new TimerTask() {
            @Override
            public void run() {
                seconds -= stepSeconds;

                // Seconds borrow only while some hour or minute remains; otherwise they stop at 0.
                if (seconds < 0) {
                    if (hours > 0 || minutes > 0) {
                        seconds = unitLimit - 1;
                    } else {
                        seconds = 0;
                    }
                }

                tickAccumulator += stepSeconds;
                if (tickAccumulator >= unitLimit) {
                    tickAccumulator = 0;
                    minutes--;
                    if (minutes < 0) {
                        if (hours > 0) {
                            hours--;
                            minutes = unitLimit - 1;
                            // The hour is taken off here, so the count below starts again.
                            secondCount = -1;
                        } else {
                            minutes = 0;
                        }
                    }

                    // secondCount counts the minutes taken off since the last minute borrow, and a
                    // 60th one takes an hour off.
                    secondCount++;
                    if (secondCount >= unitLimit) {
                        secondCount = 0;
                        hours--;
                        // Hits zero on all three fields here only when this hour decrement empties
                        // the count; the timer is then stopped before the finish check below.
                        if (hours <= 0 && minutes <= 0 && seconds <= 0) {
                            hours = 0;
                            stopCountdown();
                        }
                        minuteCount++;
                        if (minuteCount == unitLimit) {
                            minuteCount = 0;
                        }
                    }
                }

                // Above 99 hours the cells show a fixed capped value, so they are updated only on
                // the first such tick.
                if (hours > 99) {
                    if (!fullShown) {
                        for (int j = 0; j < timerViews.size(); j++) {
                            TimerView tv = timerViews.get(j);
                            tv.updateCountdown(hours, minutes, seconds);
                        }
                        fullShown = true;
                    }
                } else {
                    for (int j = 0; j < timerViews.size(); j++) {
                        TimerView tv = timerViews.get(j);
                        tv.updateCountdown(hours, minutes, seconds);
                    }
                }

                // On reaching 0:00:00 the countdown stops and onFinish runs on the Timer thread.
                if (hours == 0 && minutes == 0 && seconds == 0) {
                    stopCountdown();
                    if (listener != null) {
                        listener.onFinish();
                    }
                }
                // Fires only on a tick where hours and minutes are zero and seconds exactly equal
                // threshold.
                if (hours == 0 && minutes == 0 && seconds == threshold) {
                    if (listener != null) {
                        listener.onThreshold();
                    }
                }
            }
        };

        // First run at once (delay 0), then every stepSeconds * 1000 ms, which is 60000 with the
        // defaults.
        timer.schedule(countTask, 0, stepSeconds * 1000);
    }


}

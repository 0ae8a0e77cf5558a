/*
 * Builds and drives a month calendar made of plain Android views inside a caller-supplied
 * LinearLayout. It holds a header with previous/next arrows and a month title, a Monday-first
 * weekday row, and a fixed 6×7 grid of day cells. init must run first to create the grid.
 * showMonth, reached through setDate, parseDate or the arrows, fills the cells with day numbers
 * and tags each filled cell with a string from formatDate. A tapped cell's tag flows through
 * onDayClick and parseDate into selectDate, which stores the selection, redraws its month and
 * notifies the listener. The selection and the displayed month are kept apart, so the arrows
 * change only what is shown.
 */
package ru.talvovan.app_288000059642.utils;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.NotificationsRepresentationController;

public class CalendarView {

    private TextView titleView;
    private ImageView nextButton;
    private LinearLayout container;
    private ImageView prevButton;
    private OnDateSelectedListener listener;
    /**
     * TextViews holding day numbers, in grid order from the top-left; index i here and index i in
     * dayCells belong to the same cell.
     */
    private ArrayList<View> dayViews = new ArrayList<View>();
    /**
     * RelativeLayout containers wrapping each TextView of dayViews; they receive the clicks, so
     * they carry the same date tag as their TextView.
     */
    private ArrayList<View> dayCells = new ArrayList<View>();
    /**
     * Monday-first labels, in the same order that toMondayFirst numbers the days; measureCellSize
     * also measures them.
     */
    private String[] weekDays =
    {
        "пн", "вт", "ср", "чт", "пт", "сб", "вс"
    };
    private boolean initialized = false;
    /**
     * -1 in all three selection fields means nothing is selected yet; selectDate uses this to keep
     * the listener silent on the first selection.
     */
    private int selectedYear = -1;
    private int selectedMonth = -1;
    private int selectedDay = -1;
    /**
     * Month (0–11, as in Calendar.MONTH) and year currently drawn; they stay -1 until showMonth
     * succeeds, and navigateMonth does nothing while they are -1.
     */
    private int displayMonth = -1;
    private int displayYear = -1;
    /**
     * Side in pixels of every square cell, computed once in init by measureCellSize.
     */
    private int cellSize = -1;
    /**
     * Only navigateMonth enforces these bounds, through checkDateRange; selecting a date directly
     * does not consult them.
     */
    private int minYear = 1970;
    private int maxYear = -1;

    public CalendarView()
    {
        initialized = false;

        try
        {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            // Computed once at construction, so a long-lived instance keeps the bound of the year
            // it was created in.
            maxYear = c.get(Calendar.YEAR) + 100;
        }
        catch (Exception e) {}
    }

    /**
     * Applies a selection of year, 0-based month and day. The new values are stored before
     * showMonth runs, because showMonth highlights whichever cell matches the stored selection; if
     * showMonth fails (grid not built or a Calendar error), the previous values are restored. The
     * listener fires only when the month was drawn, the date actually changed and this is not the
     * very first selection, so an initial setDate stays silent. Any negative argument makes the
     * call a no-op.
     */
    private void selectDate(int y, int m, int d)
    {
        boolean firstTime = (selectedYear == -1 && selectedMonth == -1 && selectedDay == -1);

        if(y > -1 && m >-1 && d > -1)
        {
            int initialYear = selectedYear;
            int initialMonth = selectedMonth;
            int initialDay = selectedDay;

            selectedYear = y;
            selectedMonth = m;
            selectedDay = d;

            boolean selectionChanged = !(y == initialYear && m == initialMonth && d == initialDay);
            boolean showedNow = showMonth(m, y);

            if(showedNow)
            {
                if(!firstTime && selectionChanged)
                {
                    if(listener != null)
                        listener.onDateSelected(selectedYear, selectedMonth, selectedDay);
                }
            }
            else
            {
                // error
                selectedYear = initialYear;
                selectedMonth = initialMonth;
                selectedDay = initialDay;
            }
        }
    }

    /**
     * Returns 0 when the month is 0–11 and the year lies within minYear..maxYear inclusive.
     * Otherwise it returns -3 for a bad month, -2 for a year below minYear and -1 for a year above
     * maxYear, checked in that order.
     */
    public int checkDateRange(int m, int y)
    {
        if(m < 0 || m > 11)
            return -3;

        // check year
        if(y < minYear)
            return -2;

        if(y > maxYear)
            return -1;

        return 0;
    }

    // converts Calendar.DAY_OF_WEEK to 1..7 starting from monday
    public int toMondayFirst(int calDay)
    {
        switch (calDay)
        {
            case Calendar.SUNDAY: return 7;
            case Calendar.MONDAY: return 1;
            case Calendar.TUESDAY: return 2;
            case Calendar.WEDNESDAY: return 3;
            case Calendar.THURSDAY: return 4;
            case Calendar.FRIDAY: return 5;
            case Calendar.SATURDAY: return 6;
        }

        // Values that are not Calendar weekday constants come back unchanged.
        return calDay;
    }

    /**
     * Fills the 42 cells for month m of year y and records that month as displayed. It returns
     * false without changing anything when init has not built the grid or a Calendar lookup
     * failed. Cells before the first weekday and after the last day get empty text and a null tag,
     * which makes them unclickable.
     */
    public boolean showMonth(int m, int y)
    {
        if(dayViews == null || dayViews.size() == 0)
            return false;

        int firstWeekdayOffset = getFirstWeekdayOffset(m, y);
        int daysInMonth = getDaysInMonth(m, y);

        if(firstWeekdayOffset < 0 || daysInMonth < 0)
            return false;

        if(titleView != null)
            titleView.setText(String.format("%s %d г.", getMonthName(m), y));

        displayMonth = m;
        displayYear = y;

        String selectedDateString = formatDate(selectedYear, selectedMonth, selectedDay);
        boolean monthActive = false;
        int curDay = 1;

        for(int i=0; i<dayViews.size(); i++)
        {
            // update month active state
            if(!monthActive)
            {
                // firstWeekdayOffset is 1-based, so index offset-1 holds day 1: a month starting
                // on a Wednesday has offset 3, and day 1 lands in index 2 of the first row.
                if(i+1 == firstWeekdayOffset)
                    monthActive = true;
            }
            else
            {
                // update day text per index if month is active
                if(curDay > daysInMonth)
                {
                    // Once the last day is placed, the month stays inactive: curDay becomes -1 and
                    // the index has already passed the offset, so every trailing cell stays blank.
                    monthActive = false;
                    curDay = -1;
                }
            }

            TextView cellView = (TextView)dayViews.get(i);

            String dayText = null;
            String dateString = null;
            boolean isSelected = false;

            if(monthActive && curDay > 0)
            {
                // show date if index a day of month
                dayText = String.valueOf(curDay);
                dateString = formatDate(y, m, curDay);
                // The selection is found by comparing formatted strings, so the highlight appears
                // only when the selected date's year and month match the month being drawn.
                isSelected = dateString.equals(selectedDateString);
                curDay++;
            }
            else
            {
                dayText = "";
            }

            cellView.setText(dayText);
            cellView.setTag(dateString);
            // The container needs the tag too, because the click listener is attached to the
            // container and onDayClick reads the tag of the clicked view.
            dayCells.get(i).setTag(dateString);

            // The parent is the RelativeLayout created for this cell in init.
            View parent = (RelativeLayout)cellView.getParent();
            Drawable parentBgDrawable;
            if(isSelected)
            {
                // The selected cell gets a circular badge behind its number; every other cell is
                // reset to a transparent ColorDrawable, so a redraw clears any previous highlight.
                parentBgDrawable = new NotificationsRepresentationController.CircleBadgeDrawable("#FF00FF");
            }
            else
            {
                parentBgDrawable = new ColorDrawable(0);
            }

            WebCompat.setBackgroundCompat((RelativeLayout)parent, parentBgDrawable);
        }

        return true;
    }

    /**
     * Day 1 is set together with month and year so that getActualMaximum reports the length of
     * that month, e.g. 28 or 29 for February depending on the year. Returns -1 if the Calendar
     * call throws.
     */
    public int getDaysInMonth(int month, int year)
    {
        int size = -1;

        try
        {
            Calendar c = Calendar.getInstance();
            c.set(year, month, 1);
            size = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        catch (Exception e) {}

        return size;
    }

    /**
     * Returns midnight of the selected date in the default time zone, in epoch milliseconds. The
     * value is meaningful only after a selection exists, since the fields start at -1.
     */
    public long getSelectedMillis()
    {
        Calendar c = Calendar.getInstance();
        c.set(selectedYear, selectedMonth, selectedDay);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Gives the Russian name for a 0-based month number, matching Calendar.MONTH; any other number
     * yields an empty string.
     */
    public String getMonthName(int m)
    {
        String monthName = "";

        switch (m){
            case 0:
                monthName = "Январь";
                break;
            case 1:
                monthName = "Февраль";
                break;
            case 2:
                monthName = "Март";
                break;
            case 3:
                monthName = "Апрель";
                break;
            case 4:
                monthName = "Май";
                break;
            case 5:
                monthName = "Июнь";
                break;
            case 6:
                monthName = "Июль";
                break;
            case 7:
                monthName = "Август";
                break;
            case 8:
                monthName = "Сентябрь";
                break;
            case 9:
                monthName = "Октябрь";
                break;
            case 10:
                monthName = "Ноябрь";
                break;
            case 11:
                monthName = "Декабрь";
                break;
        }

        return monthName;
    }

    // size of a square cell that fits any week day name or day number
    public int measureCellSize(TextPaint tp)
    {
        Rect rc = new Rect();
        int maxH = -1;
        int maxW = -1;

        // find day of week name size
        for(int i=0; i<weekDays.length; i++)
        {
            String sample = weekDays[i];

            tp.getTextBounds(sample, 0, sample.length(), rc);

            // Width and height are tracked separately, and the larger of the two is used below,
            // which makes the cell square.
            if(rc.height() > maxH)  maxH = rc.height();
            if(rc.width() > maxW)   maxW = rc.width();
        }

        // find day size
        for(int n=1; n<31; n++)
        {
            String sample = String.valueOf(n);

            tp.getTextBounds(sample, 0, sample.length(), rc);

            if(rc.height() > maxH)  maxH = rc.height();
            if(rc.width() > maxW)   maxW = rc.width();
        }

        float padding = 12.5f;
        // Adds 12.5 dp, converted to pixels for the display density, as room around the largest
        // text.
        return Math.max(maxH, maxW) + TextStyleUtils.dpToPx(padding, ApplicationCustom.getAppContext());
    }

    /**
     * Builds the tag stored on day cells; month 0 and day 5, for example, appear as m=0;d=5 after
     * the year part. parseDate reads this exact layout back, so the two methods must change
     * together.
     */
    public String formatDate(int y, int m, int d)
    {
        return String.format("y=%d;m=%d;d=%d", y, m, d);
    }

    /**
     * Returns the weekday of the 1st of month m in year y, with Monday as 1 through Sunday as 7,
     * or -1 if the Calendar call throws; showMonth uses it to place day 1.
     */
    public int getFirstWeekdayOffset(int m, int y)
    {
        int offset = -1;

        try
        {
            Calendar c = Calendar.getInstance();
            c.set(y, m, 1);
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            offset = toMondayFirst(dayOfWeek);
        }
        catch (Exception e) {}

        return offset;
    }

    /**
     * Builds the view tree once per instance; later calls only replace the listener, which is
     * assigned before the early return. A null container leaves the instance uninitialized, so a
     * later call can retry. init draws no month: call setDate or showMonth afterwards, otherwise
     * the grid stays blank and the arrows do nothing.
     */
    public void init(BaseActivity parent, LinearLayout targetContainer, OnDateSelectedListener listener)
    {
        this.listener = listener;

        if(initialized)
            return;

        if(targetContainer == null)
            return;

        initialized = true;
        container = targetContainer;

        TextPaint tp = new TextPaint();
        tp.setTypeface(TextStyleUtils.getTypeface(ApplicationCustom.getAppContext()));
        tp.setTextSize(TextStyleUtils.toPx(TextStyleUtils.textSizeDefault, ApplicationCustom.getAppContext()));
        cellSize = measureCellSize(tp);

        // Any existing children of the container are discarded before the calendar is added.
        container.removeAllViews();
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        // create controls
        // header
        LinearLayout headerRow = new LinearLayout(parent);
        // -1 and -2 are LayoutParams.MATCH_PARENT and WRAP_CONTENT.
        headerRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER);

        titleView = new TextView(parent);
        TextStyleUtils.applyTypefaceAndSize(titleView, parent);

        int padding = TextStyleUtils.dpToPx((float)5, parent);

        prevButton = new ImageView(parent);
        prevButton.setImageDrawable(DrawableUtils.getDrawable(android.R.drawable.ic_media_previous));
        prevButton.setPadding(padding, padding, padding, padding);
        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                navigateMonth(false);
            }
        });

        nextButton = new ImageView(parent);
        nextButton.setImageDrawable(DrawableUtils.getDrawable(android.R.drawable.ic_media_next));
        nextButton.setPadding(padding, padding, padding, padding);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                navigateMonth(true);
            }
        });

        LinearLayout.LayoutParams lp;
        LinearLayout buttonSideSpacer = null;
        LinearLayout titleSideSpacer = null;

        lp = new LinearLayout.LayoutParams(-2, -2);
        // Both spacers share these weight-1 params, splitting the leftover header width evenly so
        // the title sits centred between the arrows.
        lp.weight = 1;

        buttonSideSpacer = new LinearLayout(parent);
        buttonSideSpacer.setLayoutParams(lp);

        titleSideSpacer = new LinearLayout(parent);
        titleSideSpacer.setLayoutParams(lp);

        headerRow.addView(prevButton);
        headerRow.addView(buttonSideSpacer);
        headerRow.addView(titleView);
        headerRow.addView(titleSideSpacer);
        headerRow.addView(nextButton);

        // cols
        LinearLayout colsContainer = new LinearLayout(parent);
        colsContainer.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        colsContainer.setOrientation(LinearLayout.VERTICAL);
        colsContainer.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout rowContainer = new LinearLayout(parent);
        rowContainer .setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        rowContainer .setOrientation(LinearLayout.HORIZONTAL);

        // week days names
        for(int i=0; i<weekDays.length; i++)
        {
            LinearLayout cellContainer = new LinearLayout(parent);
            cellContainer.setLayoutParams(new LinearLayout.LayoutParams(cellSize, cellSize));
            cellContainer.setGravity(Gravity.CENTER);

            TextView dayText = new TextView(parent);
            TextStyleUtils.applyTypefaceAndSize(dayText, parent);
            dayText.setText(weekDays[i]);
            cellContainer.addView(dayText);

            rowContainer.addView(cellContainer);
        }

        colsContainer.addView(rowContainer);

        dayViews.clear();
        dayCells.clear();

        // Six rows of seven give 42 cells, enough for the worst case: day 1 on a Sunday (offset 7,
        // index 6) in a 31-day month ends at index 36.
        for(int r=0; r<6; r++)
        {
            rowContainer = new LinearLayout(parent);
            rowContainer.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            rowContainer.setOrientation(LinearLayout.HORIZONTAL);

            // col items
            for(int c=0; c<7; c++)
            {
                RelativeLayout cellContainer = new RelativeLayout(parent);
                cellContainer.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
                cellContainer.setGravity(Gravity.CENTER);

                cellContainer.setBackgroundResource(R.color.colorTransparent);

                TextView dayText = new TextView(parent);
                RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(cellSize, cellSize);
                TextStyleUtils.applyTypefaceAndSize(dayText, parent);
                dayText.setText("");
                dayText.setGravity(Gravity.CENTER);
                dayText.setIncludeFontPadding(false);
                dayText.setTag(null);

                dayText.setLayoutParams(textLp);
                cellContainer.addView(dayText);

                // Both lists get this cell at the same index, which showMonth relies on when it
                // tags the text and its container together.
                dayViews.add(dayText);
                dayCells.add(cellContainer);

                rowContainer.addView(cellContainer);

                cellContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onDayClick(view);
                    }
                });
            }

            colsContainer.addView(rowContainer);
        }

        container.addView(headerRow);
        container.addView(colsContainer);
    }

    /**
     * Clicks on blank cells carry a null tag and are ignored; otherwise the tag written by
     * showMonth is parsed and selected.
     */
    public void onDayClick(View view)
    {
        if(view == null)
            return;

        String dateString = (String)view.getTag();

        if(dateString == null)
            return;

        parseDate(dateString);
    }

    /**
     * Converts epoch milliseconds to year, month and day in the default time zone and selects that
     * date. Before init, showMonth fails and the selection is rolled back, so call init first.
     * Exceptions are swallowed, leaving the selection unchanged.
     */
    public void setDate(long dateMillis)
    {
        try
        {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(dateMillis);
            selectDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
        catch (Exception e) {}
    }

    // parses a string made by formatDate and selects that date
    public  boolean parseDate(String dateString)
    {
        boolean selected = false;

        if(dateString == null || dateString.length() == 0)
            return false;

        StringUtils.Tokenizer t = new StringUtils.Tokenizer(dateString);
        String yearToken = t.nextUntil(";").replace("y=", "");
        String monthToken = t.nextUntil(";").replace("m=", "");
        String dayToken = t.nextUntil(";").replace("d=", "");

        // Each piece has its label stripped and is parsed with -1 as the fallback; any negative or
        // unparseable part makes the call return false without selecting.
        int y = StringUtils.parseIntOrDefault(yearToken, -1);
        int m = StringUtils.parseIntOrDefault(monthToken, -1);
        int d = StringUtils.parseIntOrDefault(dayToken, -1);

        if(y > -1 && m > -1 && d > -1)
        {
            selectDate(y, m, d);
            // true reports only that three non-negative numbers were read; selectDate may still
            // roll the selection back if the month cannot be drawn.
            selected = true;
        }

        return selected;
    }

    /**
     * Moves the displayed month one step without touching the selection, wrapping across years:
     * forward from month 11 goes to month 0 of the next year, and back from month 0 goes to month
     * 11 of the previous year. The step is dropped silently when checkDateRange rejects the new
     * year, so the view never leaves minYear..maxYear.
     */
    public void navigateMonth(boolean isNext)
    {
        if(displayMonth < 0 || displayYear < 0)
            return;

        int newMonth = -1;
        int newYear = -1;

        if(isNext)
        {
            if(displayMonth < 11)
            {
                newMonth = displayMonth + 1;
                newYear = displayYear;
            }
            else
            {
                newMonth = 0;
                newYear = displayYear + 1;
            }
        }
        else
        {
            if(displayMonth > 0)
            {
                newMonth = displayMonth-1;
                newYear = displayYear;
            }
            else
            {
                newMonth = 11;
                newYear = displayYear - 1;
            }
        }

        int check = checkDateRange(newMonth, newYear);

        if(check == 0)
            showMonth(newMonth, newYear);
    }

    /**
     * Receives the year, 0-based month and day; selectDate calls it only for changes made after
     * the first selection.
     */
    public static interface OnDateSelectedListener
    {
        void onDateSelected(int y, int m, int d);
    }
}

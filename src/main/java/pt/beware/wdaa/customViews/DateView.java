/*
 * A custom Android view that shows a start date, an end date or both as centred columns, each with
 * a day number, an abbreviated English month (with "/year" appended unless both dates fall in the
 * current year) and an HH:mm time. setDates works out which parts to show, builds one StaticLayout
 * per text part and calls requestLayout. onMeasure then sizes the view from those layouts and
 * stores maxColumnWidth, which onDraw uses to centre the left and right columns and the divider
 * between them. Because of this, setDates and a measure pass must both run before a draw places
 * anything correctly.
 */
package pt.beware.wdaa.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateView extends View {

    public static final String TAG = "DateView";
    private static final boolean DEBUG = false;

    /**
     * The day paints get 30dp text and the month and hour paints get 14dp; all six are white and
     * anti-aliased (set in init).
     */
    private TextPaint mStartDayPaint;
    private TextPaint mEndDayPaint;
    private TextPaint mStartMonthPaint;
    private TextPaint mEndMonthPaint;
    private TextPaint mStartHourPaint;
    private TextPaint mEndHourPaint;

    /**
     * Any of these layouts may be null when that part is not shown; getLayoutWidth and
     * getLayoutHeight count a null layout as zero size, and drawLayout skips it.
     */
    private StaticLayout mStartDayLayout;
    private StaticLayout mEndDayLayout;
    private StaticLayout mStartMonthLayout;
    private StaticLayout mEndMonthLayout;
    private StaticLayout mStartHourLayout;
    private StaticLayout mEndHourLayout;

    /**
     * Locale.US keeps month names in English whatever the device locale is.
     */
    private static SimpleDateFormat fullMonthFormat = new SimpleDateFormat("MMMM", Locale.US);
    private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.US);
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Read once when the class is loaded, and used only for its year in shouldSetYear.
     */
    private static Calendar nowCal;
    private int verticalSpacing;
    private int dividerSpacing;
    private int dividerHeight;
    private int dividerWidth;

    /**
     * Written by onMeasure and read by the draw methods to find each column's centre, so a draw
     * needs a prior measure pass.
     */
    private int maxColumnWidth;
    private int maxColumnHeight;
    private boolean hasStartDate;
    private boolean hasEndDate;
    private boolean isSameMonth;
    private boolean isSameYear;
    private boolean shouldDrawDivider;
    /**
     * Applied in onMeasure only when both dates are shown.
     */
    private int minWidth;

    static {
        nowCal = Calendar.getInstance();
        nowCal.setTimeZone(TimeZone.getDefault());
    }

    public DateView(Context context) {
        super(context);
        init();
    }

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi (value = Build.VERSION_CODES.LOLLIPOP)
    public DateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // The sizes are converted to pixels once at construction.
        final int dp30 = ImageUtils.dp2px(30);
        final int dp14 = ImageUtils.dp2px(14);

        // Set up a default TextPaint object
        mStartDayPaint = new TextPaint();
        mStartDayPaint.setTypeface(Typeface.DEFAULT);

        mEndDayPaint = new TextPaint();
        mEndDayPaint.setTypeface(Typeface.DEFAULT);

        mStartMonthPaint = new TextPaint();
        mEndMonthPaint = new TextPaint();
        mStartHourPaint = new TextPaint();
        mEndHourPaint = new TextPaint();

        initPaints(dp14, mStartMonthPaint, mEndMonthPaint, mStartHourPaint, mEndHourPaint);
        initPaints(dp30, mEndDayPaint, mStartDayPaint);

        dividerWidth = ImageUtils.dp2px(10);
        dividerHeight = ImageUtils.dp2px(4);
        dividerSpacing = ImageUtils.dp2px(8);
        // A value of zero means the rows sit directly under each other unless setVerticalSpacing
        // changes it.
        verticalSpacing = ImageUtils.dp2px(0);
        minWidth = ImageUtils.dp2px(120);
    }

    /**
     * Gives each paint the same colour, size and anti-aliasing, so paint groups share their
     * styling.
     */
    private void initPaints(int textSize, Paint... paints) {
        for (Paint paint : paints) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);

        int parentSizeW = MeasureSpec.getSize(widthMeasureSpec);
        int parentSizeH = MeasureSpec.getSize(heightMeasureSpec);

        int measureW = 0, measureH = 0;

        //No definido exactamente. Se hay que mirar el texto para definir el tamanho exacto
        if (modeW != MeasureSpec.EXACTLY) {
            int measureWStartDate = 0, measureWEndDate = 0;

            if (hasStartDate) {
                measureWStartDate = getMax(
                        getLayoutWidth(mStartDayLayout),
                        getLayoutWidth(mStartHourLayout),
                        getLayoutWidth(mStartMonthLayout)
                );
            }

            if (hasEndDate) {
                measureWEndDate = getMax(
                        getLayoutWidth(mEndDayLayout),
                        getLayoutWidth(mEndMonthLayout),
                        getLayoutWidth(mEndHourLayout)
                );
            }

            // Both columns get the width of the wider one, so their centres sit symmetrically
            // about the middle of the view.
            maxColumnWidth = getMax(measureWStartDate, measureWEndDate);

            if (hasStartDate && hasEndDate) {
                measureW = getMax(measureWStartDate, measureWEndDate) * 2;
            } else {
                measureW = getMax(measureWStartDate, measureWEndDate);
            }

            measureW += getPaddingLeft() + getPaddingRight();

            if (shouldDrawDivider) {
                measureW += dividerWidth + (dividerSpacing * 2);
            }
        } else {
            // With an exact width, each of two columns gets half the inner width, less half the
            // divider and one spacing. Example: 200 px, no padding, a 10 px divider and 8 px
            // spacing give 100 - 5 - 8 = 87.
            measureW = parentSizeW;

            if (hasEndDate && hasStartDate) {
                maxColumnWidth = (measureW - getPaddingRight() - getPaddingLeft()) / 2;
                if (shouldDrawDivider) {
                    maxColumnWidth -= dividerWidth / 2;
                    maxColumnWidth -= dividerSpacing;
                }
            } else {
                maxColumnWidth = measureW - getPaddingRight() - getPaddingLeft();
            }
        }

        // The height is the taller of the two columns, each stacked as day, month and hour; rows
        // that are not shown add nothing.
        if (modeH != MeasureSpec.EXACTLY) {
            int measureHStartDate =
                    getLayoutHeight(mStartDayLayout) +
                            getLayoutHeight(mStartHourLayout) +
                            getLayoutHeight(mStartMonthLayout);

            int measureHEndDate =
                    getLayoutHeight(mEndDayLayout) +
                            getLayoutHeight(mEndMonthLayout) +
                            getLayoutHeight(mEndHourLayout);

            measureH += getMax(measureHStartDate, measureHEndDate);
            maxColumnHeight = measureH;

            measureH += getPaddingBottom() + getPaddingTop();
        } else measureH = parentSizeH;

        // The minimum width is checked before resolveSize, so a tighter parent limit still wins
        // over it.
        if (hasStartDate && hasEndDate && minWidth != 0) {
            if (measureW < minWidth) measureW = minWidth;
        }

        // resolveSize keeps the content size under UNSPECIFIED, caps it under AT_MOST and uses the
        // spec size under EXACTLY.
        measureW = resolveSize(measureW, widthMeasureSpec);
        measureH = resolveSize(measureH, heightMeasureSpec);

        setMeasuredDimension(measureW, measureH);
    }

    private int getLayoutHeight(StaticLayout layout) {
        return layout != null ? layout.getHeight() : 0;
    }

    private int getLayoutWidth(StaticLayout layout) {
        return layout != null ? layout.getWidth() : 0;
    }

    /**
     * Returns 0 when no values are given or all of them are negative.
     */
    private int getMax(int... sizes) {
        int max = 0;
        for (int size : sizes) {
            max = size > max ? size : max;
        }
        return max;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (hasStartDate) {
            drawStartDate(canvas);
        }

        if (hasEndDate) {
            drawEndDate(canvas);
        }

        // The divider is drawn after both columns, so it paints over them where they overlap.
        if (shouldDrawDivider) {
            drawDivider(canvas);
        }
    }

    private void drawDivider(Canvas canvas) {
        Rect divider = new Rect(0, 0, dividerWidth, dividerHeight);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        // The clip bounds give the drawable width and height, and the divider is centred
        // horizontally within them.
        Rect clipBounds = canvas.getClipBounds();
        int canvasWidth = clipBounds.width();
        int canvasHeight = clipBounds.height();

        int posX;
        int posY;

        if (isSameMonth && isSameYear) {
            posX = (canvasWidth / 2) - (divider.width() / 2);
            // When the month is shared, the divider sits beside the day row, not at the middle of
            // the view. Example: a 40 px day row and a 4 px divider give a top edge 20 + 2 =
            // 22 px below the top padding.
            posY = getPaddingTop() + (mStartDayLayout.getHeight() / 2) + (dividerHeight / 2);
        } else {
            posX = (canvasWidth / 2) - (divider.width() / 2);
            posY = (canvasHeight / 2) - (divider.height() / 2);
        }

        canvas.save();
        canvas.translate(posX, posY);
        canvas.drawRect(divider, paint);
        canvas.restore();
    }

    /**
     * A shared month is drawn once, centred across the whole view, at the height given by the
     * start column's month row.
     */
    private void drawMonthInMiddle(float height, Canvas canvas) {
        canvas.save();

        Rect clipBounds = canvas.getClipBounds();
        int canvasWidth = clipBounds.width();

        canvas.translate((canvasWidth / 2) - (mStartMonthLayout.getWidth() / 2), height);
        mStartMonthLayout.draw(canvas);
        canvas.restore();
    }

    private void drawEndDate(Canvas canvas) {
        float endhourLayoutWidth = getLayoutWidth(mEndHourLayout);

        float enddayLayoutWidth = getLayoutWidth(mEndDayLayout);
        float enddayLayoutHeight = getLayoutHeight(mEndDayLayout);

        float endmonthLayoutWidth = getLayoutWidth(mEndMonthLayout);
        float endmonthLayoutHeight = getLayoutHeight(mEndMonthLayout);

        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();

        Rect clipBounds = canvas.getClipBounds();
        int canvasWidth = clipBounds.width();

        // The end column's centre mirrors the start column's from the right edge. Example: with a
        // width of 200, maxColumnWidth 87 and no padding, 200 - 43 - 0 = 157, because 87 / 2 is
        // integer division.
        float middleX = canvasWidth - (maxColumnWidth / 2) - paddingRight;

        float y = 0;

        y += paddingTop;

        // The day row is always drawn at the top padding, which is the same value y holds at this
        // point.
        drawLayout(mEndDayLayout, middleX - (enddayLayoutWidth / 2), paddingTop, canvas);


        y += verticalSpacing;

        y += enddayLayoutHeight;

        // When the month and year are shared, the end month is left out, because drawStartDate
        // already drew it centred.
        if (!isSameMonth || !isSameYear)
            drawLayout(mEndMonthLayout, middleX - (endmonthLayoutWidth / 2), y, canvas);


        // The end month's height is still added, so the hour row lines up with the start column's
        // even when no month is drawn here.
        y += verticalSpacing;

        y += endmonthLayoutHeight;

        drawLayout(mEndHourLayout, middleX - (endhourLayoutWidth / 2), y, canvas);
    }

    private void drawStartDate(Canvas canvas) {
        float starthourLayoutWidth = getLayoutWidth(mStartHourLayout);

        float startdayLayoutWidth = getLayoutWidth(mStartDayLayout);
        float startdayLayoutHeight = getLayoutHeight(mStartDayLayout);

        float startmonthLayoutWidth = getLayoutWidth(mStartMonthLayout);
        float startmonthLayoutHeight = getLayoutHeight(mStartMonthLayout);

        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();

        // maxColumnWidth / 2 is an integer division done before the value becomes a float.
        float middleX = (maxColumnWidth / 2) + paddingLeft;

        float y = 0;

        y += paddingTop;

        // The start column stacks its rows the same way drawEndDate does: day, then month, then
        // hour, each centred on middleX.
        drawLayout(mStartDayLayout, middleX - (startdayLayoutWidth / 2), paddingTop, canvas);

        y += verticalSpacing;

        y += startdayLayoutHeight;

        if (isSameMonth && isSameYear)
            drawMonthInMiddle(y, canvas);
        else
            drawLayout(mStartMonthLayout, middleX - (startmonthLayoutWidth / 2), y, canvas);


        y += verticalSpacing;

        y += startmonthLayoutHeight;

        drawLayout(mStartHourLayout, middleX - (starthourLayoutWidth / 2), y, canvas);
    }


    /**
     * Translating first lets the layout draw at its own origin, and save/restore keeps the shifted
     * matrix from leaking into later drawing.
     */
    private void drawLayout(StaticLayout layout, float x, float y, Canvas canvas) {
        if (layout != null) {
            canvas.save();
            canvas.translate(x, y);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        getLayoutParams();

        ImageUtils.dp2px(150);
        ImageUtils.dp2px(100);
    }

    @Override
    public boolean hasFocusable() {
        // Always reporting no focusable content keeps this view and anything it holds out of focus
        // searches.
        return false;
    }

    /**
     * These setters only store a value, which takes effect on the next measure or draw.
     */
    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    public void setDividerSpacing(int dividerSpacing) {
        this.dividerSpacing = dividerSpacing;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    public void setDividerWidth(int dividerWidth) {
        this.dividerWidth = dividerWidth;
    }

    /**
     * The StaticLayout widths are measured when setDates builds them, so a text size set after
     * setDates does not change the measured width.
     */
    public void setDayTextSize(int size) {
        mStartDayPaint.setTextSize(size);
        mEndDayPaint.setTextSize(size);
    }

    public void setMonthTextSize(int size) {
        mStartMonthPaint.setTextSize(size);
        mEndMonthPaint.setTextSize(size);
    }

    public void setHourTextSize(int size) {
        mStartHourPaint.setTextSize(size);
        mEndHourPaint.setTextSize(size);
    }

    /**
     * setDates only ever assigns the hour layouts and never clears them, so calling reset before
     * it removes an hour left over from earlier dates.
     */
    public void reset() {
        mStartDayLayout = mEndDayLayout = null;
        mStartHourLayout = mEndHourLayout = null;
        mStartMonthLayout = mEndMonthLayout = null;
        hasEndDate = hasStartDate = isSameMonth = isSameYear = shouldDrawDivider = false;
    }

    public void setDates(@Nullable Calendar startDateCal, @Nullable Calendar endDateCal) {

        hasStartDate = startDateCal != null;
        hasEndDate = endDateCal != null;
        // The helpers read hasStartDate and hasEndDate, so those two fields must be assigned
        // first, as they are above.
        boolean setYear = shouldSetYear(startDateCal, endDateCal);
        boolean isSameDay = isSameDay(startDateCal, endDateCal);
        isSameMonth = isSameMonth(startDateCal, endDateCal);
        isSameYear = isSameYear(startDateCal, endDateCal);

        shouldDrawDivider = !(startDateCal == null || endDateCal == null);

        // A start and end on the same day, month and year collapse into a single start column with
        // no divider. isSameDay compares only the day of the month, so this line is what needs all
        // three checks.
        if (startDateCal != null && isSameMonth && isSameYear && isSameDay) {
            setupStartDate(startDateCal, setYear);
            hasEndDate = false;
            shouldDrawDivider = false;
            requestLayout();
        } else {
            // Layouts are built only for the dates that are present, and layout is requested only
            // when at least one date exists.
            if (hasStartDate) setupStartDate(startDateCal, setYear);
            if (hasEndDate) setupEndDate(endDateCal, setYear);

            if (hasEndDate || hasStartDate) requestLayout();
        }
    }

    private void setupStartDate(Calendar startDateCal, boolean setYear) {
        String startDay = getValueFromCal(startDateCal, Calendar.DAY_OF_MONTH);
        String startMonth = getMonth(startDateCal);

        if (setYear) {
            // Example: a date in March of an earlier year gives a month text of "Mar/" followed by
            // that year.
            startMonth += "/" + getValueFromCal(startDateCal, Calendar.YEAR);
        }
        String startTime = timeFormat.format(startDateCal.getTime());

        mStartDayLayout = getStaticLayout(startDay, mStartDayPaint);
        mStartMonthLayout = getStaticLayout(startMonth, mStartMonthPaint);

        // A midnight time is treated as "no time", so no hour row is built.
        if (!startTime.equals("00:00")) {
            mStartHourLayout = getStaticLayout(startTime, mStartHourPaint);
        }
    }

    @NonNull
    private static StaticLayout getStaticLayout(String text, TextPaint paint) {
        int textWidth = (int) Math.ceil(paint.measureText(text));
        return new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
    }

    private void setupEndDate(Calendar endDateCal, boolean setYear) {
        String endDay = getValueFromCal(endDateCal, Calendar.DAY_OF_MONTH);
        String endMonth = getMonth(endDateCal);

        if (setYear) {
            endMonth += "/" + getValueFromCal(endDateCal, Calendar.YEAR);
        }
        String endTime = timeFormat.format(endDateCal.getTime());

        mEndDayLayout = getStaticLayout(endDay, mEndDayPaint);
        mEndMonthLayout = getStaticLayout(endMonth, mEndMonthPaint);

        if (!endTime.equals("00:00"))
            mEndHourLayout = getStaticLayout(endTime, mEndHourPaint);
    }

    private boolean shouldSetYear(Calendar startDateCal, Calendar endDateCal) {
        // A missing date counts as year 0, so a single date always differs from the other year and
        // its year is shown.
        int endYear = hasEndDate ? endDateCal.get(Calendar.YEAR) : 0;
        int startYear = hasStartDate ? startDateCal.get(Calendar.YEAR) : 0;
        int currentYear = nowCal.get(Calendar.YEAR);
        // The year is hidden only when both years are equal and match the current year.
        return !(endYear == startYear && endYear == currentYear);
    }

    /**
     * Returns false when either date is missing.
     */
    private boolean isSameYear(Calendar startDateCal, Calendar endDateCal) {
        if (startDateCal == null || endDateCal == null) return false;
        int endYear = hasEndDate ? endDateCal.get(Calendar.YEAR) : 0;
        int startYear = hasStartDate ? startDateCal.get(Calendar.YEAR) : 0;
        return endYear == startYear;
    }

    /**
     * Compares only the month field; setDates pairs this result with isSameYear.
     */
    private boolean isSameMonth(Calendar startDateCal, Calendar endDateCal) {
        boolean equals = false;

        if (hasEndDate && hasStartDate) {
            Integer startMonth = getIntValueFromCal(startDateCal, Calendar.MONTH);
            Integer endMonth = getIntValueFromCal(endDateCal, Calendar.MONTH);
            equals = CodeUtils.equals(startMonth, endMonth);
        }

        return equals;
    }

    /**
     * Compares only the day of the month and is false when either date is missing.
     */
    private boolean isSameDay(Calendar startDateCal, Calendar endDateCal) {
        boolean equals = false;

        if (hasEndDate && hasStartDate) {
            Integer startDay = getIntValueFromCal(startDateCal, Calendar.DAY_OF_MONTH);
            Integer endDay = getIntValueFromCal(endDateCal, Calendar.DAY_OF_MONTH);
            equals = CodeUtils.equals(startDay, endDay);
        }

        return equals;
    }

    /**
     * A null calendar gives an empty string instead of a number.
     */
    private String getValueFromCal(@Nullable Calendar cal, int value) {
        return cal != null ? String.valueOf(cal.get(value)) : "";
    }

    @Nullable
    private Integer getIntValueFromCal(@Nullable Calendar cal, int value) {
        return cal != null ? cal.get(value) : null;
    }

    /**
     * Returns the abbreviated US-English month name, or an empty string for null.
     */
    public String getMonth(Calendar date) {
        return date == null ? "" : monthFormat.format(date.getTime());
    }
}

package com.elnonix.background;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A grid of colour cells: one column per hue, rows from pale to dark, and a last row of greys
 * from white to black. Touching a cell selects its colour; black is selected until then.
 */
public class ColorPicker extends View {

    private static final int COLUMNS = 12;
    private static final int ROWS = 6;
    // Saturation and value of the hue rows, pale to dark; the last row is grey.
    private static final float[][] SAT_VALUE = {{0.3f, 1f}, {0.6f, 1f}, {1f, 1f}, {1f, 0.7f}, {1f, 0.4f}};

    private Paint cellPaint = new Paint();
    private Paint markPaint = new Paint();
    private int selectedColumn = COLUMNS - 1;
    private int selectedRow = ROWS - 1;

    public ColorPicker(Context context) {
        super(context);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The colour of the last touched cell, black before any touch.
     */
    public int getColor() {
        return colorAt(selectedColumn, selectedRow);
    }

    private static int colorAt(int column, int row) {
        if (row == ROWS - 1) {
            int grey = 255 - column * 255 / (COLUMNS - 1);
            return Color.rgb(grey, grey, grey);
        }
        return Color.HSVToColor(new float[] {column * 360f / COLUMNS, SAT_VALUE[row][0], SAT_VALUE[row][1]});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square cells, as wide as the space allows (else 24dp each).
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) (COLUMNS * 24 * getResources().getDisplayMetrics().density);
        }
        setMeasuredDimension(width, resolveSize(width * ROWS / COLUMNS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                cellPaint.setColor(colorAt(column, row));
                canvas.drawRect(column * cellWidth, row * cellHeight, (column + 1) * cellWidth,
                        (row + 1) * cellHeight, cellPaint);
            }
        }
        // The selected cell gets a frame, white on dark colours and black on light ones.
        int selected = getColor();
        markPaint.setColor(Color.red(selected) + Color.green(selected) + Color.blue(selected) < 384
                ? Color.WHITE : Color.BLACK);
        float inset = markPaint.getStrokeWidth() / 2;
        canvas.drawRect(selectedColumn * cellWidth + inset, selectedRow * cellHeight + inset,
                (selectedColumn + 1) * cellWidth - inset, (selectedRow + 1) * cellHeight - inset, markPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        if (getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        selectedColumn = Math.max(0, Math.min(COLUMNS - 1, (int) (event.getX() * COLUMNS / getWidth())));
        selectedRow = Math.max(0, Math.min(ROWS - 1, (int) (event.getY() * ROWS / getHeight())));
        invalidate();
        return true;
    }
}

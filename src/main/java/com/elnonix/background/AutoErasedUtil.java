/*
 * Erases a connected region of similar colour from a bitmap. Each public method draws the source
 * into a new x-by-y ARGB_8888 copy and reads the seed pixel at the start point. It then runs a
 * queue-driven scanline flood fill that sets each matching pixel to 0 (fully transparent). The
 * first method compares whole packed ARGB ints against a range scaled from the seed, while the
 * advanced one compares each RGB channel through inRange. Both return the edited copy, even when
 * the fill stops early on OutOfMemoryError, and neither writes to the source bitmap.
 */
package com.elnonix.background;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import java.util.LinkedList;
import java.util.Queue;

public class AutoErasedUtil {

    /**
     * An out-of-range start returns the unmodified copy. createBitmap sits outside the try, so an
     * OutOfMemoryError while allocating the copy still reaches the caller.
     */
    public static Bitmap getAutoErasedBitmap(Bitmap bmp, int startX, int startY , int x, int y) {
        int _startX = startX;
        int _startY = startY;
        int _oldColor = 0;
        int _bmpWidth = 0;
        int _bmpHeight = 0;

        Bitmap g_bmpCopy = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);

        Canvas copyCanvas = new Canvas(g_bmpCopy);
        // The source is drawn at the origin without scaling, so a larger source is cropped to x by
        // y. A smaller one leaves the rest of the copy transparent (0), which the fill never
        // enters.
        copyCanvas.drawBitmap(bmp, 0, 0, null);
        try {

            if (startX < g_bmpCopy.getWidth() && startX >= 0
                    && startY < g_bmpCopy.getHeight() && startY >= 0) {

                _startX = startX;
                _startY = startY;

                _oldColor = g_bmpCopy.getPixel(_startX, _startY);// 取得種子顏色
                _bmpWidth = g_bmpCopy.getWidth();
                _bmpHeight = g_bmpCopy.getHeight();

                // Scaling the packed int gives a band around the seed only for negative values,
                // that is, seeds with alpha 0x80 or more. For example, 0xFF000000 (-16777216)
                // gives lowr about -20.1 million and highr about -13.4 million. For a non-negative
                // seed, lowr exceeds highr, so nothing matches and the copy comes back unchanged.
                int lowr = (int) (_oldColor * 1.20f);
                int highr = (int) (_oldColor * 0.80f);

                Queue<Point> queue = new LinkedList<Point>();

                if((g_bmpCopy.getPixel(startX, startY) != 0)
                        && (g_bmpCopy.getPixel(startX, startY) >= lowr) && (g_bmpCopy.getPixel(startX, startY) <= highr)) {

                    queue.add(new Point(_startX, _startY));

                    // Scanline flood fill: clear every connected pixel whose colour lies in the seed's range
                    while (!queue.isEmpty()) {
                        Point n = queue.poll();
                        // A pixel can be queued more than once by neighbouring runs. This recheck
                        // skips it once an earlier run has set it to 0, and the != 0 test stops
                        // cleared pixels from matching again.
                        if ((g_bmpCopy.getPixel(n.x, n.y) != 0) &&
                                (g_bmpCopy.getPixel(n.x, n.y) >= lowr) && (g_bmpCopy.getPixel(n.x, n.y) <= highr)) {

                            // wx walks left to the first non-matching column or -1, and ex walks
                            // right to the first non-matching column or the width, so the run to
                            // clear is wx+1 to ex-1.
                            int wx = n.x;
                            int ex = n.x + 1;

                            while (wx >= 0
                                    && (g_bmpCopy.getPixel(wx, n.y) != 0) &&
                                    (g_bmpCopy.getPixel(wx, n.y) >= lowr) && (g_bmpCopy.getPixel(wx, n.y) <= highr)) {
                                --wx;
                            }

                            while (ex <= _bmpWidth - 1
                                    && (g_bmpCopy.getPixel(ex, n.y) != 0) &&
                                    (g_bmpCopy.getPixel(ex, n.y) >= lowr) && (g_bmpCopy.getPixel(ex, n.y) <= highr)) {
                                ++ex;
                            }

                            // Clearing the run and queuing each matching pixel directly above and
                            // below spreads the fill row by row. The bounds checks keep it inside
                            // 0 to height-1.
                            for (int ix = wx + 1; ix < ex; ++ix) {
                                g_bmpCopy.setPixel(ix, n.y, 0);
                                if (n.y - 1 >= 0
                                        && (g_bmpCopy.getPixel(ix, n.y - 1) != 0) &&
                                        (g_bmpCopy.getPixel(ix, n.y - 1) >= lowr) && (g_bmpCopy.getPixel(ix, n.y - 1) <= highr)) {

                                    queue.add(new Point(ix, n.y - 1));

                                }
                                if (n.y + 1 < _bmpHeight
                                        && (g_bmpCopy.getPixel(ix, n.y + 1) != 0) &&
                                        (g_bmpCopy.getPixel(ix, n.y + 1) >= lowr) && (g_bmpCopy.getPixel(ix, n.y + 1) <= highr)) {

                                    queue.add(new Point(ix, n.y + 1));
                                }
                            }

                        }

                    }
                    queue.clear();
                }
            }
        }
        catch (OutOfMemoryError e){

        }
        return g_bmpCopy;

    }

    /**
     * Same scanline fill, but each RGB channel must lie within 25% of the seed's channel, and
     * alpha is ignored. When a start coordinate lies outside the x-by-y copy, bmp itself is
     * returned without a copy.
     */
    public static Bitmap getAutoErasedBitmapAdvanced(Bitmap bmp, int startX, int startY , int x, int y) {
        int _startX = startX;
        int _startY = startY;
        int _oldColor = 0;
        int _bmpWidth = 0;
        int _bmpHeight = 0;

        Bitmap g_bmpCopy = bmp;

        // The seed is read outside the try, so starts outside the requested size are rejected
        // before the copy is allocated.
        if(startY < 0 || startX < 0 || startX >= x || startY >= y)
            return g_bmpCopy;

        g_bmpCopy = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);

        Canvas copyCanvas = new Canvas(g_bmpCopy);
        copyCanvas.drawBitmap(bmp, 0, 0, null);

        int oldColor = g_bmpCopy.getPixel(startX, startY);
        // Channels are held in shorts because the 1.25 bound can exceed 255. Red 200 gives 150 to
        // 250, red 255 gives 191 to 318, and red 0 gives 0 to 0, an exact match.
        short r = (short) ((oldColor >> 16) & 0xFF);
        short g = (short) ((oldColor >> 8) & 0xFF);
        short b = (short) ((oldColor >> 0) & 0xFF);

        // Accept channel values within 25% of the seed colour
        short lowr = (short) (r * 0.75);
        short highr = (short) (r * 1.25);
        short lowg = (short) (g * 0.75);
        short highg = (short) (g * 1.25);
        short lowb = (short) (b * 0.75);
        short highb = (short) (b * 1.25);

        try{
            if (startX < g_bmpCopy.getWidth() && startX >= 0
                    && startY < g_bmpCopy.getHeight() && startY >= 0) {

                _startX = startX;
                _startY = startY;

                _oldColor = g_bmpCopy.getPixel(_startX, _startY);// 取得種子顏色
                _bmpWidth = g_bmpCopy.getWidth();
                _bmpHeight = g_bmpCopy.getHeight();

                Queue<Point> queue = new LinkedList<Point>();

                if(inRange(((g_bmpCopy.getPixel(startX, startY))), lowr, highr, lowg, highg, lowb, highb)
                        && (g_bmpCopy.getPixel(startX, startY) != 0)) {

                    queue.add(new Point(_startX, _startY));

                    while (!queue.isEmpty()) {
                        Point n = queue.poll();
                        // inRange ignores alpha, so with a black seed a cleared pixel (0) would
                        // fall inside every range; the != 0 test keeps it out.
                        if (inRange(((g_bmpCopy.getPixel(n.x, n.y))), lowr, highr, lowg, highg, lowb, highb)
                                && (g_bmpCopy.getPixel(n.x, n.y) != 0)) {

                            int wx = n.x;
                            int ex = n.x + 1;

                            while (wx >= 0 && inRange((g_bmpCopy.getPixel(wx, n.y)), lowr, highr, lowg, highg, lowb, highb)
                                    && (g_bmpCopy.getPixel(wx, n.y) != 0) && g_bmpCopy.getPixel(wx, n.y) != 0) {
                                --wx;
                            }

                            while (ex <= _bmpWidth - 1 && inRange((g_bmpCopy.getPixel(ex, n.y)), lowr, highr, lowg, highg, lowb, highb)
                                    && (g_bmpCopy.getPixel(ex, n.y) != 0) && g_bmpCopy.getPixel(ex, n.y) != 0 ) {
                                ++ex;
                            }

                            for (int ix = wx + 1; ix < ex; ++ix) {
                                g_bmpCopy.setPixel(ix, n.y, 0);
                                if (n.y - 1 >= 0 && inRange((g_bmpCopy.getPixel(ix, n.y - 1)), lowr, highr, lowg, highg, lowb, highb)
                                        && (g_bmpCopy.getPixel(ix, n.y - 1) != 0) && g_bmpCopy.getPixel(ix, n.y - 1) != 0) {

                                    queue.add(new Point(ix, n.y - 1));

                                }
                                if (n.y + 1 < _bmpHeight && inRange((g_bmpCopy.getPixel(ix, n.y + 1)), lowr, highr, lowg, highg, lowb, highb)
                                        && (g_bmpCopy.getPixel(ix, n.y + 1) != 0) && g_bmpCopy.getPixel(ix, n.y + 1) != 0) {

                                    queue.add(new Point(ix, n.y + 1));
                                }
                            }

                        }

                    }
                    queue.clear();
                }
                queue.clear();

            }
        }
        catch (OutOfMemoryError e){

        }
        return g_bmpCopy;

    }

    /**
     * Tests the red, green and blue bytes against inclusive bounds; the alpha byte is never read.
     */
    private static boolean inRange(int pixel, short lowr, short highr, short lowg, short highg, short lowb, short highb)
    {
        short r = (short) ((pixel >> 16) & 0xFF);
        short g = (short) ((pixel >> 8) & 0xFF);
        short b = (short) ((pixel >> 0) & 0xFF);

        return lowr <= r && highr >= r && lowg <= g && highg >= g && lowb <= b && highb >= b;
    }

}

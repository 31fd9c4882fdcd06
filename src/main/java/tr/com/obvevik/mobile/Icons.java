/*
 * Draws small line icons as Android drawables, picking one of thirteen named shapes or a fallback
 * box from a string. Every shape is stroked in a fixed 24 by 24 unit grid, and the drawable scales
 * that grid to its bounds. The colour is fixed when the drawable is built. The single shared paint
 * is reset to the stroke style at the start of each draw, and the alpha and colour-filter calls
 * from the host view are forwarded to it.
 */
package tr.com.obvevik.mobile;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Holds only the nested drawable, which other classes construct directly with a kind and a colour.
 */
final class Icons {

    static final class Symbol extends Drawable {

        /**
         * Compared by exact string equality in the draw switch, so a misspelt kind silently draws
         * the fallback box, and a null kind makes the switch throw a NullPointerException.
         */
        final String kind;

        /**
         * Packed ARGB value that is written into the paint again on every draw.
         */
        final int color;

        /**
         * Reused across draws rather than allocated each frame; draw sets every stroke property it
         * needs before any shape is drawn.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Symbol(String kind, int color) {
            this.kind = kind;
            this.color = color;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The matching restore after the switch undoes the translate and scale, so the
            // caller's canvas transform is unchanged once draw returns.
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Maps the 24-unit grid onto the bounds: with bounds 10,20 to 58,68 the scale is 2,
            // grid point 12,12 lands at 34,44, and the 1.8 stroke becomes 3.6 pixels wide.
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Created fresh for each draw so no segments carry over from an earlier shape; only
            // the cases that need curves or joined lines use it.
            Path path = new Path();
            switch (kind) {
                case "search":
                    canvas.drawCircle(10.5f, 10.5f, 6.5f, paint);
                    canvas.drawLine(16f, 16f, 21f, 21f, paint);
                    break;
                case "pin":
                    path.moveTo(12f, 22f);
                    path.cubicTo(10f, 19f, 4f, 13f, 4f, 9f);
                    // The control points at y -1 lie above the grid, but the curve itself peaks at
                    // t 0.5 where y = 0.125*9 + 0.75*(-1) + 0.125*9 = 1.5, so the head stays
                    // inside.
                    path.cubicTo(4f, -1f, 20f, -1f, 20f, 9f);
                    path.cubicTo(20f, 13f, 14f, 19f, 12f, 22f);
                    canvas.drawPath(path, paint);
                    canvas.drawCircle(12f, 9f, 2.5f, paint);
                    break;
                case "list":
                    canvas.drawRoundRect(5f, 4f, 20f, 22f, 2f, 2f, paint);
                    canvas.drawRoundRect(9f, 2f, 16f, 6f, 1f, 1f, paint);
                    // Two horizontal rules at heights 11 and 17 stand for the list lines below the
                    // clip tab.
                    for (int y : new int[] { 11, 17 }) {
                        canvas.drawLine(9f, y, 16f, y, paint);
                    }
                    break;
                case "bell":
                    path.moveTo(5f, 17f);
                    path.lineTo(7f, 14f);
                    path.lineTo(7f, 9f);
                    path.cubicTo(7f, 2f, 17f, 2f, 17f, 9f);
                    path.lineTo(17f, 14f);
                    path.lineTo(19f, 17f);
                    path.close();
                    canvas.drawPath(path, paint);
                    // Android measures angles clockwise from three o'clock, so sweeping 0 to 180
                    // traces the lower half of the circle, giving the clapper under the bell.
                    canvas.drawArc(10f, 18f, 14f, 22f, 0f, 180f, false, paint);
                    break;
                case "plus":
                    canvas.drawLine(5f, 12f, 19f, 12f, paint);
                    canvas.drawLine(12f, 5f, 12f, 19f, paint);
                    break;
                case "check":
                    path.moveTo(5f, 12f);
                    path.lineTo(10f, 17f);
                    path.lineTo(20f, 6f);
                    canvas.drawPath(path, paint);
                    break;
                case "back":
                    canvas.drawLine(20f, 12f, 4f, 12f, paint);
                    canvas.drawLine(4f, 12f, 10f, 6f, paint);
                    canvas.drawLine(4f, 12f, 10f, 18f, paint);
                    break;
                case "home":
                    path.moveTo(3f, 10f);
                    path.lineTo(12f, 3f);
                    path.lineTo(21f, 10f);
                    path.lineTo(21f, 21f);
                    path.lineTo(15f, 21f);
                    path.lineTo(15f, 14f);
                    path.lineTo(9f, 14f);
                    path.lineTo(9f, 21f);
                    path.lineTo(3f, 21f);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                case "store":
                    canvas.drawRect(4f, 11f, 20f, 21f, paint);
                    canvas.drawLine(3f, 11f, 5f, 4f, paint);
                    canvas.drawLine(5f, 4f, 19f, 4f, paint);
                    canvas.drawLine(19f, 4f, 21f, 11f, paint);
                    canvas.drawLine(3f, 11f, 21f, 11f, paint);
                    canvas.drawRect(10f, 15f, 15f, 21f, paint);
                    break;
                case "grid":
                    // Four 7-unit squares with origins at 3 and 14 span 3 to 10 and 14 to 21 on
                    // each axis, leaving a 4-unit gap between them.
                    for (int x : new int[] { 3, 14 }) {
                        for (int y : new int[] { 3, 14 }) {
                            canvas.drawRoundRect(x, y, x + 7, y + 7, 1.5f, 1.5f, paint);
                        }
                    }
                    break;
                case "share":
                    canvas.drawCircle(18f, 4f, 2.5f, paint);
                    canvas.drawCircle(5f, 12f, 2.5f, paint);
                    canvas.drawCircle(18f, 20f, 2.5f, paint);
                    canvas.drawLine(7.5f, 10.5f, 15.5f, 5.5f, paint);
                    canvas.drawLine(7.5f, 13.5f, 15.5f, 18.5f, paint);
                    break;
                case "refresh":
                    // The arc starts at 35 degrees and sweeps 295, leaving a 30-degree gap in the
                    // upper right. The two lines then meet at 20,10 to form the arrowhead.
                    canvas.drawArc(4f, 4f, 20f, 20f, 35f, 295f, false, paint);
                    canvas.drawLine(20f, 4f, 20f, 10f, paint);
                    canvas.drawLine(14f, 10f, 20f, 10f, paint);
                    break;
                case "trash":
                    canvas.drawLine(4f, 6f, 20f, 6f, paint);
                    canvas.drawLine(9f, 3f, 15f, 3f, paint);
                    path.moveTo(6f, 6f);
                    path.lineTo(7f, 21f);
                    path.lineTo(17f, 21f);
                    path.lineTo(18f, 6f);
                    canvas.drawPath(path, paint);
                    canvas.drawLine(10f, 10f, 10f, 17f, paint);
                    canvas.drawLine(14f, 10f, 14f, 17f, paint);
                    break;
                // Any kind not matched above lands here and is drawn as a box with a lid outline
                // and a centre seam.
                default:
                    canvas.drawRoundRect(4f, 7f, 20f, 21f, 2f, 2f, paint);
                    path.moveTo(4f, 7f);
                    path.lineTo(12f, 2f);
                    path.lineTo(20f, 7f);
                    path.lineTo(12f, 12f);
                    path.close();
                    canvas.drawPath(path, paint);
                    canvas.drawLine(12f, 12f, 12f, 21f, paint);
                    break;
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The strokes leave most pixels of the bounds untouched, so the drawable reports
            // itself as translucent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}

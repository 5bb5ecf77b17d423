package unnamed;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Small helpers that read and change a view's layout parameters, margins and padding (used by
 * animations and inset handling), measure views and text, and fit time texts into their views.
 */
public final class ViewAnimUtils {

    private ViewAnimUtils() {
    }

    private static ViewGroup.MarginLayoutParams marginParams(View view) {
        if (view == null) {
            return null;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return (lp instanceof ViewGroup.MarginLayoutParams) ? (ViewGroup.MarginLayoutParams) lp : null;
    }

    // Layout size

    /** Sets the layout width of the view and asks for a new layout. */
    public static void setWidth(View view, int width) {
        if (view == null || view.getLayoutParams() == null) {
            return;
        }
        view.getLayoutParams().width = width;
        view.requestLayout();
    }

    /** Sets the layout height of the view and asks for a new layout. */
    public static void setHeight(View view, int height) {
        setLayoutHeight(view, height);
    }

    /** Sets the layout height of the view and asks for a new layout. */
    public static void setLayoutHeight(View view, int height) {
        if (view == null || view.getLayoutParams() == null) {
            return;
        }
        view.getLayoutParams().height = height;
        view.requestLayout();
    }

    /** The layout height of the view (0 without layout parameters). */
    public static int getLayoutHeight(View view) {
        return (view == null || view.getLayoutParams() == null) ? 0 : view.getLayoutParams().height;
    }

    /**
     * The size the view is laid out with: its layout width, or its measured width when the layout
     * width is not a fixed size (match_parent / wrap_content).
     */
    public static int getLayoutSize(ImageView view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp.width > 0) {
            return lp.width;
        }
        if (lp != null && lp.height > 0) {
            return lp.height;
        }
        return view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
    }

    /** The width of the view plus its start and end margins. */
    public static int getFullWidth(View view) {
        int width = view.getWidth();
        if (width == 0) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            width = (lp != null && lp.width > 0) ? lp.width : view.getMeasuredWidth();
        }
        return width + getStartMargin(view) + getEndMargin(view);
    }

    /** The horizontal position of the view in its parent (left edge plus translation). */
    public static int getHorizontalOffset(View view) {
        return view.getLeft() + Math.round(view.getTranslationX());
    }

    /** Measures the view without constraints and returns its measured height. */
    public static int measureHeight(View view) {
        if (view == null) {
            return 0;
        }
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredHeight();
    }

    /** The width in pixels of the text drawn with the paint, rounded up. */
    public static int measureText(String text, Paint paint) {
        if (text == null || paint == null) {
            return 0;
        }
        return (int) Math.ceil(paint.measureText(text));
    }

    // Margins

    public static int getStartMargin(View view) {
        ViewGroup.MarginLayoutParams lp = marginParams(view);
        return lp == null ? 0 : lp.getMarginStart();
    }

    public static int getEndMargin(View view) {
        ViewGroup.MarginLayoutParams lp = marginParams(view);
        return lp == null ? 0 : lp.getMarginEnd();
    }

    public static void setEndMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams lp = marginParams(view);
        if (lp == null) {
            return;
        }
        lp.setMarginEnd(margin);
        lp.rightMargin = margin;
        view.setLayoutParams(lp);
    }

    public static void setTopMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams lp = marginParams(view);
        if (lp == null || lp.topMargin == margin) {
            return;
        }
        lp.topMargin = margin;
        view.setLayoutParams(lp);
    }

    public static void setBottomMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams lp = marginParams(view);
        if (lp == null || lp.bottomMargin == margin) {
            return;
        }
        lp.bottomMargin = margin;
        view.setLayoutParams(lp);
    }

    // Padding and offsets

    /** Sets the top padding of the view, keeping the other paddings. */
    public static void setPaddingTop(View view, int top) {
        if (view == null) {
            return;
        }
        view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
    }

    /** Pushes the view's content down by the given offset (its top padding). */
    public static void setTopOffset(View view, int offset) {
        setPaddingTop(view, offset);
    }

    /** Moves the view vertically by the given offset from its laid-out position. */
    public static void setOffset(View view, int offset) {
        if (view == null) {
            return;
        }
        view.setTranslationY(offset);
    }

    // Search

    /** The first view of the given type in the group's tree (depth first), or null. */
    public static View findViewOfType(ViewGroup group, Class<?> type) {
        if (group == null) {
            return null;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findViewOfType((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Time texts

    /**
     * Squeezes the text horizontally when it is wider than the view (for example "1:02:03" where
     * "02:03" fits), and restores the normal width when it fits again.
     */
    public static void fitText(TextView view) {
        if (view == null) {
            return;
        }
        int avail = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        CharSequence text = view.getText();
        if (avail <= 0 || text == null || text.length() == 0) {
            view.setTextScaleX(1f);
            return;
        }
        Paint paint = new Paint(view.getPaint());
        paint.setTextScaleX(1f);
        float width = paint.measureText(text.toString());
        float scale = width > avail ? avail / width : 1f;
        if (view.getTextScaleX() != scale) {
            view.setTextScaleX(scale);
        }
    }

    /** The same fitting as {@link #fitText(TextView)}, for the player's time texts. */
    public static void adjustTimeText(TextView view) {
        fitText(view);
    }
}

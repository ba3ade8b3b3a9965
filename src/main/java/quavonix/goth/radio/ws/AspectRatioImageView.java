package quavonix.goth.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio. The available space can also be
 * capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{
    // Working variables.
    private final boolean scaleToWidth;
    private final boolean scaleToHeight;
    private final double heightRatio;
    private final double widthRatio;
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet att)
    {
        this(context, att, 0);
    }

    @SuppressWarnings("WeakerAccess")
    public AspectRatioImageView(Context context, AttributeSet att, int defStyle)
    {
        super(context, att, defStyle);
        TypedArray a = context.obtainStyledAttributes(att, R.styleable.AspectRatioImageView, defStyle, 0);

        scaleToWidth = ((a.getInt(R.styleable.AspectRatioImageView_scaleTo, 0) & 1) == 1);
        // The scale option is read as bit flags: 1 scales to width, 2 scales to height, and 3 sets
        // both.
        scaleToHeight = ((a.getInt(R.styleable.AspectRatioImageView_scaleTo, 0) & 2) == 2);
        // -1 means no ancestor, and onMeasure then skips the ancestor search.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute is read before recycle, because the TypedArray must not be used after
        // it.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Local vars.
        double maxWidth, maxHeight;
        View parent;
        int height, width;

        // Deal with padding. My strategy is to reduce widthMeasureSpec and heightMeasureSpec, and just add
        // the padding to the dimensions obtained from the drawable.
        width = getPaddingLeft() + getPaddingRight();
        height = getPaddingTop() + getPaddingBottom();
        // Limits are for content only, and padding is added back to the final size. Example: spec
        // size 300 with 10+10 padding gives maxWidth 280.
        maxWidth = MeasureSpec.getSize(widthMeasureSpec) - width;
        maxHeight = MeasureSpec.getSize(heightMeasureSpec) - height;

        // If applicable, see if there's anything for and/or above me that I need to take into account.
        if(parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // First, figure out which of my ancestors is the one to relate with.
            parent = (View)getParent();
            while(parent != null)
            {
                if(parent.getId() == parentId)
                {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if(lp != null)
                    {
                        int pHeight, pWidth;
                        // A positive layout size is used first, otherwise the measured size. That
                        // measured size can still be 0 if the ancestor has not been measured, and
                        // then pW <= 0 and no cap applies.
                        pWidth = (lp.width > 0 ? lp.width : parent.getMeasuredWidth());
                        pHeight = (lp.height > 0 ? lp.height : parent.getMeasuredHeight());
                        double pW, pH;

                        // Example: ancestor width 400, widthRatio 0.5 and padding 20 give pW =
                        // 400*0.5-20 = 180.
                        pW = (pWidth * widthRatio) - width;
                        pH = (pHeight * heightRatio) - height;
                        // The ancestor can only shrink the limits, never enlarge them.
                        if(pW > 0.0d && maxWidth > pW) maxWidth = pW;
                        if(pH > 0.0d && maxHeight > pH) maxHeight = pH;
                    }
                    // Only the nearest ancestor with the id counts. If none has it, the limits
                    // stay as they are.
                    break; // All done with the loop.
                }
                parent = (parent.getParent() instanceof View ? (View)parent.getParent() : null);
            }
        }


        // Based on the scale method, calculate my answer. Start by getting the dimensions of the
        // drawable and the aspect ratio, if the drawable exists.
        Drawable d = getDrawable();
        if(d != null)
        {
            // Set up the local working vars.
            double originalWidth, originalHeight, desiredScalar;

            // Basically all the options scale by both width and height, the difference is simply which one
            // is used to determine the overall scale factor.
            if(scaleToWidth && scaleToHeight)
            {
                // pick the smaller of the two possible scalars.
                originalWidth = d.getIntrinsicWidth();
                originalHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to default
                // measuring.
                if(originalWidth > 0.0 && originalHeight > 0.0)
                {
                    // The smaller scalar makes the drawable fit both limits. Example: limits
                    // 280x200 and drawable 100x50 give 2.8 and 4.0, so 2.8 is used, giving 280x140
                    // plus padding. Adding 0.5 rounds to the nearest pixel.
                    desiredScalar = Math.min(Math.abs(maxWidth / originalWidth), Math.abs(maxHeight / originalHeight));
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)((originalWidth * desiredScalar) + 0.5d) + width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)((originalHeight * desiredScalar) + 0.5d) + height, MeasureSpec.EXACTLY)
                    );
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(scaleToWidth)
            {
                // Use only the width scalar to modify the width of the drawable and set the height to match.
                originalWidth = d.getIntrinsicWidth();
                if(originalWidth > 0.0d)
                {
                    // The width spec passes through unchanged and the height is derived from
                    // maxWidth. Example: 280*50/100 = 140, plus vertical padding. A width spec of
                    // size 0 leaves the height at just the padding.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                            (int)(0.5d + (maxWidth * d.getIntrinsicHeight()) / originalWidth) + height,
                            MeasureSpec.EXACTLY
                        )
                    );
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(scaleToHeight)
            {
                // Use only the height scalar to modify the height of the drawable and set the width to match.
                originalHeight = d.getIntrinsicHeight();
                if(originalHeight > 0.0d)
                {
                    // Mirror of the width case. Example: maxHeight 140 with a 100x50 drawable
                    // gives width 280, plus horizontal padding.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int)(0.5d + (maxHeight * d.getIntrinsicWidth()) / originalHeight) + width,
                            MeasureSpec.EXACTLY
                        ),
                        heightMeasureSpec
                    );
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // No scale option: default measuring.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            // No drawable: default measuring.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

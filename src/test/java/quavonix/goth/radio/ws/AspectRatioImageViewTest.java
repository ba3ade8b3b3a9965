package quavonix.goth.radio.ws;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	static final int EXACTLY = MeasureSpec.EXACTLY, AT_MOST = MeasureSpec.AT_MOST;

	// A view built from layout attributes, with 10 px padding on each side.
	static AspectRatioImageView view(String scaleTo, Drawable d, AttributeSetBuilder attrs) {
		if (scaleTo != null) attrs.addAttribute(R.attr.scaleTo, scaleTo);
		AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		v.setImageDrawable(d);
		v.setPadding(10, 10, 10, 10);
		return v;
	}

	static String measure(AspectRatioImageView v, int wMode, int w, int hMode, int h) {
		v.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
		return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
	}

	static String measure(String scaleTo, Drawable d, int wMode, int w, int hMode, int h) {
		return measure(view(scaleTo, d, Robolectric.buildAttributeSet()), wMode, w, hMode, h);
	}

	// 100x50, as a 100x50 image would report.
	static Drawable image() {
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(100);
		d.setIntrinsicHeight(50);
		return d;
	}

	@Test
	public void scalesToWidthHeightOrBoth() {
		// Content limits 280 wide (match_parent 300 less padding): height 280*50/100 = 140.
		assertEquals("300x160", measure("width", image(), EXACTLY, 300, AT_MOST, 220));
		// Height 140 of content: width 140*100/50 = 280.
		assertEquals("300x160", measure("height", image(), AT_MOST, 400, EXACTLY, 160));
		// Limits 280x200: scalars 2.8 and 4.0, the smaller gives 280x140.
		assertEquals("300x160", measure("width|height", image(), AT_MOST, 300, AT_MOST, 220));
	}

	@Test
	public void withoutScaleOrIntrinsicSizeMeasuresAsAnImageView() {
		// No scale option: the drawable's own size plus padding.
		assertEquals("120x70", measure(null, image(), AT_MOST, 300, AT_MOST, 220));
		// A ColorDrawable has no intrinsic size: ImageView counts it 1x1, whatever the option.
		for (String scaleTo : new String[] {"width", "height", "width|height"})
			assertEquals(scaleTo, "21x21", measure(scaleTo, new ColorDrawable(), AT_MOST, 300, AT_MOST, 220));
	}

	@Test
	public void nearestAncestorNamedByRelativeToCapsTheSize() {
		AspectRatioImageView v = view("width|height", image(), Robolectric.buildAttributeSet()
			.addAttribute(R.attr.relativeTo, "@android:id/content")
			.addAttribute(R.attr.widthRatio, "0.5"));
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(inner);
		inner.addView(v);
		// Width limit 400*0.5-20 = 180 (not the 280 the spec leaves): 180x90 plus padding.
		assertEquals("200x110", measure(v, AT_MOST, 300, AT_MOST, 300));
	}

	@Test
	public void relativeToNamingNoAncestorLeavesTheLimits() {
		// In a window the walk goes past the decor view up to the ViewRootImpl.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView v = view("width|height", image(), Robolectric.buildAttributeSet()
			.addAttribute(R.attr.relativeTo, "@id/recycler")
			.addAttribute(R.attr.widthRatio, "0.5"));
		activity.setContentView(v);
		assertEquals("300x160", measure(v, AT_MOST, 300, AT_MOST, 220));
	}
}

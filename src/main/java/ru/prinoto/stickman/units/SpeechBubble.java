/*
 * A text bubble unit keeps its text, font, scale, color and one-line flag in a metadata object,
 * and each setter rebuilds the text layout. update turns the text into a font size, a wrap width
 * and a StaticLayout, and from these gets the bubble's pixel width and height.
 * calculateBoundingBox maps that rectangle through the first edge's position, asset offset and
 * angle. The metadata is saved as JSON and read either from JSON or from a plain "name:text"
 * string.
 */
package ru.prinoto.stickman.units;

import android.graphics.Color;
import android.graphics.Matrix;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.Stuff;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

import ru.prinoto.stickman.units.drawers.AbstractDrawer;
import ru.prinoto.stickman.units.drawers.SpeechBubbleDrawer;

public class SpeechBubble extends Unit implements Cloneable {

	public int mWidth = DEFAULT_WIDTH;
	public int mHeight = 0;
	public StaticLayout mTextLayout;
	public float mTextSize = 12.f;

	/**
	 * Added to the laid-out text height to get the bubble height.
	 */
	private final static int BUBBLE_ADD_HEIGHT = 60;
	/**
	 * Horizontal padding on each side: the bubble width is the layout width plus 30.
	 */
	public final static int TEXT_OFFSET = 15;

	public final static int DEFAULT_WIDTH = ScrProps.scale(120);
	private final static int MIN_WIDTH = ScrProps.scale(90);
	private final static int MAX_WIDTH =ScrProps.scale(150);

    /**
     * Text settings live here rather than in fields of the unit, so one JSON string from toString
     * can copy or restore the whole bubble.
     */
    private class BubbleMeta extends AbstractMeta {
        String text = "Text";
        String font = "default";
        float scale = 1.f;
        String color = "#" + Integer.toHexString(Color.BLACK);
        boolean oneLiner = false;

        BubbleMeta () {

        }

        BubbleMeta (BubbleMeta other) {
            if (other != null) {
                set(other);
            }
        }

        BubbleMeta (String v) {
            if (!TextUtils.isEmpty(v)) {
                readFromString(v);
            }
        }

        void set(BubbleMeta other) {
            text = other.text;
            font = other.font;
            scale = other.scale;
            color = other.color;
            oneLiner = other.oneLiner;
        }

        @Override
        public void readFromString(String meta) {
            if (TextUtils.isEmpty(meta)) {
                return;
            }
            // JSON form, otherwise the "name:text" form
            if (meta.startsWith("{") || !meta.contains(":")) {
                try {
                    BubbleMeta m = Stuff.sGson.fromJson(meta, BubbleMeta.class);
                    set(m);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                final String re = "(.+?):(.+)";
                Pattern p = Pattern.compile(re);
                // Escaping first turns line breaks into literal backslash sequences, so "." can
                // span the whole string. The lazy first group splits at the first colon:
                // "Bob:Hi\nthere" gives the text "Hi\nthere" once group 2 is unescaped.
                Matcher m = p.matcher(StringEscapeUtils.escapeJava(meta));

                if (m.matches()) {
                    text = StringEscapeUtils.unescapeJava(m.group(2));
                } else {
                    text = "<error>";
                }
            }

            // Parsed JSON can carry a null text, and update calls text.length(), so null becomes
            // empty.
            if (text == null) {
                text = "";
            }
        }

        @Override
        public String toString() {
            return Stuff.sGson.toJson(this, BubbleMeta.class);
        }
    }

	public SpeechBubble(Frame frame) {
		super(frame);
		mAssetsState = 0;
		mType = UnitsFactory.TYPE.SPEECH_BUBBLE;
        mMeta = new BubbleMeta();
	}

    /**
     * Each setter calls update, so the layout is rebuilt five times, and only the last build sees
     * every field. Color.parseColor throws on a malformed color string.
     */
    public void setMetadata(String json) {
        BubbleMeta bm = new BubbleMeta(json);
        setText(bm.text);
        setColor(Color.parseColor(bm.color));
        setTextScale(bm.scale);
        setTypeface(bm.font);
        setOneLiner(bm.oneLiner);
    }

	public void setText(String text) {
        getMeta().text = text;
        update();
    }

    public int getColor() {
        return Color.parseColor(getMeta().color);
    }

    public void setColor(int color) {
        // The color is stored as eight hex digits of ARGB, so opaque black becomes "#ff000000",
        // which parseColor reads back.
        getMeta().color = String.format("#%08x", color);
        update();
    }

	public float getTextScale() {
		return getMeta().scale;
	}

	public void setTextScale(float scale) {
        getMeta().scale = scale;
        update();
	}

	public String getText() {
		return getMeta().text;
	}

    public String getTypeface() {
        return getMeta().font;
    }

    public void setTypeface(String tf) {
        getMeta().font = tf;
        update();
    }

    public void setOneLiner(boolean ol) {
        getMeta().oneLiner = ol;
        update();
    }

    public boolean isOneLiner() {
        return getMeta().oneLiner;
    }

	public String getType() {
		return "bubble";
	}

	public void update() {
		String text = getText();
        // Integer division makes the base size shrink by one per four characters, with a floor of
        // 22: 20 characters give 25, and 40 or more characters give 22.
        mTextSize = 30 - text.length() / 4 ;
        if (mTextSize < 22) {
            mTextSize = 22;
        }

		TextPaint tp = new TextPaint();
		tp.setTypeface(Fonts.getByName(getTypeface()));
		tp.setColor(getColor());

		tp.setAntiAlias(true);
		tp.setTextSize(mTextSize * getTextScale());

        int w = (int) tp.measureText(text, 0, text.length());

        // Narrow text is widened to MIN_WIDTH. Wide text is capped at MAX_WIDTH and wrapped,
        // unless the bubble is one-line, in which case it keeps its measured width.
        if (w < MIN_WIDTH) {
            w = MIN_WIDTH;
        } else if (!isOneLiner()){
            if (w > MAX_WIDTH) {
                w = MAX_WIDTH;
            }
        }

        // Wraps at w with a line spacing multiplier of 0.8.
        mTextLayout = new StaticLayout(text, tp, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0, false);

        mHeight = mTextLayout.getHeight() + BUBBLE_ADD_HEIGHT;
		mWidth = mTextLayout.getWidth() + TEXT_OFFSET * 2;

        // The drawer is created lazily in getDrawer, so it may not exist yet when the first update
        // runs.
        if (mUnitDrawer != null) {
            mUnitDrawer.update();
        }
	}
	
	/**
	 * The copy is rebuilt from the metadata JSON, which reruns update and sets the layout and
	 * height. mWidth is assigned afterwards, so the source's value replaces the recomputed one.
	 */
	public Unit createInstance() {
		SpeechBubble sb = new SpeechBubble(mFrame);
		sb.setName(getName());
        sb.setMetadata(mMeta.toString());
		sb.mWidth = mWidth;
		sb.mAssetsState = mAssetsState;
		sb.mScale = mScale;
		sb.mAlpha = mAlpha;
		sb.mFlipped = mFlipped;
        sb.mArrange = mArrange;
		
		return sb;
	}
	
	/**
	 * Uses only the first edge, and leaves mBoundingBox unchanged when there are no edges. With a
	 * drawable asset, the bubble rectangle is scaled, shifted to the edge start plus the scaled
	 * asset offset, rotated about the edge start, and the four mapped corners give an axis-aligned
	 * box. Without an asset, the box spans the two edge points.
	 */
	public void calculateBoundingBox() {
		Matrix m = new Matrix();
		List<UPoint> points = new LinkedList<UPoint>();
	    
		if (!getEdges().isEmpty()) {
			UEdge e = (UEdge) getEdges().get(0);
	        
	        UnitAssets.EdgeKey ek = new UnitAssets.EdgeKey();
	        ek.start = e.mStart.getId();
	        ek.end = e.mEnd.getId();
	        ek.unitName = SceneHelper.removeNumber(getName());

	        // take offset
			UnitAssets.EdgeAsset da = getScene().getDrawable(ek, mAssetsState);
			
			int dx = da == null ? 0 : (int)(da.x_offset * mScale);
			int dy = da == null ? 0 : (int)(da.y_offset * mScale);
			
			float angle = e.getAngle();
			m.setScale(mScale, mScale);
			
			m.postTranslate(e.mStart.x+dx, e.mStart.y+dy);
			// Rotating after translating, with the edge start as the pivot, turns the bubble about
			// the point it hangs from.
			m.postRotate(angle, e.mStart.x, e.mStart.y);
			
			if (da != null) {
				float h = this.mHeight;
				float w = this.mWidth;
				
				float[] pts = new float[] { 0, 0,  w, 0,  w, h,  0, h };
				m.mapPoints(pts);
				
				for (int i=0; i<pts.length; i+=2) {
					points.add(new UPoint(pts[i], pts[i+1]));
				}
			} else {
				// fallback
				points.add(e.mStart);
				points.add(e.mEnd);
			}
		
			UPoint minX=null;
			UPoint minY=null;
			UPoint maxX=null;
			UPoint maxY=null;
			for (UPoint p: points) {
				if (minX == null || p.x < minX.x)
					minX = p;
				
				if (maxX == null || p.x > maxX.x)
					maxX = p;
				
				if (minY == null || p.y < minY.y)
					minY = p;
				
				if (maxY == null || p.y > maxY.y)
					maxY = p;
			}
			
			mBoundingBox = new UPoint[] { new UPoint(minX.x, minY.y), 
				new UPoint(maxX.x, maxY.y) };			
		}
	}

	@Override
	public void updateBoundingBox() {
		// Refreshes mWidth and mHeight from the current text before the inherited bounding-box
		// update runs.
		update();
		super.updateBoundingBox();
	}

    @Override
	public AbstractDrawer getDrawer() {
		if (mUnitDrawer == null) {
			mUnitDrawer = new SpeechBubbleDrawer(this);
		}
		
		return mUnitDrawer;
	}

    @Override
    public BubbleMeta getMeta() {
        return (BubbleMeta)mMeta;
    }

}

/*
 * Builds an interactive spirograph tool in Processing with two tabs. On the gear-making tab the
 * user double-clicks to create toothed gears, then drags them, resizes them with corner handles,
 * punches pen holes, edits teeth, radius and hole values in on-canvas text fields, and exports
 * outlines to PDF. On the drawing tab an inner gear rolls inside an outer ring, and each frame the
 * pen hole's path is traced into an offscreen buffer that can be saved as PNG. ControlP5 calls the
 * public methods that share a controller's name. The mouse and key handlers change the shared
 * selection fields, which draw() reads on every frame.
 */
import controlP5.ControlP5;
import controlP5.RadioButton;
import controlP5.Slider;
import controlP5.Textlabel;
import controlP5.Toggle;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PVector;

public class spirogator extends PApplet {

	/**
	 * Pixels per inch; every inch/pixel conversion (page size, radius slider, radius label)
	 * divides or multiplies by this.
	 */
	final int dpi = 72;
	final float page_w_in = 11;
	final float page_h_in = 8.5f;

	/**
	 * With 72 dpi the page is 792 by 612 pixels; page_h also serves as the side of the square
	 * drawing-tab canvas.
	 */
	final float page_w = page_w_in*dpi;
	final float page_h = page_h_in*dpi;

	final int menu_h = 200;
	final int gr_menu_w = 200;
	/**
	 * Width of the drawing-tab sliders, and the extra window width that setup adds to the page
	 * width.
	 */
	final int sr_menu_w = 400;
	/**
	 * Margin in pixels around the canvas; the canvas rectangle starts at (border, border + tab_h).
	 */
	final int border = 30;

	final int tab_h = 30;

	/**
	 * Lower bound on tooth count, enforced both by GearedCircle.compute() and by the ranges of the
	 * two teeth sliders.
	 */
	final int SMALLEST_NUM_TEETH = 8;
	/**
	 * Starting slider and label values for the drawing tab; PENDIST_START is a percent of the
	 * inner radius.
	 */
	final int OUTER_START = 125;
	final int INNER_START = 30;
	final int PENDIST_START = 75;
	final float SPEED_START = 2;

	final int PEN_WIDTH_START = 1;
	/**
	 * Drawn radius of every pen hole in pixels; the hole's hit test adds 2 pixels of slack to it.
	 */
	final float HOLE_RADIUS = 5.4f;

	/**
	 * Offset from the mouse to the grabbed object's center, captured at press so a drag keeps the
	 * grab point under the cursor instead of snapping the center to the mouse.
	 */
	float xOffset = 0.0f;
	float yOffset = 0.0f;
	float penWidth = 1;

	// get the menu
	ControlP5 cp5;

	DecimalFormat decimalFormat = new DecimalFormat("0.0");

	// global stuff for the menu
	int gearshape = GearedCircle.WAVY;
	/**
	 * Menu-side defaults copied into each gear created by double-click or makeGearButton;
	 * resetParams restores them before each creation.
	 */
	boolean geartype = true; // true for inner gears
	float gearRadius = 100;
	int numTeeth = 52;
	float toothWidth = 10;
	float toothHeight = 5;
	boolean byRadius = false; // true by radius, false, by number of teeth
	/**
	 * When one of these is true, the next call of the matching slider callback is swallowed once
	 * and the flag cleared, so a value pushed into the slider from code does not feed back into
	 * the gear.
	 */
	boolean nTeethSetInternal = false;
	boolean radiusSetInternal = false;
	/**
	 * Relative hole distance (fraction of radius) used by cutHoleButton; at 0 the hole sits on the
	 * gear center.
	 */
	float holeDist = 0.0f;

	// for simulation
	float inner_angle = 0.0f;
	/**
	 * outer_angle grows by radians_per_frame each unpaused frame and places the inner gear around
	 * the ring; inner_angle, the inner gear's own spin, is derived from it.
	 */
	float outer_angle = 0.0f;
	/**
	 * Default step of PI/256 per frame; rotationSpeedSlider overwrites it with the slider's
	 * degrees converted to radians.
	 */
	float radians_per_frame = PI/256;
	boolean paused = true;
	/**
	 * Offscreen buffer that accumulates pen strokes across frames; it is only composited onto the
	 * screen once prevPoint is non-null.
	 */
	PGraphics drawnLine;
	/**
	 * Last pen position, null until the first stroke and again after clearScreenButton; its being
	 * null also hides the buffer and keeps it out of the PNG export.
	 */
	PVector prevPoint = null;
	PGraphics currentDrawnLine;
	int angle_counter = 0;
	/**
	 * Pen distance as a fraction (0..1) of the inner radius, reapplied to the pen hole every
	 * frame.
	 */
	float penDist = 0.5f;

	int penColor = color(0, 0, 255);

	// the text fields associated with gears
	ArrayList<TextField> textfields;

	TextField holeDistLabel;
	TextField holeAngleLabel;
	TextField numTeethLabel;
	TextField gearRadiusLabel;

	TextField outerNumTeethLabel;
	TextField innerNumTeethLabel;
	TextField simHoleDistLabel;
	TextField simSpeedLabel;
	TextField penWidthLabel;

	// the currently selected gear
	GearedCircle active = null;

	// get the current highlighted object
	GearedCircle highlighted = null;

	// for holes
	SpiroHole activeHole = null;
	SpiroHole highlightedHole = null;

	// for text fields
	TextField activeText = null;

	Textlabel htmGear;
	
	// gears for drawing
	GearedCircle outer;
	GearedCircle inner;

	float outerAngleCounter;

	// vector of gears
	ArrayList<GearedCircle> gears;

	/**
	 * Set in mousePressed and cleared in mouseReleased; while set, drawGearMakerForeground skips
	 * hover detection and text fields hide their hover outline.
	 */
	boolean clickLocked = false; // for locking a single click

	// for mouse drags
	boolean mouseReleased = false;
	/**
	 * Once a drag begins on a resize handle this stays true until release, so the gear keeps
	 * resizing even when the cursor leaves the small handle.
	 */
	boolean isResizing = false;

	// for the pen tool
	boolean penOn = true;
	/**
	 * When true, the next pen point starts a fresh segment instead of joining prevPoint, so
	 * lifting the pen or clearing leaves no connecting line.
	 */
	boolean penChanged = true;

	boolean steppingForward = false;

	// for getting info on the pattern
	int numberOfPetals;
	int numberOfTurns;
	/**
	 * Value of outer_angle at the last computePetals call; laps are counted from here.
	 */
	float innerTurnCounter = 0.0f;

	// images to save
	PGraphics png;
	PGraphics pdf;

	// for dealing with fonts
	PFont font;

	// base class for round things that react to the mouse
	class Circle {
		/**
		 * Center and radius in screen pixels; subclasses recompute x and y from their parent when
		 * they move.
		 */
		float x;
		float y;
		float r;
		boolean over = false;
		/**
		 * A special-colored circle keeps its colors through inactiveColor until activeColor clears
		 * this flag.
		 */
		boolean special = false; // keeps the special color when deactivated
		int strokeColor;
		int strokeWidth;
		int fillColor;
		/**
		 * Starts true and is cleared the first time a hole is dragged; the first-use hint on the
		 * gear tab checks it.
		 */
		boolean isNew = true;

		/**
		 * Colors stay zero until a subclass calls one of the color methods; goColor before that
		 * would draw with zero values.
		 */
		Circle(float x, float y, float r) {
			this.x = x;
			this.y = y;
			this.r = r;
		}

		/**
		 * Draws on the main canvas and refreshes the over flag as a side effect.
		 */
		public void draw() {
			checkOver();
			ellipse(x, y, 2*r, 2*r);
		}

		public boolean checkOver() {
			// Strict comparison, so a point exactly on the circle is not counted as over.
			over = distFromCenter(mouseX, mouseY) < r;
			return over;
		}

		public void setNew(boolean isNew) {
			this.isNew = isNew;
		}

		public float distFromCenter(float px, float py) {
			float distX = x - px;
			float distY = y - py;
			return sqrt(sq(distX) + sq(distY));
		}

		// angle of the point around the center, counterclockwise on screen
		public float getTheta(float px, float py) {
			// atan2 gives the direction from the point to the center, and subtracting from PI
			// flips it to the point's own angle with screen y inverted, in [0, 2*PI); e.g. a point
			// straight right of the center gives atan2(0, -d) = PI so 0, and a point straight
			// above gives PI/2, matching fromPolar.
			return PI - atan2(y - py, x - px);
		}

		public void setColor(int strokeColor, int strokeWidth, int fillColor) {
			this.strokeColor = strokeColor;
			this.strokeWidth = strokeWidth;
			this.fillColor = fillColor;
		}

		public void goColor() {
			stroke(strokeColor);
			strokeWeight(strokeWidth);
			fill(fillColor);
		}

		/**
		 * Recomputes the base colors first, then only thickens the stroke to 2 pixels, keeping the
		 * inactive or special colors.
		 */
		public void highlightColor() {
			inactiveColor();
			setColor(strokeColor, 2, fillColor);
		}

		/**
		 * Clearing special here means the next inactiveColor returns this circle to the plain grey
		 * scheme.
		 */
		public void activeColor() {
			setColor(color(255, 50, 50, 200), 2, color(255, 50, 50, 50));
			special = false;
		}

		/**
		 * Reapplies the current colors at width 1, and only replaces them with grey when the
		 * circle is not special.
		 */
		public void inactiveColor() {
			setColor(strokeColor, 1, fillColor);
			if (!special) {
				setColor(color(0, 200), 1, color(100, 50));
			}
		}

		/**
		 * Used on gears copied from the drawing tab so they stand out in the gear maker until
		 * first selected.
		 */
		public void specialColor() {
			setColor(color(230, 182, 28, 200), 1, color(230, 182, 28, 100));
			special = true;
		}
	}

	// a pen hole on a gear, positioned relative to the gear's center
	class SpiroHole extends Circle {
		float rdist; // distance from center of gear as a fraction of its radius
		float rdistP;
		/**
		 * Angle of the hole around its gear in radians, in the same counterclockwise-on-screen
		 * convention as getTheta and fromPolar.
		 */
		float theta;

		GearedCircle gear;

		boolean active = false; // if being selected
		boolean labelTeeth = false;

		/**
		 * The screen position is derived from the gear's current center, radius and the given
		 * polar values; fromPolar is evaluated twice because the super call must come first.
		 */
		SpiroHole(float radius, float rdist, float theta, GearedCircle gear) {
			super( //
					fromPolar(gear.x, gear.y, (rdist*gear.r), theta).x, //
					fromPolar(gear.x, gear.y, (rdist*gear.r), theta).y, //
					radius);
			this.rdist = rdist;
			this.theta = theta;
			// store a reference to the gear
			this.gear = gear;
			// set color
			inactiveColor();
		}

		/**
		 * Called before each draw so a hole follows its gear when the gear is moved, resized or
		 * rotated.
		 */
		public void updateCenter() {
			PVector vector = fromPolar(gear.x, gear.y, (rdist*gear.r), theta);
			this.x = vector.x;
			this.y = vector.y;
		}

		/**
		 * Clamps to [0, 1]: 1.3 becomes 1.0, and -0.2 first passes the upper check and is then
		 * raised to 0.
		 */
		public void setDist(float dist) {
			if (dist < 1.0f) {
				rdist = dist; // distance as a fraction of radius
			}
			else {
				rdist = 1.0f;
			}
			if (dist < 0.0f) {
				rdist = 0.0f;
			}
		}

		public void setTheta(float theta) {
			this.theta = theta;
		}

		public void labelTeeth(boolean yes_or_no) {
			labelTeeth = yes_or_no;
		}

		/**
		 * Clamps the mouse distance to [0, r - tooth_h] so the hole stays inside the tooth roots;
		 * e.g. with r = 100 and tooth_h = 5 a mouse at 120 pixels yields 95, so rdist = 0.95.
		 */
		public void setDistByMouse() {
			if (isNew) {
				this.setNew(false);
			}
			float r_mouse = gear.distFromCenter(mouseX, mouseY);
			if (r_mouse > (gear.r - gear.tooth_h)) {
				r_mouse = gear.r - gear.tooth_h;
			}
			if (r_mouse < 0) {
				r_mouse = 0;
			}
			setDist(r_mouse/gear.r);
			setTheta(gear.getTheta(mouseX, mouseY));
			updateCenter();
		}

		/**
		 * Adds 2 pixels of slack to the drawn radius so small holes are easier to grab.
		 */
		public boolean checkOver() {
			if (distFromCenter(mouseX, mouseY) < (this.r+2)) {
				over = true;
				return true;
			}
			over = false;
			return false;
		}

		public void setColor(int strokeColor, int strokeWidth, int fillColor) {
			this.strokeColor = strokeColor;
			this.strokeWidth = strokeWidth;
			this.fillColor = fillColor;
		}

		public void goColor() {
			stroke(strokeColor);
			strokeWeight(strokeWidth);
			fill(fillColor);
		}

		/**
		 * Marks the hole active so draw() shows its radius line, and uses a thick outline while
		 * keeping the fill.
		 */
		public void highlightColor() {
			inactiveColor();
			active = true;
			setColor(color(0, 200), 3, fillColor);
		}

		public void activeColor() {
			active = true;
			setColor(color(255, 50, 50, 255), 2, color(255, 50, 50, 255));
		}

		/**
		 * Clearing active here is what removes the radius line from the next draw.
		 */
		public void inactiveColor() {
			active = false;
			setColor(color(0, 100), 1, color(0, 100));
		}

		/**
		 * The radius line goes to the main canvas through line(), while the hole circle goes to
		 * pg; goColor styles the main canvas, so when pg is another buffer it keeps its own stroke
		 * and fill.
		 */
		public void draw(PGraphics pg) {
			if (active) {
				strokeWeight(1.0f);
				stroke(0, 100);
				line(gear.x, gear.y, fromPolar(gear.x, gear.y, gear.r, theta).x, //
						fromPolar(gear.x, gear.y, gear.r, theta).y);
			}
			goColor();
			pg.ellipse(x, y, r*2, r*2);
		}

	}

	// a toothed gear, either an inner (moving) wheel or an outer ring
	class GearedCircle extends Circle {

		/**
		 * tooth_w is the chord width of one tooth and tooth_h its depth, both in pixels;
		 * tooth_angle is the angular pitch set by compute().
		 */
		float tooth_w;
		float tooth_h;
		float tooth_angle;
		int num_teeth;
		/**
		 * Height of the arc above the chord of one tooth, r*(1 - cos(tooth_angle/2)); the wavy and
		 * flower drawings use r - sagitta, the distance from center to that chord.
		 */
		float sagitta;

		/**
		 * One of FLOWER, POINTY or WAVY; chooses the branch in draw().
		 */
		int type;

		/**
		 * Inner gears accept holes, can rotate, and are hit-tested as a disc; outer gears are
		 * hit-tested as a ring.
		 */
		boolean is_inner;
		boolean byRadius;

		ArrayList<SpiroHole> holes;
		/**
		 * Width in pixels of the band drawn outside an outer ring; it also widens the outer gear's
		 * hit area and its resize box.
		 */
		int outerCircleDist;

		/**
		 * Rotation of the gear in radians; only setTheta on an inner gear changes it, and draw
		 * uses it for the marker line and the start of the wavy teeth.
		 */
		float theta;

		static final int FLOWER = 0;
		static final int POINTY = 1;
		static final int WAVY = 2;

		// selected by mouseover and then mouse press
		boolean active = false;

		// for drawn resizing
		ResizingBox resizingBox;

		/**
		 * The resize box is built before compute(), so its first offset uses the radius passed in;
		 * ResizingBox.draw recomputes position and offset every frame anyway.
		 */
		GearedCircle(float x, float y, int n_teeth, float radius, //
				float t_width, float t_height, int type, //
				boolean is_inner, boolean byRadius) {
			super(x, y, radius);
			this.num_teeth = n_teeth;
			this.tooth_w = t_width;
			this.tooth_h = t_height;
			this.type = type;
			this.is_inner = is_inner;
			this.byRadius = byRadius;
			this.outerCircleDist = 50;
			this.theta = 0;

			this.holes = new ArrayList<SpiroHole>();

			// initialize resizing box
			resizingBox = new ResizingBox(this, //
					color(255, 0, 0, 100), //
					color(255, 255, 255, 150), //
					color(255, 0, 0, 255), //
					color(255, 0, 0, 50));

			// New gears start in the active color, so callers creating non-selected gears call
			// inactiveColor afterwards.
			activeColor();
			compute();
		}

		/**
		 * Copies geometry and rebuilds each hole as a new SpiroHole bound to the copy; colors and
		 * selection are not copied, so the copy starts active-colored from the main constructor.
		 */
		GearedCircle(GearedCircle gear) {
			this(gear.x, gear.y, gear.num_teeth, gear.r, gear.tooth_w,
					gear.tooth_h, gear.type, gear.is_inner, gear.byRadius);

			// copy over holes
			for (int i = 0; i < gear.holes.size(); i++) {
				holes.add(new SpiroHole(HOLE_RADIUS, gear.holes.get(i).rdist, //
						gear.holes.get(i).theta, this));
			}

		}

		/**
		 * Snaps radius and tooth count to each other so an integer number of teeth each span a
		 * chord of exactly tooth_w. By teeth: 52 teeth, tooth_w 10 give tooth_angle 0.1208 and r =
		 * 5/sin(0.0604) = 82.8. By radius: r 100 gives 2*asin(0.05) = 0.1000, 62.8 rounds to 63
		 * teeth, and r becomes 100.3.
		 */
		public void compute() {
			// derive the number of teeth from the radius when sizing by radius
			if (byRadius) {
				// Angle subtended by a chord of tooth_w on the requested radius; it only seeds the
				// count and is recomputed below.
				tooth_angle = 2*PApplet.asin(tooth_w/(2*r));
				num_teeth = PApplet.round(TWO_PI/tooth_angle);
			}

			// Never fewer than SMALLEST_NUM_TEETH; this also keeps tooth_angle finite when the
			// derived count rounds to zero.
			if (num_teeth < SMALLEST_NUM_TEETH) {
				num_teeth = SMALLEST_NUM_TEETH;
			}

			// get the angle of each tooth, in radians
			tooth_angle = TWO_PI/num_teeth;

			// calculate the radius, bc the shortest dist across is tooth_w;
			r = 0.5f*(tooth_w/sin(tooth_angle/2));

			// E.g. r = 82.8 with 52 teeth gives a sagitta of about 0.15 pixels.
			sagitta = r*(1 - cos(tooth_angle/2));
		}

		public void checkCanvasBoundsSize() {
			
		}
		
		/**
		 * These overrides keep the active flag tied to the color state; active decides whether the
		 * resize box and rotation marker are drawn.
		 */
		public void highlightColor() {
			super.highlightColor();
			active = false;
		}

		public void inactiveColor() {
			super.inactiveColor();
			active = false;
		}

		public void activeColor() {
			super.activeColor();
			active = true;
		}

		/**
		 * Returns a new vector each call, so callers may modify it freely.
		 */
		public PVector center() {
			return new PVector(x, y);
		}

		public void setCenter(float x, float y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Keeps the gear and half its tooth height inside the window; e.g. in the 1192-pixel-wide
		 * window with r = 100 and tooth_h = 5, x is capped at 1089.5.
		 */
		public void checkCanvasBoundsCenter() {
			if ((x + r + tooth_h/2) > width) {
				x = width - r - tooth_h/2;
			}
			if ((x - r - tooth_h/2) < 0) {
				x = r + tooth_h/2;
			}
			if ((y + r + tooth_h/2) > height) {
				y = height - r - tooth_h/2;
			}
			if ((y - r - tooth_h/2) < 0) {
				y = r + tooth_h/2;
			}
		}

		public void setCenter(PVector position) {
			setCenter(position.x, position.y);
		}

		/**
		 * Switches the gear to tooth-count mode, so compute() derives the radius from the count.
		 */
		public void setNumTeeth(int n_teeth) {
			byRadius = false;
			num_teeth = n_teeth;
			compute();
		}

		public int getNumTeeth() {
			return num_teeth;
		}

		/**
		 * Switches to radius mode; the given radius is only a target that compute() snaps to a
		 * whole number of teeth.
		 */
		public void setRadius(float radius) {
			byRadius = true;
			r = radius;
			compute();
		}

		/**
		 * Outer gears keep their rotation fixed; the request is silently ignored for them.
		 */
		public void setTheta(float theta) {
			if (is_inner) {
				this.theta = theta;
			}
		}

		/**
		 * Turning a gear into an outer one discards its holes by replacing the list; switching
		 * back to inner does not bring them back.
		 */
		public void setGearType(boolean is_inner) {
			this.is_inner = is_inner;
			if (!this.is_inner) {
				holes = new ArrayList<SpiroHole>();
			}
		}

		public void setToothWidth(float t_width) {
			tooth_w = t_width;
			compute();
		}

		public void setToothHeight(float t_height) {
			tooth_h = t_height;
			compute();
		}

		/**
		 * Recomputes the distance instead of calling distFromCenter, with different bounds per
		 * gear kind.
		 */
		public boolean checkOver() {
			float distX = x - mouseX;
			float distY = y - mouseY;
			float dist = sqrt(sq(distX) + sq(distY));
			// An inner gear counts as hovered anywhere out to r + tooth_h.
			if (is_inner) {
				over = dist < (r+tooth_h);
			}
			else { // is outer
				
				// An outer gear counts only on its band; e.g. r 200, tooth_h 5, outerCircleDist 50
				// gives 195 < d < 250, so its empty middle can still pick gears inside it.
				over = (dist < (r+outerCircleDist) && dist > (r-tooth_h));
			}
			// The active gear also counts as hovered over a resize handle, which lies outside the
			// gear, so pressing a handle does not deselect it.
			if (resizingBox.isOver() && active) {
				over = true;
			}
			return over;
		}

		// dist_ is relative to radius
		public void addHole(float dist_, float theta) {
			// allow holes on inner gears only
			if (is_inner) {
				// Outer gears ignore the request without signalling it.
				holes.add( //
						new SpiroHole(HOLE_RADIUS, dist_, theta, this));
			}
		}

		// returns SpiroHole corresponding to xy point
		public SpiroHole addHoleXY(float x_, float y_) {
			// Converts the click into a relative distance and angle; no clamping happens here, and
			// an outer gear yields null.
			if (is_inner) {
				float dist = distFromCenter(x_, y_);
				float dist_relative = dist/this.r;
				float theta = getTheta(x_, y_);
				SpiroHole hole = new SpiroHole(HOLE_RADIUS, dist_relative,
						theta, this);
				holes.add(hole);
				return hole;
			}
			return null;
		}

		/**
		 * The handles sit on the corners of a square of half-side r + offset, so a handle is
		 * sqrt(2)*(r + offset) from the center.
		 */
		public void setRadiusByMouse() {
			float r_mouse = distFromCenter(mouseX, mouseY);
			float scalef = sqrt(2);
			// Subtracts the current gap between handle and rim, so the radius changes by as much
			// as the mouse's distance does; e.g. r 100, offset 7.5 gives a gap of 52.0, and a
			// mouse at 172 asks for about 120 before compute() snaps it.
			float r_new = r_mouse - (scalef*(resizingBox.offset+r) - r);
			setRadius(r_new);
			resizingBox.updatePosition();
		}

		/**
		 * The toothed outline and holes go to pg, but the resize box, marker line and outer filled
		 * band always go to the main canvas, so a PDF export receives only the outlines and holes.
		 */
		public void draw(PGraphics pg) {
			// The resize box and the radius line at theta only appear for the selected gear.
			if (active) {
				resizingBox.draw();
				line(new PVector(x, y), fromPolar(x, y, r, theta));
			}

			// Sets the main canvas style; pg keeps its own style when it is another buffer.
			goColor();

			switch (type) {
			case WAVY: {
				// For an outer wavy gear, the band between the outer circle and the teeth is
				// filled as one shape.
				if (!is_inner) {
					// fill ring
					noStroke();
					beginShape();
					// The outer circle is traced clockwise on screen while the teeth below go
					// counterclockwise, so the area between them is what gets filled.
					bezierCircleBackwards(x, y, (r + outerCircleDist));

					// The 0.0001 slack lets the last tooth run despite float drift when adding
					// tooth_angle over and over; a value that drifts past TWO_PI is mapped to 0
					// below.
					for (float angle = tooth_angle; angle < TWO_PI+0.0001f; angle += tooth_angle) {

						float angle_;

						// ugly patch to deal with 0/360 transitions
						if (angle > TWO_PI) {
							angle_ = 0;
						}
						else {
							angle_ = angle;
						}

						// Each tooth spans angle1 to angle2 with angle15 at its middle; the first
						// half is one curve and the second half another.
						float angle1 = angle_-tooth_angle;
						float angle15 = angle_-0.5f*tooth_angle;
						float angle2 = angle_;

						// p15 and p2 lie on the pitch circle at the tooth's midpoint and end.
						PVector p15 = PVector.add(center(), //
								polarPVector(r, angle15));
						PVector p2 = PVector.add(center(), //
								polarPVector(r, angle2));
						PVector v2 = PVector.sub(p2, p15);
						v2.normalize();
						v2.rotate(PI/2);
						// The rotated p15-to-p2 chord direction points outward, so this point lies
						// about 2*(r - sagitta) from the center, beyond the rim.
						PVector mirroredCircleCenter = PVector.add(center(), //
								PVector.mult(v2, 2*(r-sagitta)));
						// Controls at radius r - tooth_h around the gear center bend the first
						// half inward toward the tooth root.
						PVector c1 = PVector.add(center(), //
								polarPVector(r-tooth_h, angle1));
						PVector c15 = PVector.add(center(), //
								polarPVector(r-tooth_h, angle15));
						// Controls taken back toward the gear from the far point land near r +
						// tooth_h, so the second half bulges outward and the two halves make one
						// wave.
						PVector c2 = PVector.add(mirroredCircleCenter, //
								polarPVector(r-tooth_h, PI+angle2));
						PVector c3 = PVector.add(mirroredCircleCenter, //
								polarPVector(r-tooth_h, PI+angle15));
						bezierVertex(c1, c15, p15);
						bezierVertex(c2, c3, p2);
					}
					endShape(CLOSE);
					// outline the outer ring
					stroke(strokeColor);
					noFill();
					pg.ellipse(x, y, 2*(r+outerCircleDist), 2*(r+outerCircleDist));
				}
				// ends if outer

				// draw the toothed edge, starting at theta
				pg.beginShape();
				// The toothed edge starts on the rim at theta so the teeth turn with the gear.
				pg.vertex(toArray2d(fromPolar(x, y, r, theta)));
				// end_angle carries the rotation; the loop variable only counts the teeth.
				float end_angle = theta+tooth_angle;
				for (float angle = tooth_angle; angle < TWO_PI+0.0001f; angle += tooth_angle) {

					// Wraps the angle back into [0, TWO_PI) once the rotation pushes it past a
					// full turn.
					if (end_angle > TWO_PI) {
						end_angle -= TWO_PI;
					}

					// Same two-curve wave as the filled band, with angles shifted by theta.
					float angle1 = end_angle-tooth_angle;
					float angle15 = end_angle-0.5f*tooth_angle;
					float angle2 = end_angle;

					PVector p15 = PVector.add(center(),
							polarPVector(r, angle15));
					PVector p2 = PVector.add(center(),
							polarPVector(r, angle2));
					PVector v2 = PVector.sub(p2, p15);
					v2.normalize();
					v2.rotate(PI/2);

					PVector mirroredCircleCenter = PVector.add(center(),
							PVector.mult(v2, 2*(r-sagitta)));

					PVector c1 = PVector.add(center(),
							polarPVector(r-tooth_h, angle1));
					PVector c15 = PVector.add(center(),
							polarPVector(r-tooth_h, angle15));
					PVector c2 = PVector.add(mirroredCircleCenter,
							polarPVector(r-tooth_h, PI+angle2));
					PVector c3 = PVector.add(mirroredCircleCenter,
							polarPVector(r-tooth_h, PI+angle15));
					// Uses pg's own bezierVertex so the outline can be recorded into a PDF buffer.
					pg.bezierVertex(c1.x, c1.y, c15.x, c15.y, p15.x, p15.y);
					pg.bezierVertex(c2.x, c2.y, c3.x, c3.y, p2.x, p2.y);

					end_angle += tooth_angle;
				}
				pg.endShape();

				// draw center screw circle
				noStroke();
				// Small center mark on the main canvas, then the stroke and fill are restored for
				// the next part.
				fill(fillColor, 1000);
				ellipse(x, y, 2, 2);
				stroke(strokeColor);
				fill(fillColor);
				break;
			}
			case POINTY: {
				// a basic gear wheel
				if (is_inner) {
					// Pointy inner gear: each tooth is a single curve from rim point to rim point
					// with both controls on the root circle, giving inward notches between sharp
					// rim points.
					pg.beginShape();
					pg.vertex(toArray2d(fromPolar(x, y, r, 0)));
					// Same 0.0001 slack as above so the final tooth closing at TWO_PI is drawn.
					for (float angle = tooth_angle; angle < TWO_PI+0.0001f; angle += tooth_angle) {
						float angle1 = angle-tooth_angle;
						float angle2 = angle;
						PVector p2 = PVector.add(center(), polarPVector(r, angle2));
						PVector c1 = PVector.add(center(), polarPVector(r-tooth_h,
								angle1));
						PVector c2 = PVector.add(center(), polarPVector(r-tooth_h,
								angle2));
						pg.bezierVertex(c1.x, c1.y, c2.x, c2.y, p2.x, p2.y);
					}
					pg.endShape();
					break;
				}
				// draw a circle to go with our toothed ring
				ellipse(x, y, 2*(r+outerCircleDist), 2*(r+outerCircleDist));
				// Pointy outer ring: the outer band circle was drawn on the main canvas just
				// above, and the teeth here bulge outward through the far control point.
				pg.beginShape();
				pg.vertex(toArray2d(fromPolar(x, y, r, 0)));
				// The loop bounds are shifted by theta, while the first and last vertices stay at
				// angle 0.
				for (float angle = tooth_angle+theta; angle < TWO_PI+0.0001f+theta; angle += tooth_angle) {
					float angle1 = angle-tooth_angle;
					float angle2 = angle;
					PVector p1 = PVector.add(center(), polarPVector(r,
							angle1));
					PVector p2 = PVector.add(center(), polarPVector(r,
							angle2));
					PVector v2 = PVector.sub(p2, p1);
					v2.normalize();
					v2.rotate(PI/2);
					PVector mirroredCircleCenter = PVector.add(center(),
							PVector.mult(v2, 2*(r-sagitta)));
					PVector c1 = PVector.add(mirroredCircleCenter, polarPVector(r
							- tooth_h, PI+angle2));
					PVector c2 = PVector.add(mirroredCircleCenter, polarPVector(r
							- tooth_h, PI+angle1));
					pg.bezierVertex(c1.x, c1.y, c2.x, c2.y, p2.x, p2.y);
				}
				// The extra vertex returns to the start point at angle 0.
				pg.vertex(toArray2d(fromPolar(x, y, r, 0)));
				pg.endShape();
				break;
			}
			case FLOWER: {
				// curved in tooth like a flower
				if (is_inner) {
					pg.beginShape();
					pg.vertex(toArray2d(fromPolar(x, y, r, 0)));
					// Flower inner gear: controls around the far point make each tooth bulge
					// outward like a petal.
					for (float angle = tooth_angle; angle < TWO_PI+0.0001f; angle += tooth_angle) {
						float angle1 = angle-tooth_angle;
						float angle2 = angle;
						PVector p1 = PVector.add(center(), polarPVector(r,
								angle1));
						PVector p2 = PVector.add(center(), polarPVector(r,
								angle2));
						PVector v2 = PVector.sub(p2, p1);
						v2.normalize();
						v2.rotate(PI/2);
						PVector mirroredCircleCenter = PVector.add(center(),
								PVector.mult(v2, 2*(r-sagitta)));
						PVector c1 = PVector.add(mirroredCircleCenter, polarPVector(r
								- tooth_h, PI+angle2));
						PVector c2 = PVector.add(mirroredCircleCenter, polarPVector(r
								- tooth_h, PI+angle1));
						pg.bezierVertex(c1.x, c1.y, c2.x, c2.y, p2.x, p2.y);
					}
					pg.endShape();
					break;
				}
				// draw a circle to go with our toothed ring
				ellipse(x, y, 2*r+2*outerCircleDist, 2*r+2*outerCircleDist);
				// transparent fill
				fill(255, 0);
				pg.beginShape();
				pg.vertex(toArray2d(fromPolar(x, y, r, 0)));
				// Flower outer ring: controls on the root circle notch inward, drawn with a
				// transparent fill that is reset afterwards.
				for (float angle = tooth_angle; angle < TWO_PI+0.0001f; angle += tooth_angle) {
					float angle1 = angle-tooth_angle;
					float angle2 = angle;
					PVector p2 = PVector.add(center(), polarPVector(r,
							angle2));
					PVector c1 = PVector.add(center(), polarPVector(r
							- tooth_h, angle1));
					PVector c2 = PVector.add(center(), polarPVector(r
							- tooth_h, angle2));
					pg.bezierVertex(c1.x, c1.y, c2.x, c2.y, p2.x, p2.y);
				}
				pg.endShape();
				// restore fill
				fill(fillColor);
				break;
			}
			}
			// pin holes
			for (int h = 0; h < holes.size(); h++) {
				SpiroHole hole = holes.get(h);
				// Repositions each hole from the gear's current center before drawing.
				hole.updateCenter();
				hole.draw(pg);
			}
		}
	}

	// for polar/cartesian conversions
	public float[] toArray2d(PVector v) {
		return new float[] { v.x, v.y };
	}

	public void circle(PVector v, float r) {
		ellipse(v.x, v.y, r*2, r*2);
	}

	public void line(PVector p1, PVector p2) {
		line(p1.x, p1.y, p2.x, p2.y);
	}

	public void bezierVertex(PVector c1, PVector c2, PVector p2) {
		bezierVertex(c1.x, c1.y, c2.x, c2.y, p2.x, p2.y);
	}

	/**
	 * Relative offset only; y is negated so increasing theta turns counterclockwise on screen,
	 * matching getTheta.
	 */
	public PVector polarPVector(float r, float theta) {
		return new PVector(r*cos(theta), r*sin(theta*-1.0f));
	}

	/**
	 * Absolute point; e.g. fromPolar(100, 100, 10, PI/2) is (100, 90), directly above the center.
	 */
	public PVector fromPolar(float x, float y, float r, float theta) {
		float x_ = x+r*cos(theta);
		float y_ = y+r*sin(theta*-1.0f);
		return new PVector(x_, y_);
	}

	/**
	 * Four cubic quarter arcs with the usual kappa factor (about 0.5523), traced right, top, left,
	 * bottom.
	 */
	public void bezierCircle(float x, float y, float r) {
		float k = (4.0f/3.0f)*(sqrt(2)-1);
		vertex(x+r, y);
		bezierVertex(x+r, y+(-r*k), x+(r*k), y+(-r), x+(0), y+(-r));
		bezierVertex(x+(-r*k), y+(-r), x+(-r), y+(-r*k), x+(-r), y+(0));
		bezierVertex(x+(-r), y+(r*k), x+(-r*k), y+(r), x+(0), y+(r));
		bezierVertex(x+(r*k), y+(r), x+(r), y+(r*k), x+(r), y+(0));
	}

	/**
	 * Same circle traced right, bottom, left, top, the opposite direction to bezierCircle; the
	 * wavy outer ring relies on this to fill a band.
	 */
	public void bezierCircleBackwards(float x, float y, float r) {
		float k = (4.0f/3.0f)*(sqrt(2)-1);
		vertex(x+r, y);
		bezierVertex(x+r, y+(r*k), x+(r*k), y+(r), x+(0), y+(r));
		bezierVertex(x+(-r*k), y+(r), x+(-r), y+(r*k), x+(-r), y+(0));
		bezierVertex(x+(-r), y+(-r*k), x+(-r*k), y+(-r), x+(0), y+(-r));
		bezierVertex(x+(r*k), y+(-r), x+(r), y+(-r*k), x+(r), y+(0));
	}

	/**
	 * Euclid's algorithm by recursion; q must be nonzero. E.g. gcd(125, 30): 125 % 30 = 5, then 30
	 * % 5 = 0, so 5.
	 */
	public int gcd(int p, int q) {
		if (p%q == 0) {
			return q;
		}
		return gcd(q, p%q);
	}

	/**
	 * E.g. lcm(125, 30) = 3750 / 5 = 750; with slider counts capped at 200 the product stays far
	 * inside int range.
	 */
	public int lcm(int p, int q) {
		return (p*q)/gcd(p, q);
	}

	/**
	 * Subtracts whole multiples only when the dividend exceeds the divisor; e.g. 725 gives 725 -
	 * 2*360 = 5, while 360 and negative values pass through unchanged.
	 */
	public float fmod(float dividend, float divisor) {
		if (dividend > divisor) {
			dividend -= ((int) (dividend/divisor))*divisor;
		}
		return dividend;
	}

	public float inches(float pixels) {
		// pixels --> inches
		return pixels/dpi;
	}

	/**
	 * E.g. outer 125 and inner 30 teeth: lcm 750, so 750/30 = 25 petals and 750/125 = 6 laps
	 * before the pattern repeats.
	 */
	public void computePetals() {
		numberOfPetals = lcm(outer.num_teeth, inner.num_teeth)
				/min(outer.num_teeth, inner.num_teeth);
		numberOfTurns = lcm(outer.num_teeth, inner.num_teeth)
				/max(outer.num_teeth, inner.num_teeth);
		// Restarts lap counting from the current angle, so the stop check in
		// drawSimulatorForeground measures a full pattern from now.
		innerTurnCounter = outer_angle; // reset the counter
	}

	/**
	 * Applies to every gear; each gear's compute() then re-snaps its radius or tooth count.
	 */
	public void toothWidthSlider(float t_width) {
		toothWidth = t_width;
		for (int i = 0; i < gears.size(); i++) {
			gears.get(i).setToothWidth(toothWidth);
		}
	}

	public void toothHeightSlider(float t_height) {
		toothHeight = t_height;
		for (int i = 0; i < gears.size(); i++) {
			gears.get(i).setToothHeight(toothHeight);
		}
	}

	/**
	 * Writes every gear's outline to a timestamped PDF through draw(pdf); only the pg-routed
	 * drawing reaches the file.
	 */
	public void exportButton(int theValue) {
		// create the pdf object
		pdf = createGraphics(1152, 864, //
				"processing.pdf.PGraphicsPDF", //
				"cut file__" + timestamp() + ".pdf");

		// draw on that object
		pdf.beginDraw();
		{
			pdf.stroke(255, 0, 0);
			pdf.noFill();
			for (int i = 0; i < gears.size(); i++) {
				gears.get(i).draw(pdf);
			}
		}
		pdf.dispose();

		// finish the file
		pdf.endDraw();
	}

	/**
	 * resetParams runs first, so a button-made gear uses the defaults rather than values left by
	 * the last selected gear.
	 */
	public void makeGearButton(int theValue) {
		// create a new gear with the default parameters
		resetParams();
		GearedCircle gear = new GearedCircle(width/2, (height-200)/2, 
				numTeeth, //
				gearRadius, //
				toothWidth, toothHeight, //
				gearshape, //
				geartype, //
				byRadius);
		gears.add(gear);

		// set the new gear to be the active one
		if (active != null) {
			active.inactiveColor();
		}
		active = gear;
		active.activeColor();

		// show the gear controls
		showGearParams();

	}

	public void duplicateGearButton(int theValue) {
		if (active != null) {
			// The copy lands on the same center as the original and becomes the selection, ready
			// to be dragged off.
			GearedCircle gear = new GearedCircle(active);
			gears.add(gear);
			active.inactiveColor();
			active = gear;
			active.activeColor();
		}
	}

	public void deleteGearButton(int theValue) {
		deleteActive();
	}

	/**
	 * A selected hole takes priority, so one call removes either the hole or the gear, never both.
	 */
	public void deleteActive() {
		if (activeHole != null) {
			activeHole.gear.holes.remove(activeHole);
			activeHole = null;
		}
		else if (active != null) {
			gears.remove(active);
			active = null;
		}
	}

	public void cutHoleButton(int theValue) {
		if (active != null) {
			// New holes sit at angle 0 and at holeDist, which is 0 by default, i.e. on the gear's
			// center.
			active.addHole(holeDist, 0);
		}
	}

	
	/**
	 * Copies the two drawing gears, including the pen hole, into the gear maker in the special
	 * color; the locals shadow the fields of the same names.
	 */
	public void copyToGearMakerButton(int theValue) {
		GearedCircle outer = new GearedCircle(this.outer);
		GearedCircle inner = new GearedCircle(this.inner);
		// Special color marks the copies until the user first selects them.
		outer.specialColor();
		inner.specialColor();
		gears.add(outer);
		gears.add(inner);
		// switch to the gear maker tab
		cp5.getTab("default").bringToFront();
	}
	
	
	
	public void rDistSlider(float rDist) {
		// in number of radii
		if (activeHole != null) {
			activeHole.setDist(rDist);
		}
	}

	/**
	 * Applies the slider to the selected gear unless the value was pushed in from code.
	 */
	public void toothNumSlider(int nTeeth) {
		if (active != null) {
			if (!nTeethSetInternal) {
				numTeeth = nTeeth;
				byRadius = false;
				active.setNumTeeth(numTeeth);
			}
			else {
				nTeethSetInternal = false;
			}
		}
	}

	/**
	 * The slider is in inches; e.g. 1.5 becomes 108 pixels before compute() snaps it.
	 */
	public void gearRadiusSlider(float gearRadius) {
		if (active != null) {
			if (!radiusSetInternal) {
				this.gearRadius = gearRadius; // save to global
				byRadius = true;
				active.setRadius(this.gearRadius*dpi); // convert inches --> pixels
			}
			else {
				radiusSetInternal = false;
			}
		}
	}

	public void rotationSpeedSlider(float speed) {
		// The slider is in degrees per frame; e.g. 2 becomes about 0.0349 radians.
		radians_per_frame = radians(speed);
		simSpeedLabel.setVal(decimalFormat.format(speed));
	}

	// for sim
	public void outerToothNumSlider(int nTeeth) {
		// outer is null while createMenu runs, because setup creates the drawing gears afterwards.
		if (outer != null) {
			outer.setNumTeeth(nTeeth);
			computePetals();
			outerNumTeethLabel.setVal(Integer.toString(nTeeth));
		}
	}

	public void innerToothNumSlider(int nTeeth) {
		if (inner != null) {
			// Caps the inner count at the outer one so the inner gear fits; e.g. 150 against 125
			// becomes 125.
			if (nTeeth > outer.getNumTeeth()) {
				nTeeth = outer.getNumTeeth();
			}
			inner.setNumTeeth(nTeeth);
			computePetals();

			innerNumTeethLabel.setVal(Integer.toString(nTeeth));
		}
	}

	/**
	 * Width takes effect on the next stroke, since drawSimulatorForeground sets strokeWeight each
	 * frame.
	 */
	public void penWidthSlider(int nPen) {
		penWidth = nPen;
		penWidthLabel.setVal(Integer.toString(nPen));
	}

	// for text fields
	public void holeDistField(String dist_a) {
		if (activeHole != null) {
			// Input is a percent, so 75 becomes 0.75.
			float dist = Float.parseFloat(dist_a)/100.0f;
			activeHole.setDist(dist);
		}
	}

	public void penDistFromCenter(float penDist) {
		// E.g. slider value 75 gives penDist 0.75, and the label shows the truncated integer.
		this.penDist = penDist/100.0f;
		simHoleDistLabel.setVal(Integer.toString((int) penDist));
	}

	// to sync the menu input of gear stuff with activated gears in the
	// background
	public void activeToGlobal() {
		// Copies the selected gear's kind, radius in pixels and tooth count into the menu-side
		// values.
		if (active != null) {
			geartype = active.is_inner;
			gearRadius = active.r;
			numTeeth = active.num_teeth;
		}
	}

	/**
	 * Mirrors the field initializers so every new gear starts from the same defaults.
	 */
	public void resetParams() {
		// reset parameters to default values
		geartype = true;
		gearRadius = 100;
		numTeeth = 52;
		toothWidth = 10;
		toothHeight = 5;
		byRadius = false;
	}

	public void activeToSliders() {

		// set shape params to respect inner/outer status of active gear
		if (active != null) {
			Toggle t = (Toggle) cp5.getController("outOrInSelector");
			// Broadcast is off while setting the toggle so outOrInSelector is not called back;
			// otherwise setGearType would run again and, for an outer gear, drop its holes.
			t.setBroadcast(false);
			t.setValue(active.is_inner);
			t.setBroadcast(true);
		}
	}

	public void drawHoleParams() {

		if (activeHole != null) {
			// Distance label sits three quarters of the way from the gear center to the hole along
			// the hole's angle; e.g. rdist 0.5 on r 100 places it 37.5 pixels out.
			holeDistLabel.setPosition(fromPolar(activeHole.gear.x,
					activeHole.gear.y, (activeHole.rdist*activeHole.gear.r)/4*3,
					activeHole.theta));
			// Shown as a percent with one decimal, e.g. rdist 0.5 displays as 50.0.
			holeDistLabel.setVal(decimalFormat.format(activeHole.rdist*100));
			holeDistLabel.setActive(true);
			holeDistLabel.draw();

			// Angle label sits at a fifth of the radius, a quarter turn clockwise from the hole
			// direction, so the two labels do not overlap.
			holeAngleLabel.setPosition(fromPolar(activeHole.gear.x,
					activeHole.gear.y, activeHole.gear.r/5.0f,
					activeHole.theta-PI/2));
			holeAngleLabel.setVal(decimalFormat.format(degrees(activeHole.theta)));
			holeAngleLabel.setActive(true);
			holeAngleLabel.draw();
		}
	}

	public void hideHoleParams() {
		holeDistLabel.setActive(false);
		holeAngleLabel.setActive(false);
	}

	public void drawGearParams() {
		// show number of teeth and radius of the active gear
		if (active != null) {
			// Tooth label is placed above the gear, beyond the top edge of its resize box.
			numTeethLabel.setPosition(active.x-active.r/4, active.y-active.r
					-active.resizingBox.offset);
			numTeethLabel.setVal(Integer.toString(active.num_teeth));
			numTeethLabel.setActive(true);
			numTeethLabel.draw();

			gearRadiusLabel.setPosition(active.x+active.r/32, active.y
					-active.r/32);
			// Radius is shown in inches; e.g. 100.3 pixels displays as 1.4.
			gearRadiusLabel.setVal(decimalFormat.format(inches(active.r)));
			gearRadiusLabel.setActive(true);
			gearRadiusLabel.draw();

		}
	}

	public void hideGearLabels() {
		numTeethLabel.setActive(false);
		gearRadiusLabel.setActive(false);
	}

	/**
	 * Commits the selected field: the field object picks the branch, bad numbers are dropped
	 * without change, and the field is always deselected at the end.
	 */
	public void sendText() {
		if (activeText != null) {
			// triggered by mouse click or enter
			if (activeText == holeDistLabel) {
				if (activeHole != null) {
					try {
						float tmp = Float.parseFloat(activeText.finalVal())/100.0f;
						activeHole.setDist(tmp);
					}
					catch (NumberFormatException e) {
						// Do nothing if it's a non-supported format
					}
				}
			}
			else if (activeText == holeAngleLabel) {
				if (activeHole != null) {
					try {
						// Degrees above 360 are reduced first, then converted to radians.
						float tmp = fmod(Float.parseFloat(activeText.finalVal()),
								360.0f);
						activeHole.setTheta(radians(tmp));
					}
					catch (NumberFormatException e) {
						// Do nothing if it's a non-supported format
					}
				}
			}
			else if (activeText == numTeethLabel) {
				if (active != null) {
					try {
						int tmp = Integer.parseInt(activeText.finalVal());
						// The radius label is refreshed because setting the teeth recomputes the
						// radius.
						active.setNumTeeth(tmp);
						gearRadiusLabel.setVal(decimalFormat.format(
								inches(active.r)));
					}
					catch (NumberFormatException e) {
						// Do nothing if it's a non-supported format
					}
				}
			}
			else if (activeText == gearRadiusLabel) {
				if (active != null) {
					try {
						// Typed inches become pixels; both labels are refreshed since compute()
						// snaps the radius and may change the tooth count.
						float tmp = Float.parseFloat(activeText.finalVal())*dpi;
						active.setRadius(tmp);
						gearRadiusLabel.setVal(decimalFormat.format(
								inches(active.r)));
						numTeethLabel.setVal(Integer.toString(active.num_teeth));
					}
					catch (NumberFormatException e) {
						// Do nothing if it's a non-supported format
					}
				}
			}
			
			else if (activeText == outerNumTeethLabel) {
				// Drawing-tab fields go through their slider, so the slider callback applies the
				// value and rewrites the label.
				Slider tmpSlider = (Slider) (cp5.getController(
						"outerToothNumSlider"));
				try {
					int tmp = Integer.parseInt(activeText.finalVal());
					// Setting the slider first means computePetals below sees the new tooth count.
					tmpSlider.setValue(tmp);
					computePetals();
				}
				catch (NumberFormatException e) {
					// Do nothing if it's a non-supported format
				}
			}
			else if (activeText == innerNumTeethLabel) {
				Slider tmpSlider = (Slider) (cp5.getController(
						"innerToothNumSlider"));
				try {
					int tmp = Integer.parseInt(activeText.finalVal());
					tmpSlider.setValue(tmp);
					computePetals();
				}
				catch (NumberFormatException e) {
					// Do nothing if it's a non-supported format
				}
			}
			
			else if (activeText == simHoleDistLabel) {
				Slider tmpSlider = (Slider) (cp5.getController(
						"penDistFromCenter"));
				try {
					int tmp = Integer.parseInt(activeText.finalVal());
					tmpSlider.setValue(tmp);
					computePetals();
				}
				catch (NumberFormatException e) {
					// Do nothing if it's a non-supported format
				}
			}
			else if (activeText == simSpeedLabel) {
				Slider tmpSlider = (Slider) (cp5.getController(
						"rotationSpeedSlider"));
				try {
					float tmp = Float.parseFloat(activeText.finalVal());
					tmpSlider.setValue(tmp);
				}
				catch (NumberFormatException e) {
					// Do nothing if it's a non-supported format
				}
			}
			else if (activeText == penWidthLabel) {
				Slider tmpSlider = (Slider) (cp5.getController(
						"penWidthSlider"));
				try {
					int tmp = Integer.parseInt(activeText.finalVal());
					tmpSlider.setValue(tmp);
				}
				catch (NumberFormatException e) {
					// Do nothing if it's a non-supported format
				}
			}
			
			// Deselecting also clears the typed buffer.
			activeText.setSelected(false);
			activeText = null;
		}
	}

	/**
	 * While a field is selected only digits, '.', backspace and enter are handled; otherwise
	 * backspace deletes the selection and space toggles the animation on the drawing tab.
	 */
	public void keyPressed() {
		if (activeText != null) {
			// Non-short-circuit | on booleans is equivalent here; each comparison is cheap and has
			// no side effects.
			if (key == '0' | key == '1' | key == '2' | key == '3' | key == '4'
					| key == '5' | key == '6' | key == '7' | key == '8'
					| key == '9' | key == '.') {
				activeText.editVal(key);
			}
			else if (key == BACKSPACE) {
				activeText.deleteOne();
			}
			else if ((key == ENTER) | (key == RETURN)) {
				sendText();
			}
		}
		else {
			if (key == BACKSPACE) {
				// to delete the selected gear
				deleteActive();
			}
			else if (key == ' ' && cp5.getTab("simulator").isActive()) {
				if (paused) {
					play();
				}
				else {
					pause();
				}
			}
		}
	}

	/**
	 * The mouseReleased flag tells the next drag to capture a fresh grab offset.
	 */
	public void mouseReleased() {
		mouseReleased = true;
		clickLocked = false;
		isResizing = false;
	}

	/**
	 * Order matters: the press locks hover updates, any open field is committed, and only then is
	 * the click handled as a double or single click.
	 */
	public void mousePressed() {

		// Freezes highlighting until release so the selection cannot change in the middle of a
		// drag.
		clickLocked = true;

		// finish entering an old text field if there is a click outside of it
		if (activeText != null) {
			// Clicking anywhere outside the field commits it, the same as pressing enter.
			if (!activeText.isOver()) {
				sendText();
			}
		}

		// Double click: a text field is selected for editing, empty canvas on the gear tab gets a
		// new gear, and a spot inside a gear's tooth roots gets a new hole.
		if (mouseEvent.getClickCount() == 2) {
			// is it over a textfield? if it is, double click results in
			// selecting
			// the whole thing
			TextField tmp = overText();
			if (tmp != null) {
				tmp.setSelected(true);
				activeText = tmp;
			}
			else if (highlighted == null && !overMenu() //
					&& cp5.getTab("default").isActive()) {
				// not over a previously existing gear, so add one
				resetParams();

				// The new gear is centered on the mouse with the reset defaults.
				GearedCircle gear = new GearedCircle(mouseX, mouseY, //
						numTeeth, gearRadius, //
						toothWidth, toothHeight, //
						gearshape, //
						geartype, //
						byRadius);

				gears.add(gear);
				// make the new gear the active one
				if (active != null) {
					active.inactiveColor();
				}
				active = gear;
				active.activeColor();
				showGearParams();

			}
			// otherwise, if the click is well inside the highlighted gear,
			// add a hole to it
			else if (highlighted != null
					&& highlighted.distFromCenter(mouseX, mouseY) < (highlighted.r
							-highlighted.tooth_h) && cp5.getTab("default").isActive()) {
				if (active != null) {
					active.inactiveColor();
					active = null;
				}
				// The hole is placed exactly at the click; the gear is deselected so the new hole
				// becomes the only selection.
				SpiroHole tmpHole = highlighted.addHoleXY(mouseX, mouseY);
				if (activeHole != null) {
					activeHole.inactiveColor();
				}
				activeHole = tmpHole;
				activeHole.activeColor();
			}
		}
		else {
			if (overText() == null && cp5.getTab("default").isActive()) {
				// check if you toggled off a gear
				if (active != null && !overMenu() && !active.checkOver()) {
					// Clicking off the selected gear or hole deselects it; the gear is checked
					// first, so only one of the two is cleared per click.
					active.inactiveColor();
					active = null;
				}
				else if (activeHole != null && !overMenu()
						&& !activeHole.checkOver() && cp5.getTab("default").isActive() ) {
					activeHole.inactiveColor();
					activeHole = null;
				}

				// activate the highlighted hole or gear
				if (highlightedHole != null) {
					// A hovered hole wins over its gear, and selecting it clears any gear
					// selection.
					if (active != null) {
						active.inactiveColor();
						active = null;
					}
					if (activeHole != null) {
						activeHole.inactiveColor();
					}
					activeHole = highlightedHole;
					activeHole.activeColor();
					// Grab offset for a following drag.
					xOffset = mouseX-activeHole.x;
					yOffset = mouseY-activeHole.y;

				}
				else if (highlighted != null && highlighted != active) {
					if (active != null) {
						active.inactiveColor();
					}
					active = highlighted;
					active.activeColor();
					activeToGlobal();
					activeToSliders();
					showGearParams();
					// Grab offset so the gear moves relative to where it was clicked.
					xOffset = mouseX-active.x;
					yOffset = mouseY-active.y;

				}
			}
		}
	}

	/**
	 * Tells whether the mouse is right of the canvas, over the side panel of the current tab.
	 */
	public boolean overMenu() {
		// menu is inside the full screen, so compare to the relevant
		// boundaries
		if (cp5.getTab("default").isActive()) {
			// gear maker tab
			if (mouseX > page_w) {
				// The gear tab's panel starts past page_w, 792 pixels.
				return true;
			}
			return false;
		}
		else{
			// the simulator canvas is page_h wide
			if (mouseX > page_h) {
				// The drawing tab's canvas is square, so its panel starts past page_h, 612 pixels.
				return true;
			}
			return false;
		}
	}

	public void mouseDragged() {
		if (active != null && !(overMenu())) {
			// Resizing stays on until release, even when the cursor leaves the handle.
			if (isResizing) {
				active.setRadiusByMouse();
			}
			else if (active.resizingBox.isOver()) {
				// The first drag event on a handle only switches on resizing; the radius starts
				// changing on the next event.
				isResizing = true;
			}
			else {
				// on the first press, measure the difference between the mouse
				// coordinate and center. then preserve that for as long as the
				// mouse goes down.

				if (mouseReleased) {
					// A new offset is captured once per press, the first drag after a release.
					xOffset = mouseX-active.x;
					yOffset = mouseY-active.y;
					mouseReleased = false;
				}
				// Moving keeps the grab point under the cursor.
				active.setCenter(mouseX-xOffset, mouseY-yOffset);
			}
		} // end of active gear dragging

		else if (activeHole != null && !(overMenu())) {

			if (mouseReleased) {
				xOffset = mouseX-activeHole.x;
				yOffset = mouseY-activeHole.y;

				mouseReleased = false;
			}

			// Holes follow the mouse in polar terms around their own gear rather than by offset.
			activeHole.setDistByMouse();
		}
	}

	/**
	 * The toggle reports 1 for inner and 0 for outer.
	 */
	public void outOrInSelector(int theID) {
		geartype = (theID == 1);
		if (active != null) {
			active.setGearType(geartype);
		}
	}

	/**
	 * Toggle and duplicate and delete buttons are hidden and shown together.
	 */
	public void hideGearParams() {
		cp5.getController("outOrInSelector").hide();
		cp5.getController("duplicateGearButton").hide();
		cp5.getController("deleteGearButton").hide();
	}

	public void showGearParams() {
		cp5.getController("outOrInSelector").show();
		cp5.getController("duplicateGearButton").show();
		cp5.getController("deleteGearButton").show();
	}

	/**
	 * Per frame: draw the labels, advance and trace the pen when running, composite the buffer,
	 * place and draw both gears, then stop after a full pattern.
	 */
	public void drawSimulatorForeground() {
		outerNumTeethLabel.draw();

		innerNumTeethLabel.draw();
		simHoleDistLabel.draw();
		simSpeedLabel.draw();
		penWidthLabel.draw();

		// While paused nothing advances, but the gears and buffer are still drawn so slider
		// changes show at once.
		if (!paused) {
			outer_angle += radians_per_frame;
			// Rolling without slipping: the inner gear turns by the teeth ratio less its orbit;
			// e.g. 125/30 teeth after 2 degrees (0.0349 rad) gives 0.0349*4.167 - 0.0349 = 0.1105
			// rad.
			inner_angle = (outer_angle*outer.num_teeth)/inner.num_teeth
					-outer_angle;
			// The first hole is the pen, added by createDrawingGears.
			SpiroHole penHole = inner.holes.get(0);
			penHole.updateCenter();
			// Negative so the hole turns clockwise on screen as the inner gear orbits
			// counterclockwise.
			penHole.setTheta(-1*inner_angle);
			drawnLine.beginDraw();
			drawnLine.strokeWeight(penWidth);

			// With the pen up the buffer still opens and closes, but nothing is drawn.
			if (penOn && drawnLine != null) {
				drawnLine.stroke(penColor);
				// get the current position of the pen
				PVector thisPoint = fromPolar(inner.x, inner.y, //
						inner.holes.get(0).rdist*inner.r, inner.holes.get(0).theta);

				if (penChanged) {
					// start a new line at the current point instead of
					// connecting to the previous one
					prevPoint = thisPoint;
					penChanged = false;
				}

				// Short straight segments between frames approximate the curve; a larger speed
				// makes the segments longer.
				drawnLine.line(prevPoint.x, prevPoint.y, //
						thisPoint.x, thisPoint.y);
				prevPoint = thisPoint;

			}
			drawnLine.endDraw();

		}
		// The buffer stays hidden until the first stroke exists.
		if (prevPoint != null && drawnLine != null) {
			image(drawnLine, 0, 0);
		}
		// g is the main canvas, so the gears are drawn straight to the screen.
		outer.draw(g);
		// The inner gear touches the ring from inside, with its center at outer.r - inner.r; e.g.
		// 199.0 - 47.8 = 151.1 pixels out.
		inner.setCenter(fromPolar(outer.x, outer.y, outer.r-inner.r, outer_angle));
		inner.setTheta(-1*inner_angle);
		// Reapplies the pen slider to the pen hole every frame.
		inner.holes.get(0).setDist(penDist);
		inner.draw(g);

		// draw the rotation marker of the inner gear
		line(inner.x, inner.y, fromPolar(inner.x, inner.y, inner.r,
				-1*inner_angle).x, fromPolar(inner.x, inner.y, inner.r,
				-1*inner_angle).y);

		// Stops once the orbit since the last reset reaches numberOfTurns full laps, with one step
		// of margin; e.g. 6 laps is 12*PI radians, and pause() resets the counter for the next
		// run.
		if (!paused && (outer_angle-innerTurnCounter-(radians_per_frame))
				/TWO_PI >= numberOfTurns) {
			pause();
		}
		drawPetalsAndLaps();
	}

	/**
	 * Drawn in the side panel at a fixed offset past page_w.
	 */
	public void drawPetalsAndLaps() {
		text("Number of petals: " + numberOfPetals, page_w+30+20, 110);

		text("Number of laps inside outer gear: " + numberOfTurns, page_w+30+20, 150);
	}

	/**
	 * Black window, then a panel-colored fill for everything below the 30-pixel tab strip.
	 */
	public void drawBackground() {
		background(0);

		// control banner stuff
		fill(ControlP5.CP5BLUE.getActive());
		noStroke();
		rect(0, 30, width, height);
	}

	/**
	 * Draws the paper, a quarter-inch and one-inch grid, the side panel and a first-use hint that
	 * depends on the gear list.
	 */
	public void drawGearMakerBackground() {
		// off white background for canvas
		fill(255);
		stroke(0);
		int bg_stroke_weight = 1;
		strokeWeight(bg_stroke_weight);
		// Paper sits at (30, 60) and is 792 by 612 pixels, the page at 72 dpi.
		rect(border, border+tab_h, page_w, page_h);

		// blue hatch marks to correlate with paper
		stroke(0, 0, 255, 50);
		int hatch_divisor = 4;
		// 72 / 4 gives a light line every 18 pixels, a quarter inch.
		int hatch_offset = dpi/hatch_divisor;
		for (int i = hatch_offset+border; i < border+page_w; i +=
				hatch_offset) {
			line(i, border+tab_h, i, border+tab_h+page_h);
		}

		for (int i = border+tab_h+hatch_offset; i < border+tab_h+page_h;
				i += hatch_offset) {
			line(border, i, border+page_w, i);
		}

		// black inch grid to hint at size and get people to line things
		// up
		stroke(0, 50);
		// Darker line every 72 pixels marks whole inches.
		for (int i = dpi+border; i < border+page_w; i += dpi) {
			line(i, border+tab_h, i, border+tab_h+page_h);
		}

		for (int i = border+tab_h+dpi; i < border+tab_h+page_h; i += dpi) {
			line(border, i, border+page_w, i);
		}

		// background for menu
		stroke(0);
		fill(200, 230);
		rectMode(CORNERS);
		rect(page_w+3*border, border+tab_h, width-border, height-border);

		// make the menu header a different color
		fill(ControlP5.CP5BLUE.getBackground());
		rect(page_w+3*border, border+tab_h, width-border, 69);

		rectMode(CORNER);
		// Hints: no gears asks for a double-click, one inner gear without holes asks for a hole,
		// and one untouched hole asks for a drag.
		if (gears.size() <= 0) {
			fill(0, 200);
			textFont(font, 20);
			textAlign(CENTER);
			text("Double click to draw a gear!", page_w/2+border, page_h/2
					+40);
		}
		else if (gears.size() == 1) {
			// Only inner gears can hold holes, so the hole hint is skipped for an outer gear.
			if (gears.get(0).holes.size() <= 0 && gears.get(0).is_inner) {
				fill(0, 200);
				textFont(font, 20);
				textAlign(CENTER);
				GearedCircle gear = gears.get(0);

				text("Double click on the gear\n to add a hole!", gear.x,
						gear.y+gear.r+40);
			}
			else if (gears.get(0).holes.size() == 1 && gears.get(0).holes.get(0).isNew) {
				fill(0, 200);
				textFont(font, 20);
				textAlign(CENTER);
				GearedCircle gear = gears.get(0);
				text("Click and drag on a hole or gear to move it.", gear.x, //
						gear.y+gear.r+40);

			}

		}
	}

	/**
	 * Draws the square drawing canvas and three side panels, each with a thin header strip.
	 */
	public void drawSimulatorBackground() {
		// background for canvas/object-making area
		fill(255);
		stroke(0);
		int bg_stroke_weight = 1;
		strokeWeight(bg_stroke_weight);
		// The canvas is page_h pixels on each side, matching the limit in overMenu.
		rect(border, border+tab_h, page_h, page_h);

		stroke(0);
		fill(200, 230);

		rect(page_h+3*border, border+tab_h, 
				width-page_h-4*border, 120);
		rect(page_h+3*border, 180+tab_h, 
				width-page_h-4*border, 330);
		rect(page_h+3*border, 540+tab_h, 
				width-page_h-4*border, 100);
		
		// make the menu a different color
		fill(ControlP5.CP5BLUE.getBackground());
		// Header strips are 9 pixels tall, drawn over the top of each panel.
		int inner_top_h = 9;
		rect(page_h+3*border, border+tab_h, 
				width-page_h-4*border, inner_top_h);
		rect(page_h+3*border, 180+tab_h, 
				width-page_h-4*border, inner_top_h);
		rect(page_h+3*border, 540+tab_h, 
				width-page_h-4*border, inner_top_h);
	}

	/**
	 * Play and pause buttons share one position; only the one for the next action is visible.
	 */
	public void play() {
		cp5.getController("playButton").hide();
		// make the button for pausing visible
		cp5.getController("pauseButton").show();
		paused = false;
	}

	public void pause() {
		cp5.getController("pauseButton").hide();
		// make the button for playing visible
		cp5.getController("playButton").show();
		paused = true;
		// Recomputing resets the lap counter, so the next play runs a whole pattern before
		// stopping.
		computePetals();
	}

	public void playButton() {
		play();
	}

	public void pauseButton() {
		pause();
	}

	/**
	 * Clears to fully transparent, hides the buffer again and forces the next stroke to start
	 * fresh.
	 */
	public void clearScreenButton() {
		drawnLine.background(0, 0); // set transparent
		prevPoint = null;
		penChanged = true;
		computePetals();
	}

	
	public void stepForwardButton() {
		// do nothing
	}
	
	public void stepBackButton() {
		// do nothing
	}

	
	/**
	 * Deselects every color swatch and lifts the pen so no stroke is drawn until a color is
	 * picked.
	 */
	public void penButton() {
		// turn off all penColorSelector Radio Buttons
		((RadioButton) cp5.getGroup("penColorSelector")).deactivateAll();
		penOn(false);
	}

	public void drawingExportButton() {
		// The PNG takes the page size, while drawnLine is 200 pixels taller, so only the top
		// page_w by page_h region is saved.
		png = createGraphics((int) page_w, //
				(int) page_h, //
				"processing.core.PGraphicsJava2D", //
				"drawing.png");
		png.beginDraw();
		// draw the stuff you want to export
		if (prevPoint != null) {
			png.image(drawnLine, 0, 0);
		}
		png.endDraw();
		
		// The name records both tooth counts, e.g. drawing_125_30___ followed by the timestamp.
		png.save("drawing_" + outer.num_teeth + "_" + inner.num_teeth +
				"___" + timestamp() + ".png");

	}

	public void penColorSelector(int theValue) {
		// A value of -1 lifts the pen; any item value selects that swatch's active color.
		if (theValue == -1) {
			penOn(false);
		}
		else {
			penOn(true);
			penColor = ((RadioButton) cp5.getGroup("penColorSelector"))//
					.getItem(theValue)//
					.getColor().getActive();
		}
	}

	/**
	 * Lifting the pen sets penChanged so lowering it later does not draw a line across the gap.
	 */
	public void penOn(boolean bool) {
		penOn = bool;
		if (!penOn) {
			// start a new line when the pen goes down again
			penChanged = true;
		}
	}

	/**
	 * Affects only gears created afterwards.
	 */
	public void gearShapeSelector(int theValue) {

		gearshape = theValue;

	}

	/**
	 * Builds both tabs' controls; textfields must already exist, and each drawing-tab label is
	 * created before its slider so the slider callbacks can update it.
	 */
	public void createMenu() {
		// Controllers named after public methods of this sketch are wired to those methods by
		// ControlP5.
		cp5 = new ControlP5(this);

		// standard initialization
		PFont font = createFont("Verdana", 10);

		cp5.setControlFont(font);

		// tabs
		int tab1_w = 130;

		// The drawing tab is added with id 2 and the built-in default tab becomes the gear tab
		// with id 1; the active tab decides which half draw() renders.
		cp5.addTab("simulator") //
				.setColorLabel(color(255))//
				.setLabel("make drawings")//
				.activateEvent(true)//
				.setId(2)//
				.bringToFront() // draw on top
				.setHeight(tab_h)//
				.setWidth(tab1_w)//
				.getCaptionLabel()//
				.setFont(createFont("Verdana", 16))//
				.toUpperCase(false);

		int tab2_w = 105;

		cp5.getTab("default").activateEvent(true)//
				.setLabel("make gears")//
				.setId(1)//
				.setHeight(tab_h)//
				.setWidth(tab2_w)//
				.getCaptionLabel()//
				.setFont(createFont("Verdana", 16))//
				.toUpperCase(false);

		int button_h = 40;

		// text fields (are effectively buttons) for passing paramaters to the
		// simulator
		outerNumTeethLabel = new TextField(page_h+3*border+20, border+tab_h //
				+ 185, //
				createFont("arial", 20), createFont("arial", 14), //
				Integer.toString(OUTER_START), "", //
				color(0), color(0), color(175, 175, 175), color(0, 255, 255));
		// Each label's baseline sits just above its slider so the number reads as the slider's
		// value.
		innerNumTeethLabel = new TextField(page_h+3*border+20,
				border+tab_h+230, createFont("arial", 20),
				createFont("arial", 18), Integer.toString(INNER_START),
				"", color(0), color(0), color(175, 175, 175),
				color(0, 255, 255));
		simHoleDistLabel = new TextField(page_h+3*border+110,
				border+tab_h+275, createFont("arial", 20),
				createFont("arial", 18), Integer.toString(PENDIST_START),
				"", color(0), color(0), color(175, 175, 175),
				color(0, 255, 255));
		
		simSpeedLabel = new TextField(page_h+3*border+170,
				border+tab_h+435, createFont("arial", 20),
				createFont("arial", 18), "5",
				"", color(0), color(0), color(175, 175, 175),
				color(0, 255, 255));
		
		penWidthLabel = new TextField(page_h+3*border+20, border+tab_h+385, //
				createFont("arial", 20),
				createFont("arial", 18), //
				Integer.toString(PEN_WIDTH_START),//
				"", color(0), color(0), color(175, 175, 175),
				color(0, 255, 255));
		
		// Drawing-tab fields are always clickable; the gear-tab fields are only activated while
		// something is selected.
		outerNumTeethLabel.setActive(true);
		innerNumTeethLabel.setActive(true);
		simHoleDistLabel.setActive(true);
		simSpeedLabel.setActive(true);
		penWidthLabel.setActive(true);
		
		// Registering them lets overText and double-click editing find them.
		textfields.add(outerNumTeethLabel);
		textfields.add(innerNumTeethLabel);
		textfields.add(simHoleDistLabel);
		textfields.add(simSpeedLabel);
		textfields.add(penWidthLabel);

		// Slider names match the callback methods above; its hidden value label is replaced by the
		// editable TextField.
		cp5.addSlider("outerToothNumSlider")//
				.setPosition(page_h+3*border+20, border+tab_h+190)//
				.setSize(sr_menu_w, 15)//
				.setRange(SMALLEST_NUM_TEETH, 200) // 8 is the smallest allowed number of teeth
				.setValue(OUTER_START)//
				.setLabel("outer gear teeth")//
				.setSliderMode(Slider.FLEXIBLE)//
				.moveTo("simulator")//
				.getCaptionLabel()//
				.align(LEFT, 12)//
				.setPaddingX(40)//
				.setFont(createFont("Arial", 12))//
				.toUpperCase(false)//
				.setColor(0);

		// The ControlP5 value label is hidden because the TextField shows the number instead.
		cp5.getController("outerToothNumSlider").getValueLabel().hide();

		cp5.addSlider("innerToothNumSlider")//
				.setPosition(page_h+3*border+20, border+tab_h+235)//
				.setSize(sr_menu_w, 15)//
				.setRange(SMALLEST_NUM_TEETH, 200) // 8 is the smallest allowed number of teeth
				.setValue(INNER_START)//
				.setLabel("inner gear teeth")//
				.setSliderMode(Slider.FLEXIBLE)//
				.moveTo("simulator")//
				.getCaptionLabel()//
				.align(LEFT, 12)//
				.setPaddingX(40)//
				.setFont(createFont("Arial", 12))//
				.toUpperCase(false)//
				.setColor(0);

		cp5.getController("innerToothNumSlider").getValueLabel().hide();

		// Range is a percent of the inner radius, divided by 100 in the callback.
		cp5.addSlider("penDistFromCenter")//
				.setPosition(page_h+3*border+20, border+tab_h+280)//
				.setSize(sr_menu_w, 15)//
				.setRange(0, 100)//
				.setValue(PENDIST_START)//
				.setLabel("pen point is at                 percent of radius")//
				.setSliderMode(Slider.FLEXIBLE)//
				.moveTo("simulator")//
				.getCaptionLabel()//
				.align(LEFT, 12)//
				.setPaddingX(0)//
				.setFont(createFont("Arial", 12))//
				.toUpperCase(false)//
				.setColor(0);

		cp5.getController("penDistFromCenter").getValueLabel().hide();

		// Degrees per frame, converted to radians in rotationSpeedSlider.
		cp5.addSlider("rotationSpeedSlider")//
				.setPosition(page_h+3*border+170, border+tab_h+440)//
				.setSize(250, 15)//
				.setRange(0.0f, 6.0f)//
				.setValue(SPEED_START)//
				.setLabel("speed (degrees moved per frame)")//
				.setSliderMode(Slider.FLEXIBLE)//
				.moveTo("simulator")//
				.getCaptionLabel()//
				.align(LEFT, 12)//
				.setPaddingX(35)//
				.setFont(createFont("Arial", 12))//
				.toUpperCase(false)//
				.setColor(0);

		cp5.getController("rotationSpeedSlider").getValueLabel().hide();

		cp5.addSlider("penWidthSlider")//
			.setPosition(page_h+3*border+20, border+tab_h+390)//
			.setSize(sr_menu_w, 15)//
			.setRange(1, 40)//
			.setValue(PEN_WIDTH_START)//
			.setLabel("pen width in pixels")//
			.setSliderMode(Slider.FLEXIBLE)//
			.moveTo("simulator")//
			.getCaptionLabel()//
			.align(LEFT, 12)//
			.setPaddingX(35)//
			.setFont(createFont("Arial", 12))//
			.toUpperCase(false)//
			.setColor(0);

		cp5.getController("penWidthSlider").getValueLabel().hide();

		// Clears the drawing buffer without touching the gears.
		cp5.addButton("clearScreenButton") //
			.setPosition(page_h+3*border+20, border+tab_h+420)//
			.setLabel("Clear screen")//
			.updateSize()//
			.setSize(120, 40) //
			.moveTo("simulator") //
			.getCaptionLabel()//
			.setFont(createFont("Arial", 14))//
			.toUpperCase(false)//
			.align(CENTER, CENTER);

		// The PDF export is placed on the gear tab, the others on the drawing tab.
		cp5.addButton("exportButton") //
			.setPosition(page_h+3*border+250, height-2*border-50) //
			.setSize(150, 50) //
			.setLabel("Export PDF (cut file)") //
			.moveTo("default") //
			.getCaptionLabel()
			.setFont(createFont("Arial", 14))
			.toUpperCase(false)
			.align(CENTER, CENTER);

		// Sends the current drawing gears to the gear maker.
		cp5.addButton("copyToGearMakerButton") //
				.setPosition(page_h+3*border+20, //
						border+tab_h+540) //
				.setSize(190, 50) //
				.setLabel("Copy gears to gear maker") //
				.moveTo("simulator") //
				.getCaptionLabel() //
				.setFont(createFont("Arial", 14)) //
				.toUpperCase(false) //
				.align(CENTER, CENTER);

		cp5.addButton("drawingExportButton") //
				.setPosition(page_h+3*border+250, //
						border+tab_h+540) //
				.setSize(190, 50) //
				.setLabel("Export PNG (drawing file)") //
				.moveTo("simulator") //
				.getCaptionLabel() //
				.setFont(createFont("Arial", 14)) //
				.toUpperCase(false) //
				.align(CENTER, CENTER);

		// Shown and hidden with the gear controls by showGearParams and hideGearParams.
		cp5.addButton("deleteGearButton") //
				.setPosition(page_w+3*border+140, //
						border+tab_h+120)//
				.setSize(70, button_h) //
				.setLabel("Delete") //
				.moveTo("default") //
				.getCaptionLabel() //
				.setFont(createFont("Arial", 14)) //
				.toUpperCase(false) //
				.align(CENTER, CENTER);

		cp5.addButton("duplicateGearButton") //
				.setPosition(page_w+3*border+30, border+tab_h+120) //
				.setSize(80, button_h) //
				.setLabel("Duplicate") //
				.moveTo("default") //
				.getCaptionLabel() //
				.setFont(createFont("Arial", 14)) //
				.toUpperCase(false) //
				.align(CENTER, CENTER);

		// Starts on true, matching geartype's default of inner gears.
		cp5.addToggle("outOrInSelector") //
				.setPosition(page_w+3*border+30, //
						border+tab_h+30)//
				.setSize(60, 30)//
				.setValue(true)//
				.setMode(100) // switch style
				.setLabel("Inner/Outer gear") //
				.moveTo("default");

		cp5.getController("outOrInSelector") //
			.getCaptionLabel() //
			.setFont(createFont("Arial", 14)) //
			.toUpperCase(false) //
			.setColor(0);

		// this button lifts the pen
		cp5.addButton("penButton") //
			.setPosition(page_h+3*border+360, border+tab_h+315) //
			.setLabel("Pen up") //
			.updateSize()//
			.setSize(60, button_h) //
			.moveTo("simulator") //
			.getCaptionLabel() //
			.setFont(createFont("Arial", 14)) //
			.toUpperCase(false) //
			.align(CENTER, CENTER);

		// Six items whose values 0 to 5 reach penColorSelector; the pen color is read back from
		// each item's active color.
		RadioButton rButton = cp5.addRadioButton("penColorSelector") //
				.setPosition(page_h+3*border+20, //
						border+tab_h+310)//
				.setSize(50, 50) //
				.setItemsPerRow(7) //
				.setSpacingRow(100) //
				.addItem("red", 0) //
				.addItem("orange", 1) //
				.addItem("yellow", 2) //
				.addItem("green", 3) //
				.addItem("blue", 4) //
				.addItem("purple", 5) //
				.hideLabels() //
				.moveTo("simulator"); //

		// Each call sets one swatch's colors; the active color doubles as the pen color.
		setRadioButtonColor(rButton, 0, color(255, 10, 10));
		setRadioButtonColor(rButton, 1, color(232, 133, 12));
		setRadioButtonColor(rButton, 2, color(232, 225, 12));
		setRadioButtonColor(rButton, 3, color(7, 129, 21));
		setRadioButtonColor(rButton, 4, color(3, 46, 255));
		setRadioButtonColor(rButton, 5, color(157, 3, 255));

		// select red to start
		rButton.activate(0);

		// get the color of the radio button for drawing
		penColor = rButton.getItem(0).getColor().getActive();

		// this button starts/plays the animation
		cp5.addButton("playButton") //
				.setPosition(page_h+3*border+20, border+tab_h) //
				.setImages(loadImage("play.png"),
						loadImage("play.png"),
						loadImage("play.png")) //
				.updateSize()//
				.moveTo("simulator"); //

		// this button pauses/stops the animation
		cp5.addButton("pauseButton") //
				.setPosition(page_h+3*border+20, border+tab_h) //
				.setImages(loadImage("pause.png"),
						loadImage("pause.png"), //
						loadImage("pause.png")) //
				.updateSize()//
				.hide() //
				.moveTo("simulator"); //

		// Gear-tab labels start inactive and are positioned each frame by drawHoleParams and
		// drawGearParams.
		holeDistLabel = new TextField(100, 100, //
				createFont("arial", 18), //
				createFont("arial", 14), "10", "% of radius", //
				color(255, 0, 0), color(0), //
				color(175, 175, 175), //
				color(0, 255, 255) //
				);

		holeAngleLabel = new TextField(150, 150, //
				createFont("arial", 18), //
				createFont("arial", 14), "90", "\u00b0", //
				color(0, 0, 255), color(0), //
				color(175, 175, 175), //
				color(0, 255, 255) //
				);
		// Registered so double-click editing and overText can find them.
		textfields.add(holeDistLabel);
		textfields.add(holeAngleLabel);

		// for labelling things that appear when gears are activated
		numTeethLabel = new TextField(100, 100, //
				createFont("arial", 22), createFont("arial", 18), "10",
				" teeth", //
				color(255, 0, 0), color(0), //
				color(175, 175, 175), //
				color(0, 255, 255));

		gearRadiusLabel = new TextField(150, 150, //
				createFont("arial", 18),
				createFont("arial", 14), "90", " inches", //
				color(255, 0, 0), color(0), //
				color(175, 175, 175), //
				color(0, 255, 255));

		textfields.add(numTeethLabel);
		textfields.add(gearRadiusLabel);
	}

	/**
	 * Background at alpha 50 when idle, foreground at alpha 150 on hover, and the full color when
	 * selected.
	 */
	public void setRadioButtonColor(RadioButton rButton, int index, int val) {
		// Use colorBackground for deactive
		// Use colorForeground for mouseover
		// Use colorActive for active
		int colorForeground = color(val, 150);
		int colorBackground = color(val, 50);
		rButton.getItem(index)
				.setColorBackground(colorBackground) //
				.setColorActive(val) //
				.setColorForeground( //
				colorForeground);

	}

	/**
	 * Returns the first active field under the mouse; inactive, hidden fields are skipped.
	 */
	public TextField overText() {
		for (int i = 0; i < textfields.size(); i++) {
			TextField tmp = textfields.get(i);
			if (tmp.isOver() && tmp.isActive()) {
				return tmp;
			}
		}
		return null;
	}

	/**
	 * True when any registered field is selected.
	 */
	public boolean isEnteringText() {
		for (int i = 0; i < textfields.size(); i++) {
			if (textfields.get(i).isSelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * On-canvas number field: val is the committed text, buffer holds keys typed since selection,
	 * and y is the text baseline, so the box extends upward by h.
	 */
	class TextField {
		float x, y;
		float w, h;
		PFont font, labelFont;
		String val, label;
		int margin = 2;
		int fieldcolor, labelcolor, highlightcolor, boxcolor;
		boolean active = false; // is clickable
		boolean selected = false; // selected for editing
		boolean editing = false; // a character has been pressed
		String buffer = "";

		/**
		 * The height estimate multiplies the width of 'a' (a fraction of the font size) by the
		 * size and by 1.7.
		 */
		TextField(float x, float y, PFont font, PFont labelFont,
				String val, String label, int fieldcolor, int labelcolor,
				int highlightcolor, int boxcolor) {
			this.x = x;
			this.y = y;
			this.font = font;
			this.labelFont = labelFont;
			this.val = val;
			this.label = label;
			this.fieldcolor = fieldcolor;
			this.highlightcolor = highlightcolor;
			this.labelcolor = labelcolor;
			this.boxcolor = boxcolor;
			// estimate the field height from the width of 'a'
			this.h = font.width('a')*font.getSize()*1.7f;
			this.updateWidth();
		}

		/**
		 * Draws the selection fill or a hover outline, then the value, then the label just after
		 * it at x + w.
		 */
		public void draw() {
			textAlign(LEFT);
			textFont(font);
			strokeWeight(1);

			if (isSelected()) {
				stroke(this.boxcolor);
				fill(this.highlightcolor);
				rect(x - margin, y - h, w + margin, h + margin);
			}

			// The hover outline is hidden while the mouse is held so it does not flicker during
			// drags.
			if (isOver() && !clickLocked) {
				stroke(this.boxcolor);
				noFill();
				rect(x - margin, y - h, w + margin, h + margin);
			}
			fill(this.fieldcolor);

			// Shows the typed buffer while editing, else the committed value.
			if (editing) {
				text(buffer, this.x, this.y);
			}
			else {
				text(this.val, this.x, this.y);
			}

			textFont(labelFont);
			fill(this.labelcolor);
			text(this.label, this.x + this.w, this.y);
		}

		public TextField setPosition(float x, float y) {
			this.x = x;
			this.y = y;
			return this;
		}

		public TextField setPosition(PVector vec) {
			return this.setPosition(vec.x, vec.y);
		}

		/**
		 * The width is recomputed so the label and hit box follow the new text.
		 */
		public TextField setVal(String val) {
			this.val = val;
			this.updateWidth();
			return this;
		}

		/**
		 * The first backspace starts editing with an empty buffer, so it clears the shown value;
		 * e.g. "52" displays as empty.
		 */
		public void deleteOne() {
			if (!editing) {
				this.buffer = "";
				this.editing = true;
			}
			if (this.buffer.length() > 0)
				this.buffer = this.buffer.substring(0, this.buffer.length() - 1);
		}

		/**
		 * The first key starts editing; the buffer was emptied by setSelected, so typing replaces
		 * the old value.
		 */
		public void editVal(char theChar) {
			if (!editing) {
				this.editing = true;
			}
			this.buffer += theChar;
		}

		/**
		 * An empty buffer falls back to the old value; val itself is not changed here, callers
		 * update it through setVal or a slider.
		 */
		public String finalVal() {
			if (editing && this.buffer.length() > 0) {
				this.editing = false;
				return this.buffer;
			}
			this.editing = false;
			return this.val;

		}

		public boolean isSelected() {
			return this.selected;
		}

		/**
		 * The hit box covers the value text only, not the label, from h plus the margin above the
		 * baseline down to the baseline.
		 */
		public boolean isOver() {

			if ((mouseX > this.x //
					&& mouseX < (this.x + w) + this.margin) //
					&& (mouseY > (this.y - h) - this.margin //
					&& mouseY < this.y)) {
				return true;
			}
			return false;
		}

		/**
		 * Selecting or deselecting clears any typed buffer.
		 */
		public void setSelected(boolean select) {
			selected = select;
			this.buffer = "";
		}

		public boolean isActive() {
			return this.active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		/**
		 * Sums the glyph widths scaled by the font size, giving the value's pixel width.
		 */
		public void updateWidth() {
			this.w = 0f;
			for (int i = 0; i < this.val.length(); i++)
				this.w += this.font.width(this.val.charAt(i))
						*this.font.getSize();
		}
	}

	/**
	 * Four square handles on the corners of a square enclosing the gear with a gap of offset; (x,
	 * y) is the bottom-left handle and the others add 2*(r + offset) in x and subtract it in y.
	 */
	class ResizingBox {
		float x, y;
		float w, h;
		float offset;
		int strokeColor, fillColor;
		int activeColor, activeFillColor;
		GearedCircle gear;

		/**
		 * offset is still zero when updatePosition first runs; draw recomputes both position and
		 * offset on every frame.
		 */
		ResizingBox(GearedCircle gear, int strokeColor, int fillColor,
				int activeColor, int activeFillColor) {
			this.gear = gear;
			this.updatePosition();
			this.w = 10;
			this.h = 10;
			this.updateBoundingBox();

			// colors for the outline and the corner handles
			this.strokeColor = strokeColor;
			this.fillColor = fillColor;
			// for when there's a mouse over
			this.activeColor = activeColor;
			this.activeFillColor = activeFillColor;
		}

		/**
		 * Handles are drawn centered on the corner points, and rect mode goes back to CORNER at
		 * the end because other drawing expects it.
		 */
		public void draw() {
			rectMode(CENTER);
			updatePosition();
			updateBoundingBox();

			strokeWeight(1);

			// The hover colors apply to the whole box when any one handle is under the mouse.
			if (isOver()) {
				// draw the box external to the gear so it doesn't block the
				// mouse it's meant to detect
				stroke(activeColor);
				noFill();
				rect(gear.x, gear.y, ((gear.r + offset) * 2), ((gear.r + offset) * 2));
				fill(activeFillColor);
				// colored handles at the corners
				rect(x, y, w, h);
				rect(x + ((gear.r + offset) * 2), y, w, h);
				rect(x, y - ((gear.r + offset) * 2), w, h);
				rect(x + ((gear.r + offset) * 2), y
						- ((gear.r + offset) * 2), w, h);
			}
			else {
				// draw the box external to the gear so it doesn't block the mouse it's meant to detect
				stroke(strokeColor);
				noFill();
				rect(gear.x, gear.y, ((gear.r + offset) * 2), ((gear.r + offset) * 2));
				fill(fillColor);
				rect(x, y, w, h);
				rect(x + ((gear.r + offset) * 2), y, w, h);
				rect(x, y - ((gear.r + offset) * 2), w, h);
				rect(x + ((gear.r + offset) * 2), y - ((gear.r + offset) * 2), w, h);
			}

			rectMode(CORNER);
		}

		/**
		 * E.g. a gear at (300, 300) with r 100 and offset 7.5 puts this handle at (192.5, 407.5).
		 */
		public ResizingBox updatePosition() {
			// resize relative to the bottom left
			x = gear.x - gear.r - offset;
			y = gear.y + gear.r + offset;
			return this;
		}

		/**
		 * Inner: 5 + 5/2 = 7.5 pixels; outer adds the band width, e.g. 57.5, so the box clears the
		 * outer band.
		 */
		public ResizingBox updateBoundingBox() {
			if (gear.is_inner) {
				offset = 5 + gear.tooth_h / 2;
			}
			else {
				offset = 5 + gear.tooth_h / 2 + gear.outerCircleDist;
			}
			return this;
		}

		/**
		 * Non-short-circuit | evaluates all four checks; the result is the same as with ||.
		 */
		public boolean isOver() {
			return overTopLeft() | overTopRight() | overBottomLeft()
					| overBottomRight();
		}

		/**
		 * Each corner test is a strict w-by-h square centered on that corner.
		 */
		public boolean overBottomRight() {
			if (
			// check if x within bounds
			mouseX > x + ((gear.r + offset) * 2) - (w / 2) //
					&& mouseX < x + ((gear.r + offset) * 2) + (w / 2)
					// check if y within bounds
					&& mouseY > y - (h / 2) //
					&& mouseY < y + (h / 2)) {
				return true;
			}
			else {
				return false;
			}
		}

		public boolean overTopRight() {
			if (
			// check if x within bounds
			mouseX > x + ((gear.r + offset) * 2) - (w / 2) //
					&& mouseX < x + ((gear.r + offset) * 2) + (w / 2)
					// check if y within bounds
					&& mouseY > y - ((gear.r + offset) * 2) - (h / 2) //
					&& mouseY < y - ((gear.r + offset) * 2) + (h / 2)) {
				return true;
			}
			else {
				return false;
			}
		}

		public boolean overBottomLeft() {
			if (
			// check if x within bounds
			mouseX > x - (w / 2) //
					&& mouseX < x + (w / 2)
					// check if y within bounds
					&& mouseY > y - (h / 2) //
					&& mouseY < y + (h / 2)) {
				return true;
			}
			else {
				return false;
			}
		}

		public boolean overTopLeft() {
			if (
			// check if x within bounds
			mouseX > x - (w / 2) //
					&& mouseX < x + (w / 2)
					// check if y within bounds
					&& mouseY > y - ((gear.r + offset) * 2) - (h / 2) //
					&& mouseY < y - ((gear.r + offset) * 2) + (h / 2)) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Date fields joined by '_' without zero padding, used only to make export names unique.
	 */
	public String timestamp() {
		return "" + year() + '_' + month() + '_' + day() + '_' + hour() + '_'
				+ minute() + '_' + second();
	}

	public static void main(String[] args) {
		// PApplet.main takes the sketch class name first; extra command-line arguments follow it.
		String[] processingArgs = { "spirogator" };
		if (args != null) {
			PApplet.main(concat(processingArgs, args));
		}
		else {
			PApplet.main(processingArgs);
		}
	}

	/**
	 * Order matters: the window size comes first, the lists exist before createMenu fills
	 * textfields, and the drawing gears come last.
	 */
	public void setup() {
		frame.setBackground(new Color(0));
		// 792 + 400 by 612 + 30 + 60 gives a 1192 by 702 window.
		size((int) page_w+sr_menu_w, (int) page_h+tab_h+2*border);

		// create a font pointer for fonts that will be used in display
		font = createFont("Arial", 16, true);
		// set the default font
		textFont(font, 16);

		// assemble the array list for containing the gears
		gears = new ArrayList<GearedCircle>();

		// define the base image
		drawnLine = createGraphics((int) page_w, (int) page_h+200);
		
		// assemble the array list for the text fields
		textfields = new ArrayList<TextField>();

		// define the default parameter options for pressing the new gear button
		resetParams();

		// initialize the menu
		createMenu(); // sets up tabs

		// Gear controls start visible.
		showGearParams();

		// the gears for drawing the patterns
		createDrawingGears();
	}

	public void createDrawingGears() {
		// With byRadius false the radius argument is ignored: 125 teeth at width 10 give r =
		// 5/sin(0.0251), about 199.0, and 30 teeth give about 47.8.
		outer = new GearedCircle(336, 366, OUTER_START, 1, 10, 5, //
				GearedCircle.WAVY, false, //
				false);

		inner = new GearedCircle(306, 306, INNER_START, 1, 10, 5, //
				GearedCircle.WAVY, true, //
				false);

		// Both start grey instead of the selected red the constructor applies.
		outer.inactiveColor();
		inner.inactiveColor();

		// the pen hole
		inner.addHole(0.75f, 0);
		// With the starting counts this gives 25 petals and 6 laps.
		computePetals();
	}

	/**
	 * Each frame redraws everything for whichever tab is active.
	 */
	public void draw() {
		drawBackground();
		// The default tab is the gear maker.
		if (cp5.getTab("default").isActive()) {
			drawGearMakerBackground();
			drawGearMakerForeground();
		}
		else {
			drawSimulatorBackground();
			drawSimulatorForeground();
		}
	}

	/**
	 * Updates the selection labels, clears last frame's hover, finds the new hover target, then
	 * draws every gear.
	 */
	public void drawGearMakerForeground() {
		if (activeHole != null) {
			drawHoleParams();
		}
		else {
			hideHoleParams();
		}
		if (active != null) {
			drawGearParams();
		}
		else {
			hideGearLabels();
		}

		// The active gear and hole keep their selected colors; only hover colors are reset.
		if (highlighted != null) {
			if (highlighted != active) {
				highlighted.inactiveColor();
			}
		}
		// Hover is rebuilt from scratch each frame; while the mouse is held the loop below is
		// skipped, so both stay null until release.
		highlighted = null;

		if (highlightedHole != null) {
			if (highlightedHole != activeHole) {
				highlightedHole.inactiveColor();
			}
		}
		highlightedHole = null;

		for (int i = 0; i < gears.size(); i++) {
			// Nothing is re-highlighted while a press is held, keeping colors steady during drags.
			if (!clickLocked) {
				GearedCircle gear = gears.get(i);
				// Every unselected gear is reset to grey so only the chosen one gets the hover
				// color.
				if (gear != active) {
					gear.inactiveColor();
				}
				// check the holes of the gear under the mouse first
				if (gear.checkOver()) {
					// Holes are checked before the gear body, and the first hovered hole wins.
					for (int h = 0; h < gear.holes.size(); h++) {
						SpiroHole hole = gear.holes.get(h);
						if (hole.checkOver()) {
							if (highlightedHole == null) {
								highlightedHole = hole;
								if (hole != activeHole) {
									hole.highlightColor();
								}
							}
						}
					}
					// see if the higlight was already assigned to the highlighted hole, otherwise set it to the gear and move on
					if (highlightedHole == null) {
						// The first hovered gear is taken; later overlapping gears may still
						// replace it below.
						if (highlighted == null) {
							highlighted = gear;
							if (gear != active) {
								gear.highlightColor();
							}
							// don't break statement - cycle through GearedCircle
						}
						else {
							// prefer the smaller of overlapping gears
							if (gear.r < highlighted.r //
									&& highlightedHole == null
									) {
								// reset color of the gear that's being replaced
								if (highlighted != active) {
									// The smaller of two overlapping gears wins, so a gear inside
									// a larger ring can be picked.
									highlighted.inactiveColor();
								}
								if (gear != active) {
									gear.highlightColor();
								}
								// Continues scanning so a still smaller gear later in the list can
								// take over.
								highlighted = gear;
							}
						}
					}
				}
			}
		}

		// Gears are drawn in list order, so later gears appear on top.
		for (int i = 0; i < gears.size(); i++) {
			gears.get(i).draw(g);
		}
	}
}

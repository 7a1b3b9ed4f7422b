/*
 * Keeps the game's sprites in ten pools of up to 70 slots plus a list of up to 30 overlays, and
 * repaints only what changed. Sprites report changed areas through requestRepaint, which calls
 * addDirtyRect to record screen rectangles with an animation and layer rank. render paints each
 * visible pool and the overlays, then empties that list. Device key callbacks turn key codes into
 * generic codes in KeyRegistry, and updateAll later passes them to listeners. Every field is
 * static and shared with Sprite, and getInstance must run before any pool method because the
 * constructor allocates the pools.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Primary canvas controller. Owns the sprite layer pools, overlay stack and
 * dirty-rectangle tracking used to paint each frame.
 */
public final class GameView extends GameCanvas {
	public static GameView instance;

	/**
	 * Pools indexed by animation id, then by slot; a sprite's animation and spriteId fields name
	 * its own slot once setSlot has run.
	 */
	public static Sprite[][] layers;
	/**
	 * Per pool, the slot ids of sprites added by addStar, in the order they were added;
	 * getSpriteAt reads them by star index.
	 */
	public static byte[][] starIds;
	public static int[] starCounts;
	public static int[] layerCounts;
	/**
	 * Overlays are painted relative to the pools: before all pools when activeLayer is 9999, right
	 * after pool activeLayer, or after every pool when it is -1.
	 */
	public static Sprite[] overlays;
	public static int overlayCount;
	public static int activeLayer;

	/**
	 * Sprites with clipEnabled skip repaint requests whose bounds do not intersect this region.
	 */
	public static Rect clipRegion;
	/**
	 * Holds the time of hideNotify in milliseconds; showNotify turns it into the elapsed pause and
	 * then resets it to 0.
	 */
	public static long pauseTime;
	/**
	 * True from class load until the first showNotify, and again between hideNotify and
	 * showNotify.
	 */
	public static volatile boolean paused;
	public static boolean useAltKeys;
	public static boolean dirty;
	/**
	 * While set, render clears the dirty flag and returns without painting, so the recorded
	 * rectangles stay until a later render.
	 */
	public static boolean suspended;

	public static ListItem menuBar;
	public static boolean firstShow;

	/**
	 * Slot 0 holds the entry count; each entry takes 6 shorts: left, top, right, bottom, animation
	 * rank and layer rank. The array has room for 150 entries.
	 */
	private static final short dirtyRects[] = new short[6 * 150 + 1];

	/**
	 * While set, addDirtyRect records nothing.
	 */
	public static boolean frozen;
	public static boolean inputBlocked;
	public static boolean clearScreen;
	public static boolean showDebug;
	public static String debugText;

	static {
		paused = true;
		firstShow = true;
		activeLayer = -1;
		useAltKeys = true;
		dirty = false;
		suspended = false;
		frozen = false;
		inputBlocked = false;
		clearScreen = false;
		showDebug = false;
		debugText = "";
	}

	/** Adds a dirty rectangle for later rendering. */
	public static void addDirtyRect(Rect r, short ani, short layer) {
		// Once 150 entries are stored, or while frozen, the request is dropped.
		if (dirtyRects[0] >= 150 || frozen) {
			return;
		}
		// set when r covers a stored rectangle and takes its place
		boolean absorbed = false;
		// The count is read once, so split pieces appended during the loop are not compared with r
		// again.
		int counter = dirtyRects[0];
		// g, h, e, f hold the part of stored entry i that r does not cover; it is written back
		// into slot i.
		int g = 0, h = 0, e = 0, f = 0;
		// leftover piece of a stored rectangle, appended as a new entry
		int sl = 0, st = 0, sr = 0, sb = 0;
		for (int i = 0; i < counter; i++) {
			short a = dirtyRects[1 + i * 6], b = dirtyRects[1 + i * 6 + 1], c = dirtyRects[1 + i * 6 + 2], d = dirtyRects[1 + i * 6 + 3];
			if (a == r.left && b == r.top && c == r.right
					&& d == r.bottom) {
				raiseLevel(i, ani, layer);
				return;
			}

			boolean mustAdd = false;
			boolean addSplit = false;
			if (r.overlaps(a, b, c, d)) {
				if (r.left < a) {
					if (r.top < b) {
						if (r.bottom < d) {
							if (r.right < c) {
								g = r.right;
								h = b;
								e = c;
								f = r.bottom;
								sl = a;
								st = r.bottom;
								sr = c;
								sb = d;
								mustAdd = true;
								addSplit = true;
							} else {
								g = a;
								h = r.bottom;
								e = c;
								f = d;
								mustAdd = true;
							}
						} else {
							if (r.right < c) {
								g = r.right;
								h = b;
								e = c;
								f = d;
								mustAdd = true;
							} else {
								g = r.left;
								h = r.top;
								e = r.right;
								f = r.bottom;
								mustAdd = true;
								// r covers the stored entry entirely, so slot i takes r's
								// coordinates and r is not appended at the end.
								absorbed = true;
							}
						}
					} else {
						if (r.bottom < d) {
							if (r.right < c) {
								// r sticks out only to the left, so only that part is kept.
								// Example: stored (10,10,50,50) and r (0,20,30,40) make r
								// (0,20,10,40).
								r = new Rect(r.left, r.top, a, r.bottom);
							} else {
								g = a;
								h = b;
								e = c;
								f = r.top;
								sl = a;
								st = r.bottom;
								sr = c;
								sb = d;
								mustAdd = true;
								addSplit = true;
							}
						} else {
							if (r.right < c) {
								g = a;
								h = b;
								e = c;
								f = r.top;
								sl = r.right;
								st = r.top;
								sr = c;
								sb = d;
								mustAdd = true;
								addSplit = true;
							} else {
								g = a;
								h = b;
								e = c;
								f = r.top;
								mustAdd = true;
							}
						}
					}
				} else {
					if (r.top < b) {
						if (r.bottom < d) {
							if (r.right < c) {
								// r sticks out only above, so it is cut to the part above b.
								r = new Rect(r.left, r.top, r.right, b);
							} else {
								g = a;
								h = b;
								e = r.left;
								f = r.bottom;
								sl = a;
								st = r.bottom;
								sr = c;
								sb = d;
								mustAdd = true;
								addSplit = true;
							}
						} else {
							if (r.right < c) {
								g = a;
								h = b;
								e = r.left;
								f = d;
								sl = r.right;
								st = b;
								sr = c;
								sb = d;
								mustAdd = true;
								addSplit = true;
							} else {
								g = a;
								h = b;
								e = r.left;
								f = d;
								mustAdd = true;
							}
						}
					} else {
						if (r.bottom < d) {
							if (r.right < c) {
								// r lies entirely inside a stored rectangle, so nothing is
								// recorded but the stored entry's animation and layer are raised.
								raiseLevel(i, ani, layer);
								return;
							} else {
								// r sticks out only to the right, so it is cut to the part right
								// of c.
								r = new Rect(c, r.top, r.right, r.bottom);
							}
						} else {
							if (r.right < c) {
								// r sticks out only below, so it is cut to the part below d.
								r = new Rect(r.left, d, r.right, r.bottom);
							} else {
								g = a;
								h = b;
								e = c;
								f = r.top;
								sl = a;
								st = r.top;
								sr = r.left;
								sb = d;
								mustAdd = true;
								addSplit = true;
							}
						}
					}
				}

				// A non-empty split piece is lost when the count would reach 150.
				boolean splitPiece = addSplit && sl != sr && st != sb;
				boolean splitLost = splitPiece && dirtyRects[0] + 1 >= 150;
				// A zero-width or zero-height remainder is not written back, and the old
				// coordinates stay in that slot. So do they when the split piece is lost, so that
				// no area is.
				if (mustAdd && g != e && h != f && !splitLost) {
					dirtyRects[1 + i * 6] = (short) g;
					dirtyRects[1 + i * 6 + 1] = (short) h;
					dirtyRects[1 + i * 6 + 2] = (short) e;
					dirtyRects[1 + i * 6 + 3] = (short) f;
					raiseLevel(i, ani, layer);
				}

				// The split piece copies the stored entry's animation and layer after they have
				// been raised above.
				if (splitPiece && !splitLost) {
					dirtyRects[1 + dirtyRects[0] * 6] = (short) sl;
					dirtyRects[1 + dirtyRects[0] * 6 + 1] = (short) st;
					dirtyRects[1 + dirtyRects[0] * 6 + 2] = (short) sr;
					dirtyRects[1 + dirtyRects[0] * 6 + 3] = (short) sb;
					dirtyRects[1 + dirtyRects[0] * 6 + 4] = dirtyRects[1
							+ i * 6 + 4];
					dirtyRects[1 + dirtyRects[0] * 6 + 5] = dirtyRects[1
							+ i * 6 + 5];
					dirtyRects[0]++;
				}
			}
		}
		// The limit is checked again because split pieces may have filled the array during the
		// loop.
		if (!absorbed && dirtyRects[0] < 150) {
			dirtyRects[1 + dirtyRects[0] * 6] = (short) r.left;
			dirtyRects[1 + dirtyRects[0] * 6 + 1] = (short) r.top;
			dirtyRects[1 + dirtyRects[0] * 6 + 2] = (short) r.right;
			dirtyRects[1 + dirtyRects[0] * 6 + 3] = (short) r.bottom;
			dirtyRects[1 + dirtyRects[0] * 6 + 4] = ani;
			dirtyRects[1 + dirtyRects[0] * 6 + 5] = layer;
			dirtyRects[0]++;
		}
		// The view is marked dirty even when nothing was stored.
		dirty = true;
	}

	/** Raises stored entry i's animation and layer to the larger of old and new. */
	private static void raiseLevel(int i, short ani, short layer) {
		if (dirtyRects[1 + i * 6 + 4] < ani) {
			dirtyRects[1 + i * 6 + 4] = ani;
		}
		if (dirtyRects[1 + i * 6 + 5] < layer) {
			dirtyRects[1 + i * 6 + 5] = layer;
		}
	}

	private static void clearDirtyRects() {
		// Only the count is reset; old entries past it are ignored.
		dirtyRects[0] = 0;
	}

	/**
	 * Verifies if the sprite intersects dirty rectangle n, recorded above its
	 * own animation or layer.
	 */
	private static boolean isOverlappingDirty(Sprite s, int n) {
		// Only entries whose animation rank or layer rank is above the sprite's own can force a
		// redraw.
		if (dirtyRects[1 + n * 6 + 4] > s.animation
				|| dirtyRects[1 + n * 6 + 5] > s.layer) {
			return s.bounds.overlaps(dirtyRects[1 + n * 6],
					dirtyRects[1 + n * 6 + 1],
					dirtyRects[1 + n * 6 + 2],
					dirtyRects[1 + n * 6 + 3]);
		}
		return false;
	}

	private static Rect getDirtyRect(int n) {
		return new Rect(dirtyRects[1 + n * 6], dirtyRects[1 + n * 6 + 1],
				dirtyRects[1 + n * 6 + 2], dirtyRects[1 + n * 6 + 3]);
	}

	/**
	 * Returns the singleton instance of GameView, creating it on first use.
	 * 
	 * @return instance
	 */
	public static GameView getInstance() {
		if (instance == null) {
			// Passing false for suppressKeyEvents keeps the keyPressed and keyRepeated callbacks
			// active.
			instance = new GameView(false);
		}
		return instance;
	}

	/**
	 * Instantiates the singleton, its layer pools and the menu bar.
	 */
	private GameView(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
		EventScheduler.resetAll();
		LcgRandom.reset();

		layers = new Sprite[10][];
		layerCounts = new int[10];
		starIds = new byte[10][];
		starCounts = new int[10];

		// Each pool gets 70 sprite slots and 70 star ids, and starts empty.
		for (int c = 0; c < 10; c++) {
			layers[c] = new Sprite[70];
			starIds[c] = new byte[70];
			starCounts[c] = 0;
		}
		for (int c = 0; c < 10; c++) {
			layerCounts[c] = 0;
		}
		overlays = new Sprite[30];
		overlayCount = 0;
		activeLayer = -1;

		menuBar = new ListItem((short) 0, (short) 293, (short) 240,
				(short) 11, (byte) 5);
		menuBar.setValues(-1, (byte) -1, -1, (byte) -1, -1,
				(byte) -1);
		// With dirty cleared, render paints nothing until a repaint request or another call sets
		// the flag again.
		dirty = false;
		menuBar.dirty = false;
	}

	public static void addOverlay(Sprite s) {
		// There is no capacity check, so a 31st overlay throws ArrayIndexOutOfBoundsException.
		// Animation -1 in setSlot marks the sprite as an overlay.
		overlays[overlayCount] = s;
		s.setSlot(overlayCount, -1);
		overlayCount++;
	}

	public static void clearOverlays() {
		for (int i = overlayCount - 1; i >= 0; i--) {
			// Each overlay's area is recorded with ON_TOP rank before removal, so whatever lies
			// beneath is redrawn there.
			overlays[i].requestRepaint(Sprite.ON_TOP);
			overlays[i] = null;
		}
		overlayCount = 0;
	}

	public static void truncateLayer(int value, int panelIndex) {
		{
			// Every removed sprite records its area with ALWAYS_PAINT rank. If value exceeds the
			// current count, nothing is removed and the count is raised to value.
			for (int c = value; c < layerCounts[panelIndex]; c++) {
				if (layers[panelIndex][c] != null) {
					layers[panelIndex][c]
							.requestRepaint(Sprite.ALWAYS_PAINT);
					layers[panelIndex][c] = null;
				}
			}
			layerCounts[panelIndex] = value;
			return;
		}
	}

	public static void addToLayer(int ani, Sprite s) {
		if (s == null) {
			return;
		}
		// A null sprite or a pool already holding 70 sprites is silently ignored.
		if (layerCounts[ani] >= layers[ani].length) {
			return;
		}
		layers[ani][layerCounts[ani]] = s;
		s.setSlot(layerCounts[ani], ani);
		layerCounts[ani]++;
	}

	public static void replaceSprite(Sprite current, Sprite replacement, boolean keepLayer) {
		// The slot to replace comes from current's own animation and sprite id, as set by setSlot.
		// replacement takes that slot.
		byte ani = current.animation, pos = current.spriteId;
		if (layers[ani][pos] != null) {
			layers[ani][pos].requestRepaint(Sprite.ON_TOP);
		}
		layers[ani][pos] = replacement;
		if (keepLayer) {
			replacement.layer = current.layer;
		}
		replacement.setSlot(pos, ani);
	}

	public static void addStar(Sprite s) {
		// The star index is taken from the current count with no check beyond the 70-entry array.
		starIds[s.animation][starCounts[s.animation]] = s.spriteId;
		starCounts[s.animation]++;
		new StringBuffer().append("CONTROL ").append(s.spriteId).append(" IN ANI ").append(s.animation)
				.append(" ADDED AS STAR #").append(starCounts[s.animation] - 1).toString();
	}

	public static void removeStars(int i, int n) {
		if (n < 0) {
			return;
		}
		// A negative n is ignored, and the count is not kept from going below zero.
		starCounts[i] -= n;
	}

	/**
	 * Gets a sprite from an animation id and its star index.
	 */
	public static Sprite getSpriteAt(int id, int star) {
		// The pool index comes from ItemManager.indexOf, and a negative result gives null.
		int n = ItemManager.indexOf(id);
		if (n < 0) {
			return null;
		}
		return layers[n][(GameView.starIds[n][star])];
	}

	/** Clears all layers and overlays. */
	public static void resetLayers() {
		// Only the first ItemManager.count pools are emptied, and star counts are left as they
		// are.
		for (int c = 0; c < ItemManager.count; c++) {
			for (int r = 0; r < layerCounts[c]; r++) {
				layers[c][r] = null;
			}
			layerCounts[c] = 0;
		}

		for (int c = 0; c < overlayCount; c++) {
			overlays[c] = null;
		}
		overlayCount = 0;
		activeLayer = -1;
		ItemManager.reset();
		dirty = true;
		inputBlocked = false;
	}

	/**
	 * Dispatches queued key events to their registered listeners.
	 */
	public static synchronized void updateAll() {
		// Soft keys 16, 17 and 18 are first bound to the menu bar's left, right and center styles.
		updateMenu();
		byte key;
		Sprite l[];
		int control = 0;
		while ((key = (byte) KeyRegistry.pollQueue()) != -1) {
			// Listeners are copied before any is called, so handlers that change registrations do
			// not alter who gets the current key.
			l = new Sprite[KeyRegistry.listenerCounts[key]];
			for (control = 0; control < l.length; control++) {
				l[control] = KeyRegistry.getListener(key, control);
			}
			for (control = 0; control < l.length; control++) {
				if (l[control] != null) {
					l[control].handleEvent(key);
				}
			}
		}
		return;
	}

	private static void updateMenu() {
		KeyRegistry.replaceKey(17, menuBar.rightStyle);
		KeyRegistry.replaceKey(16, menuBar.leftStyle);
		KeyRegistry.replaceKey(18, menuBar.centerStyle);
	}

	/**
	 * Sets the left and center commands of the menu bar.
	 */
	public static void setMenuState(int left, byte bleft, int center, byte bcenter) {
		menuBar.setValues(left, bleft, -1, bleft, center, bcenter);
	}

	public static void setInputBlocked(boolean value) {
		inputBlocked = value;
		// The menu bar is disabled while input is blocked, and keyPressed and keyRepeated drop
		// keys during that time.
		menuBar.setEnabled(!value);
	}

	public static void detectPlatform() {
		// GameConfig flags are set from the platform name prefix; the first prefix matched sets no
		// flag.
		String platform = System
				.getProperty("microedition.platform");
		if (platform != null && platform.startsWith("Nokia6630")) {
		} else if (platform != null && platform.startsWith("NokiaN70")) {
			GameConfig.loopByRestart = true;
		} else if (platform != null && platform.startsWith("NokiaN91")) {
			GameConfig.retryStart = true;
		}
	}

	/**
	 * Renders all elements
	 */
	public final void render(Graphics gg) {
		if (gg == null) gg = getGraphics();

		// Dirty is cleared before the suspended check, so a suspended frame is skipped without
		// another request.
		if (!dirty) return;
		dirty = false;
		if (suspended) {
			return;
		}

		// A requested clear paints the whole 240 by 304 screen white once.
		if (clearScreen) {
			gg.setColor(0xffffff);
			gg.setClip(0, 0, 240, 304);
			gg.fillRect(0, 0, 240, 304);
			clearScreen = false;
		}
		if (activeLayer == 9999) {
			if (overlayCount > 0) {
				for (int u = 0; u < overlayCount; u++) {
					if (overlays[u].dirty) {
						overlays[u].draw(gg, overlays[u].bounds);
						overlays[u].dirty = false;
					} else {
						for (int x = 0; x < dirtyRects[0]; x++) {
							if (isOverlappingDirty(overlays[u], x)) {
								overlays[u].draw(gg, getDirtyRect(x));
							}
						}
					}
				}
			}
		}
		for (int n = 0; n < ItemManager.count; n++) {
			if (ItemManager.isVisible(n)) {
				// Layer values are walked from layerCounts[n]-1 down to 0, so lower values paint
				// last and lie on top. The break paints only the first sprite, in slot order, with
				// each value.
				for (int layer = layerCounts[n] - 1; layer >= 0; layer--) {
					for (int l = 0; l < layerCounts[n]; l++) {
						if (layers[n][l] != null && layers[n][l].layer == layer) {
							// A dirty sprite repaints its whole bounds; a clean one repaints only
							// inside recorded rectangles that rank above it.
							if (layers[n][l].dirty) {
								layers[n][l].draw(gg, layers[n][l].bounds);
								layers[n][l].dirty = false;
							} else {
								for (int x = 0; x < dirtyRects[0]; x++) {
									if (isOverlappingDirty(layers[n][l], x)) {
										layers[n][l]
												.draw(gg, getDirtyRect(x));
									}
								}
							}
							break;
						}
					}
				}
			}
			if (activeLayer == n) {
				for (int u = 0; u < overlayCount; u++) {
					if (overlays[u].dirty) {
						overlays[u].draw(gg, overlays[u].bounds);
						overlays[u].dirty = false;
					} else {
						for (int x = 0; x < dirtyRects[0]; x++) {
							if (isOverlappingDirty(overlays[u], x)) {
								overlays[u].draw(gg, getDirtyRect(x));
							}
						}
					}
				}
			}
		}

		if (activeLayer == -1) {
			if (overlayCount > 0) {
				for (int u = 0; u < overlayCount; u++) {
					if (overlays[u].dirty) {
						overlays[u].draw(gg, overlays[u].bounds);
						overlays[u].dirty = false;
					} else {
						for (int x = 0; x < dirtyRects[0]; x++) {
							if (isOverlappingDirty(overlays[u], x)) {
								overlays[u].draw(gg, getDirtyRect(x));
							}
						}
					}
				}
			}
		}
		boolean m = menuBar.dirty;
		if (m) {
			// The menu bar is not drawn in states 1, 3 and 31, nor in state 26 unless the volume
			// selector is open.
			if (CMIDlet.worker.activeStateId != 1
					&& CMIDlet.worker.activeStateId != 3
					&& CMIDlet.worker.activeStateId != 31
					&& (CMIDlet.worker.activeStateId != 26 || GameConfig.volumeSelectOpen)) {
				menuBar.draw(gg, menuBar.bounds);
			}
		}

		// The rectangle list is emptied only after every pool and overlay has had a chance to
		// repaint inside it.
		clearDirtyRects();
		dirty = false;
		if (showDebug) {
			gg.setClip(0, 280, 240, 20);
			gg.setColor(0xffffff);
			gg.fillRect(0, 280, 240, 20);
			gg.setColor(0);
			// Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the text, followed by the free heap
			// size, ends at x 120.
			gg.drawString(debugText + " " + Runtime.getRuntime().freeMemory(), 120, 280, 24);
		}
	}

	// marca todas as camadas como mudadas
	public static void markAllDirty() {
		for (int c = 0; c < ItemManager.count; c++) {
			for (int r = 0; r < layerCounts[c]; r++) {
				// Every slot below each pool's count must hold a sprite here.
				layers[c][r].dirty = true;
			}
		}
		for (int t = 0; t < overlayCount; t++) {
			overlays[t].dirty = true;
		}

		dirty = true;
	}

	private static boolean canOpenPauseMenu() {
		// Returns false for states where resuming must not bring up the pause menu.
		return !(CMIDlet.worker.activeStateId == 16
				|| CMIDlet.worker.activeStateId == 4
				|| CMIDlet.worker.activeStateId == 6
				|| CMIDlet.worker.activeStateId == 8
				|| CMIDlet.worker.activeStateId == 5
				|| CMIDlet.worker.activeStateId == 24
				|| CMIDlet.worker.activeStateId == 30
				|| CMIDlet.worker.activeStateId == 1
				|| CMIDlet.worker.activeStateId == 26
				|| CMIDlet.worker.activeStateId == 3
				|| CMIDlet.worker.activeStateId == 2
				|| CMIDlet.worker.activeStateId == 31
				|| CMIDlet.worker.activeStateId == 35
				|| CMIDlet.worker.activeStateId == 34
				|| CMIDlet.worker.activeStateId == 51
				|| GameConfig.inTransition
				|| (CMIDlet.worker.activeStateId == 19 && !GameConfig.tallyDone)
				|| GameConfig.nameEntryOpen
				|| (CMIDlet.worker.activeStateId == 9 && GameConfig.phase != 0)
				|| CMIDlet.worker.activeStateId == 29);
	}

	public final synchronized void hideNotify() {
		paused = true;
		int savedSfx = -1;
		// A sound playing with loopCount -1 keeps its id so showNotify can restart it; any other
		// sound id becomes -1.
		if (SoundPlayer.loopCount == -1) {
			savedSfx = SoundPlayer.soundId;
		}
		SoundPlayer.stopSound();
		SoundPlayer.soundId = savedSfx;
		SoundPlayer.loopCount = -1;
		pauseTime = System.currentTimeMillis();
	}

	public final synchronized void showNotify() {
		if (firstShow) {
			firstShow = false;
			paused = false;
			return;
		}
		if (pauseTime != 0) {
			// pauseTime becomes the elapsed milliseconds; hidden at 1000 and shown at 4000, it
			// becomes 3000.
			pauseTime = System.currentTimeMillis() - pauseTime;
		}
		if (pauseTime > 0) {
			// The elapsed pause is passed to EventScheduler as pendingDelta.
			EventScheduler.pendingDelta = pauseTime;
		}
		pauseTime = 0;

		// Either the pause menu opens or the saved looping sound resumes.
		if (canOpenPauseMenu()) {
			CMIDlet.worker.openPauseMenu();
		} else {
			SoundPlayer.playSound(SoundPlayer.soundId, -1);
		}
		// The whole screen is marked for repaint after the pause.
		markAllDirty();
		paused = false;
	}

	public final void keyPressed(int keyCode) {
		if (inputBlocked) {
			return;
		}
		for (int c = 0; c < KeyFilter.ignoredKeys.length; c++) {
			if (keyCode == KeyFilter.ignoredKeys[c]) {
				return;
			}
		}

		int b = mapKeyCode(keyCode);
		// setKeyDown is called even when the key maps to -1.
		KeyRegistry.setKeyDown(b);
		if (b != -1) {
			// Any mapped key also sets generic key 44.
			KeyRegistry.setKeyDown(44);
			// Generic 10 comes from the '*' key (code 42) and opens the pause menu where allowed.
			if (b == 10) {
				if (canOpenPauseMenu()) CMIDlet.worker.openPauseMenu();
			}
			// The '#' key (code 35) also sets generic key 79.
			if (keyCode == 35) {
				KeyRegistry.setKeyDown(79);
			}
		}
	}

	public final void keyRepeated(int keyCode) {
		if (inputBlocked) {
			return;
		}
		for (int c = 0; c < KeyFilter.ignoredKeys.length; c++) {
			if (keyCode == KeyFilter.ignoredKeys[c]) {
				return;
			}
		}

		int k = -1;
		// Only the left keys (-3 or '4') and right keys (-4 or '6') repeat, as 75 and 76; any
		// other key passes -1.
		if (keyCode == -3 || keyCode == 52) {
			k = 75;
		}
		if (keyCode == -4 || keyCode == 54) {
			k = 76;
		}
		KeyRegistry.setKeyDown(k);
	}

	public final void keyReleased(int keyCode) {
	}

	/**
	 * Gets the generic code of a key
	 * 
	 * @param keyCode
	 *                       the device key code
	 * @return the generic code, or -1 if the key is not mapped
	 */
	private static int mapKeyCode(int keyCode) {
		final int keyNumbers[] = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		switch (keyCode) {
			case -16:
				return 19;
			case -9:
				return 20;
			case -7:
				return 17;
			case -6:
				return 16;
			case -5:
				return 18;
			case -4:
				return 15;
			case -3:
				return 14;
			case -2:
				return 13;
			case -1:
				return 12;
			case 35:
				return 11;
			case 42:
				return 10;
			default:
				// Check direction pads in alt mode
				if (useAltKeys) {
					// In alt mode the digit keys 2, 8, 4, 6 and 5 take the same codes as -1, -2,
					// -3, -4 and -5.
					switch (keyCode) {
						case 50:
							return 12;
						case 52:
							return 14;
						case 53:
							return 18;
						case 54:
							return 15;
						case 56:
							return 13;
					}
				}
				// Other digit keys map to their digit, so '7' (code 55) gives 7.
				if (keyCode >= 48 && keyCode <= 57) {
					return (keyNumbers[keyCode - 48]);
				}
				return -1;
		}
	}
}

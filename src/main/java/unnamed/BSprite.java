package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite made of modules (boxes of pixels), frames (modules placed at offsets) and animations
 * (frames shown for a number of ticks). A .bsprite file, all big-endian:
 * u16 module count, then per module u8 width, u8 height;
 * u8 palette count, u8 colours per palette, then per palette the ARGB ints (alpha 0 = transparent);
 * u16 frame count, then per frame u16 first entry, u8 entry count;
 * u16 entry count, then per entry u8 module, u8 flags, s16 x, s16 y;
 * u16 animation count, then per animation u16 first anim-frame, u8 frame count;
 * u16 anim-frame count, then per anim-frame u8 frame, u8 duration in ticks;
 * then per module its pixels as palette indexes, pairs of u8 run length (1-255), u8 index.
 * Flags bit 0 mirrors horizontally, bit 1 vertically.
 */
public class BSprite {

	// scratch for building module images; also used as a whole-screen buffer by ZombieGame
	public static int[] pixelBuffer = new int[240 * 320];

	// cache set chosen by useCacheSet and its palette index
	static Image[] usedSet;
	static int usedIndex;

	// drawRegion transform for flags 0-3
	static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

	public byte[] moduleWidths;
	byte[] moduleHeights;
	int[][] colors;
	public int palette;

	public int[] frameModuleStart;
	int[] frameModuleCount;
	public byte[] frameModules;

	public int[] animFrameStart;
	public int[] animFrameCount;
	public byte[] animFrames;

	// cacheSets[p][m] is the image of module m in palette p
	public Image[][] cacheSets;

	// raw file and where each module's run-length pixels start; dropped by finishLoading
	byte[] data;
	int[] pixelStart;

	// current anim-frame and ticks spent on it, per animation (paintAnimation)
	int[] animPos;
	int[] animTicks;

	static int readShort(byte[] d, int p) {
		return (d[p] & 0xff) << 8 | d[p + 1] & 0xff;
	}

	// reads a frame or animation table, u16 first entry and u8 entry count each; returns the
	// position after it
	static int readTable(byte[] d, int p, int[] first, int[] count) {
		for (int i = 0; i < first.length; i++) {
			first[i] = readShort(d, p);
			count[i] = d[p + 2] & 0xff;
			p += 3;
		}
		return p;
	}

	public void load(byte[] d, int offset) {
		int p = offset;
		int count = readShort(d, p);
		p += 2;
		moduleWidths = new byte[count];
		moduleHeights = new byte[count];
		for (int i = 0; i < count; i++) {
			moduleWidths[i] = d[p++];
			moduleHeights[i] = d[p++];
		}

		int palettes = d[p++] & 0xff;
		int colorCount = d[p++] & 0xff;
		colors = new int[palettes][colorCount];
		cacheSets = new Image[palettes][];
		for (int i = 0; i < palettes; i++) {
			for (int j = 0; j < colorCount; j++) {
				colors[i][j] = readShort(d, p) << 16 | readShort(d, p + 2);
				p += 4;
			}
			cacheSets[i] = new Image[count];
		}

		count = readShort(d, p);
		frameModuleStart = new int[count];
		frameModuleCount = new int[count];
		p = readTable(d, p + 2, frameModuleStart, frameModuleCount);
		frameModules = new byte[readShort(d, p) * 6];
		System.arraycopy(d, p + 2, frameModules, 0, frameModules.length);
		p += 2 + frameModules.length;

		count = readShort(d, p);
		animFrameStart = new int[count];
		animFrameCount = new int[count];
		animPos = new int[count];
		animTicks = new int[count];
		p = readTable(d, p + 2, animFrameStart, animFrameCount);
		animFrames = new byte[readShort(d, p) * 2];
		System.arraycopy(d, p + 2, animFrames, 0, animFrames.length);
		p += 2 + animFrames.length;

		// find where each module's pixels start
		data = d;
		pixelStart = new int[moduleWidths.length];
		for (int m = 0; m < moduleWidths.length; m++) {
			pixelStart[m] = p;
			int left = (moduleWidths[m] & 0xff) * (moduleHeights[m] & 0xff);
			while (left > 0) {
				left -= d[p] & 0xff;
				p += 2;
			}
		}
	}

	// image of module m in palette pal, decoded from the pixel data if not cached
	Image moduleImage(int m, int pal) {
		Image img = cacheSets[pal][m];
		if (img == null) {
			int size = (moduleWidths[m] & 0xff) * (moduleHeights[m] & 0xff);
			int[] pixels = pixelBuffer;
			int[] c = colors[pal];
			int p = pixelStart[m];
			int i = 0;
			while (i < size) {
				int end = i + (data[p] & 0xff);
				int color = c[data[p + 1] & 0xff];
				p += 2;
				while (i < end) {
					pixels[i++] = color;
				}
			}
			img = Image.createRGBImage(pixels, moduleWidths[m] & 0xff, moduleHeights[m] & 0xff, true);
			cacheSets[pal][m] = img;
		}
		return img;
	}

	/** Builds the module images of the given modules and palettes; -1 means up to the last. */
	public void buildCache(int firstModule, int firstPalette, int lastModule, int lastPalette) {
		if (lastModule == -1) {
			lastModule = moduleWidths.length - 1;
		}
		if (lastPalette == -1) {
			lastPalette = cacheSets.length - 1;
		}
		for (int pal = firstPalette; pal <= lastPalette; pal++) {
			for (int m = firstModule; m <= lastModule; m++) {
				moduleImage(m, pal);
			}
		}
	}

	/** Drops the pixel data; only the built images can be painted afterwards. */
	public void finishLoading() {
		data = null;
		pixelStart = null;
	}

	/** Drops the built images; the next paints rebuild the ones they need. */
	public void clearCache() {
		for (int pal = 0; pal < cacheSets.length; pal++) {
			for (int m = 0; m < cacheSets[pal].length; m++) {
				cacheSets[pal][m] = null;
			}
		}
	}

	/** The sprite owning set as cacheSets[index] paints with palette index from now on. */
	public static void useCacheSet(Image[] set, int index) {
		usedSet = set;
		usedIndex = index;
	}

	public void paintFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
		int pal = palette;
		if (usedIndex < cacheSets.length && cacheSets[usedIndex] == usedSet) {
			pal = usedIndex;
		}
		x += ox;
		y += oy;
		int e = frameModuleStart[frame] * 6;
		int end = e + frameModuleCount[frame] * 6;
		for (; e < end; e += 6) {
			int m = frameModules[e] & 0xff;
			int w = moduleWidths[m] & 0xff;
			int h = moduleHeights[m] & 0xff;
			int dx = frameModules[e + 2] << 8 | frameModules[e + 3] & 0xff;
			int dy = frameModules[e + 4] << 8 | frameModules[e + 5] & 0xff;
			if ((flags & 1) != 0) {
				dx = -dx - w;
			}
			if ((flags & 2) != 0) {
				dy = -dy - h;
			}
			g.drawRegion(moduleImage(m, pal), 0, 0, w, h, TRANSFORMS[(frameModules[e + 1] ^ flags) & 3],
					x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	// b has no effect when painting a single frame
	public void paintFrameFrom(Graphics g, BSprite sprite, int frame, int x, int y, int flags, int ox, int oy, boolean b) {
		sprite.paintFrame(g, frame, x, y, flags, ox, oy);
	}

	public void paintAnimFrame(Graphics g, int anim, int animFrame, int x, int y, int flags, int ox, int oy) {
		paintFrame(g, animFrames[(animFrameStart[anim] + animFrame) * 2] & 0xff, x, y, flags, ox, oy);
	}

	/** Paints sprite's animation anim at its current frame, then advances it by one tick. */
	public void paintAnimation(Graphics g, BSprite sprite, int anim, int x, int y, int flags, int ox, int oy, boolean loop) {
		int pos = animPos[anim];
		sprite.paintAnimFrame(g, anim, pos, x, y, flags, ox, oy);
		if (++animTicks[anim] >= (sprite.animFrames[(sprite.animFrameStart[anim] + pos) * 2 + 1] & 0xff)) {
			animTicks[anim] = 0;
			if (pos + 1 < sprite.animFrameCount[anim]) {
				animPos[anim] = pos + 1;
			} else if (loop) {
				animPos[anim] = 0;
			}
		}
	}
}

/*
 * Loads sprites from the test resources, paints them into fresh 240x320 images, whose untouched
 * pixels read white, and checks single pixels for module offsets, mirroring, animation timing,
 * rebuilding after clearCache, palette and cache-set choice, and the spacing of a centred number.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The sprite class on its placeholder art.
 */
public class BSpriteTest {

	/**
	 * Reads the whole resource in 4096-byte chunks, since load needs the file as one array.
	 */
	static BSprite load(String name) throws Exception {
		InputStream in = BSpriteTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		BSprite sprite = new BSprite();
		sprite.load(out.toByteArray(), 0);
		return sprite;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static int[] pixels(Image image) {
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	@Test
	public void framePaintsModulesAtOffsetsAndMirrors() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		BSprite paper = load("/paper.bsprite");
		// finishLoading drops the pixel data right after every module and palette is built, so the
		// paint below must come wholly from the cache.
		paper.buildCache(0, 0, -1, -1);
		paper.finishLoading();
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		// frame 0 is a 200x180 panel at offset (-100,-90)
		paper.paintFrame(g, 0, 110, 120, 0, 10, 10);
		assertEquals(0xD8CCA8, pixel(image, 20, 40));
		assertEquals(0xD8CCA8, pixel(image, 219, 219));
		assertEquals(0xFFFFFF, pixel(image, 19, 40));
		assertEquals(0xFFFFFF, pixel(image, 20, 220));

		// font frame 23 is a 36x19 box at offset (0,0): mirrored it lies left of the anchor
		BSprite font = load("/font.bsprite");
		image = Image.createImage(240, 320);
		// Flag 1 turns dx 0 into -0-36 = -36, so the box covers x 64-99.
		font.paintFrame(image.getGraphics(), 23, 100, 100, 1, 0, 0);
		assertEquals(0xC08A50, pixel(image, 64, 100));
		assertEquals(0xFFFFFF, pixel(image, 100, 100));
	}

	@Test
	public void animFrameAndAnimationTiming() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		// zombie standing (anim 1): its second frame lifts the head by 2 px
		BSprite zombie = load("/zombie.bsprite");
		Image image = Image.createImage(240, 320);
		zombie.paintAnimFrame(image.getGraphics(), 1, 1, 120, 200, 0, 0, 0);
		assertEquals(0x7A8A5A, pixel(image, 120, 148));

		// gift anim 0: three frames of 4 ticks; the lid of frame 1 starts 4 px higher
		BSprite gift = load("/gift.bsprite");
		int[] lidTop = new int[13];
		// Each call paints the current frame, then counts a tick: ticks 0-3 show frame 0, 4-7
		// frame 1, 8-11 frame 2, and with loop true tick 12 shows frame 0 again; a fresh image per
		// tick keeps earlier frames out of the downward scan.
		for (int tick = 0; tick < 13; tick++) {
			image = Image.createImage(240, 320);
			gift.paintAnimation(image.getGraphics(), gift, 0, 120, 100, 0, 0, 0, true);
			lidTop[tick] = 60;
			while (pixel(image, 120, lidTop[tick]) == 0xFFFFFF) {
				lidTop[tick]++;
			}
		}
		assertArrayEquals(new int[] { 81, 81, 81, 81, 77, 77, 77, 77, 73, 73, 73, 73, 81 }, lidTop);
	}

	@Test
	public void paintAfterClearCacheIsUnchanged() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		BSprite bg = load("/bg.bsprite");
		Image image = Image.createImage(240, 320);
		bg.paintFrame(image.getGraphics(), 0, 120, 160, 0, 0, 0);
		int[] before = pixels(image);
		// Without finishLoading the pixel data is still there for the next paint to rebuild from.
		bg.clearCache();
		image = Image.createImage(240, 320);
		bg.paintFrame(image.getGraphics(), 0, 120, 160, 0, 0, 0);
		assertArrayEquals(before, pixels(image));
	}

	@Test
	public void paletteAndCacheSetChangeColour() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		BSprite bg = load("/bg.bsprite");
		Image image = Image.createImage(240, 320);
		bg.paintFrame(image.getGraphics(), 0, 120, 160, 0, 0, 0);
		int day = pixel(image, 120, 300);
		// No cache set is chosen, so paintFrame takes the palette field; the second paint covers
		// the sampled pixel again.
		bg.palette = 2;
		bg.paintFrame(image.getGraphics(), 0, 120, 160, 0, 0, 0);
		assertFalse(day == pixel(image, 120, 300));

		// the HUD paints from cache set 4 once it is chosen, whatever its palette field says
		BSprite hud = load("/interface.bsprite");
		hud.buildCache(0, 0, -1, -1);
		hud.finishLoading();
		hud.palette = 4;
		hud.paintFrame(image.getGraphics(), 8, 39, 11, 0, 0, 0);
		int rounds = pixel(image, 40, 12);
		hud.palette = 0;
		hud.paintFrame(image.getGraphics(), 8, 39, 11, 0, 0, 0);
		assertFalse(rounds == pixel(image, 40, 12));
		// useCacheSet wins when the sprite's cacheSets at that index is the very array passed,
		// whatever the palette field holds.
		BSprite.useCacheSet(hud.cacheSets[4], 4);
		hud.paintFrame(image.getGraphics(), 8, 39, 11, 0, 0, 0);
		assertEquals(rounds, pixel(image, 40, 12));
		// The choice is static and would reach later tests; load gives every palette an array, so
		// a null set matches no sprite.
		BSprite.useCacheSet(null, 0);
	}

	@Test
	public void centredNumberAdvancesByItsDigitsWidths() throws Throwable {
		if (GameDriver.relay(this)) {
			return;
		}
		BSprite font = load("/font.bsprite");
		ZombieGame.fontSprite = font;
		Image image = Image.createImage(240, 320);
		Method drawNumber = ZombieGame.class.getDeclaredMethod("drawNumber", Graphics.class, int.class, int.class,
				int.class, int.class, int.class);
		drawNumber.setAccessible(true);
		drawNumber.invoke(null, image.getGraphics(), Integer.valueOf(20), Integer.valueOf(120), Integer.valueOf(50),
				Integer.valueOf(Graphics.HCENTER | Graphics.TOP), Integer.valueOf(0));
		int two = font.moduleWidths[font.frameModules[font.frameModuleStart[3] * 6]];
		int zero = font.moduleWidths[font.frameModules[font.frameModuleStart[1] * 6]];
		// Each digit advances its width plus 2 and the total is halved for centring; widths 10 and
		// 12 would give 120 - 26/2 = 107.
		int left = 120 - (two + 2 + zero + 2) / 2;
		assertEquals(0xFFFFFF, pixel(image, left - 1, 55));
		assertFalse(pixel(image, left, 55) == 0xFFFFFF);
		// the 0 starts two pixels after the 2
		assertEquals(0xFFFFFF, pixel(image, left + two + 1, 55));
		assertFalse(pixel(image, left + two + 2, 55) == 0xFFFFFF);
	}
}

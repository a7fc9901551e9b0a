/*
 * Checks PluginApplication's smaller jobs after loading the plug-in as the host would. It covers
 * QR code rendering, checked by decoding the bitmap back with ZXing; pinyin flags and first
 * letters; the version toast that depends on release mode; and MediaConfigKey lookup by stored
 * name.
 */
package com.m4399.gamecenter.plugin.media;

import android.graphics.Bitmap;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.m4399.framework.BaseApplication;
import com.m4399.gamecenter.plugin.media.config.MediaConfigKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import rx.observers.TestSubscriber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginApplicationTest {
    private PluginApplication plugin;

    @Before
    public void setUp() throws Exception {
        plugin = PluginHostExample.loadPlugin();
    }

    /**
     * createQRCode emits a square Bitmap whose every pixel is opaque black or fully transparent.
     * An empty string gives exactly one onError instead.
     */
    @Test
    public void createQRCodeDrawsDarkModulesOnTransparency() throws Exception {
        String url = "https://example.com/qr?id=42";
        TestSubscriber<Bitmap> subscriber = new TestSubscriber<>();
        plugin.createQRCode(subscriber, url);
        Bitmap bitmap = subscriber.getOnNextEvents().get(0);
        int size = bitmap.getWidth();
        assertEquals(size, bitmap.getHeight());
        int[] pixels = new int[size * size];
        bitmap.getPixels(pixels, 0, size, 0, 0, size, size);
        for (int i = 0; i < pixels.length; i++) {
            // The >>> shift keeps alpha in 0 to 255; >> would sign-extend opaque 0xFF000000 to -1.
            int alpha = pixels[i] >>> 24;
            assertTrue(pixels[i] == 0xFF000000 || alpha == 0);
            // Seen on white, as a scanner sees it.
            pixels[i] = alpha == 0 ? 0xFFFFFFFF : pixels[i];
        }
        // RGBLuminanceSource turns the ARGB ints into grey levels, and HybridBinarizer splits
        // those into the dark and light modules the reader decodes.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
        assertEquals(url, new QRCodeReader().decode(image).getText());

        TestSubscriber<Bitmap> empty = new TestSubscriber<>();
        plugin.createQRCode(empty, "");
        assertEquals(1, empty.getOnErrorEvents().size());
    }

    /**
     * getFirstTwoFlag gives one flag for each of the first two characters. A Chinese character
     * becomes 1 plus its pinyin initial, a Latin letter 1 plus its upper case and #, a digit 2
     * plus the digit, and another symbol 3 plus itself; a missing character gives an empty string.
     * getFirstLetter gives the pinyin initial, keeps a Latin letter as it is, and gives # for
     * digits and symbols.
     */
    @Test
    public void pinyinFlagsAndFirstLetters() {
        assertArrayEquals(new String[]{"1Z", "1A#"}, PluginApplication.getFirstTwoFlag("中a"));
        assertArrayEquals(new String[]{"25", "3@"}, PluginApplication.getFirstTwoFlag("5@"));
        assertArrayEquals(new String[]{"1L", ""}, PluginApplication.getFirstTwoFlag("绿"));
        assertArrayEquals(new String[]{"", ""}, PluginApplication.getFirstTwoFlag(""));
        assertEquals("Z", PluginApplication.getFirstLetter("中国"));
        assertEquals("b", PluginApplication.getFirstLetter("b"));
        assertEquals("#", PluginApplication.getFirstLetter("5"));
        assertEquals("#", PluginApplication.getFirstLetter("@"));
    }

    /**
     * Only release mode 2 shows the version toast; mode 1 shows none.
     */
    @Test
    public void showVerisionOnlyInReleaseModeTwo() {
        BaseApplication.getApplication().getStartupConfig().setReleaseMode(1);
        plugin.showVerision();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        BaseApplication.getApplication().getStartupConfig().setReleaseMode(2);
        plugin.showVerision();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("插件版本号:1.0.1", ShadowToast.getTextOfLatestToast());
    }

    /**
     * keyOf maps a stored preference name back to its constant, and gives null for a name that no
     * key uses.
     */
    @Test
    public void configKeyOfStoredName() {
        assertSame(MediaConfigKey.WEB_VID, MediaConfigKey.keyOf("pref.web.vid"));
        assertNull(MediaConfigKey.keyOf("pref.unknown"));
    }
}

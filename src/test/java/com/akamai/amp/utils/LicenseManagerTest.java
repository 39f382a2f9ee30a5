/*
 * Robolectric tests of licence handling. They check that the player sends no events for play()
 * when the licence is missing or bad, and that LicenseManager rejects bad strings without
 * throwing. They also cover the Base64 helper's two alphabets, padding and error cases, and that
 * the expired notice goes on the player container only once. newContainer comes from
 * LoopbackTestBase.
 */
package com.akamai.amp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.akamai.amp.LoopbackTestBase;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.ui.LicenseNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest extends LoopbackTestBase {

    /**
     * Robolectric's application serves as the context for each manager and container.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playbackIsRefusedWithoutAValidLicense() {
        VideoPlayerContainer container = newContainer();
        container.prepareResource("http://127.0.0.1:9/stream.m3u8");
        VideoPlayerView view = container.getVideoPlayer();
        final List<Integer> events = new ArrayList<>();
        // Records each basic event and ignores extended ones. Both return true.
        view.addEventsListener(new IPlayerEventsListener() {
            @Override public boolean onPlayerEvent(int type) { events.add(type); return true; }
            @Override public boolean onPlayerExtendedEvent(int type, int p1, int p2) { return true; }
        });
        // Not set, garbage, and well-formed Base64 that is no licence: none plays.
        for (String license : new String[]{null, "not a licence!", "QUJDREVGR0g-_w=="}) {
            view.setLicense(license);
            view.play(new MediaResource("http://127.0.0.1:9/stream.m3u8", null));
            // After each attempt the event list must still be empty. The licence string is the
            // assertion message, so a failure names the case.
            assertEquals(license, "[]", events.toString());
        }
    }

    @Test
    public void eachBadLicenseIsRefusedWithoutThrowing() {
        LicenseManager manager = new LicenseManager(app);
        // Blank input counts as not set, with cause NO_SET.
        assertFalse(manager.isLicenseValid("  "));
        assertEquals(LicenseManager.NO_SET, manager.getCause());
        assertFalse(manager.isLicenseValid("@@@@"));
        // 64 bytes, the key's size, that the key does not decrypt to a licence.
        assertFalse(manager.isLicenseValid(
                "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8gISIjJCUmJygpKissLS4vMDEyMzQ1Njc4OTo7PD0-Pw=="));
        // With no licence accepted, the valid flag is false and days-until-expiration reads
        // Long.MIN_VALUE.
        assertFalse(manager.getLicenseValidValue());
        assertEquals(Long.MIN_VALUE, manager.getDaysUntilExpiration());
    }

    @Test
    public void base64DecodesTheUrlSafeAlphabetAndRejectsBadInput() throws Exception {
        // Flag 16 takes the URL-safe '-' and '_', and flag 0 takes '+' and '/', giving the same
        // two bytes even without padding. The third case shows that flag 16 also skips the newline
        // and space.
        assertArrayEquals(new byte[]{(byte) 0xfb, (byte) 0xff}, Base64.decode("-_8=", 16));
        assertArrayEquals(new byte[]{(byte) 0xfb, (byte) 0xff}, Base64.decode("+/8", 0));
        assertArrayEquals("any carnal pleasure.".getBytes("UTF-8"), Base64.decode("YW55IGNhcm5hbCBw\n bGVhc3VyZS4=", 16));
        // The embedded key decodes to an RSA public key, as the licence check needs.
        String key = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMSq0_b7hGrpyHdA7wvRfI1jSo_Lwbc5X4FqqMg_"
                + "fr-oYxh7Hn5kV43Pu-twZdzjHLmpd2qV0y9rD_32gWujwFMCAwEAAQ==";
        // generatePublic throws unless the bytes form an X.509 public key. A 512-bit modulus is
        // 512 / 8 = 64 bytes, the size used by the 64-byte case above.
        RSAPublicKey rsa = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, 16)));
        assertEquals(512, rsa.getModulus().bitLength());
        // Each pair is the input and its flags, and every one must throw IOException. The cases
        // are URL-safe characters under flag 0, a character outside the alphabet, a lone
        // character, '=' before data, excess padding, and null. Any other exception escapes and
        // fails the test.
        String[][] bad = {{"-_8=", "0"}, {"abc*", "16"}, {"a", "16"}, {"ab=c", "16"}, {"abc==", "16"}, {null, "16"}};
        for (String[] input : bad) {
            try {
                Base64.decode(input[0], Integer.parseInt(input[1]));
                fail(input[0]);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void expiredNoticeIsShownOnTopOfTheContainerOnce() {
        VideoPlayerContainer container = new VideoPlayerContainer(app);
        LicenseManager manager = new LicenseManager(app, container);
        // Two calls still leave one child, so a second call adds no second notice.
        manager.showExpiredNotification();
        manager.showExpiredNotification();
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof LicenseNotification);
        // The notice is a direct child of the container, not nested deeper.
        assertSame(container, container.getChildAt(0).getParent());
    }
}

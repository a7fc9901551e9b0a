/*
 * Runs parseVideoInfo, mergeVideo, copyVideo2Cache, compressVideo and cancelCompressVideo on two
 * small MP4 files and checks their output with mp4parser, independently of the code under test.
 * Every test loads the plug-in first, which installs pass-through H.264 codecs. The compression
 * tests then register their own encoder or decoder, either to shape the output format or to hold a
 * conversion open. Jobs report through a TestSubscriber, and a missing required JSON key arrives
 * as a JSONException on onError.
 */
package com.m4399.gamecenter.plugin.media;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Path;
import com.m4399.framework.utils.FileUtils;
import com.m4399.gamecenter.plugin.media.videocompress.VideoParser;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rx.observers.TestSubscriber;

import static org.junit.Assert.*;

/**
 * The video jobs, called on PluginApplication as the host calls them. a.mp4 and b.mp4 were made
 * with ffmpeg: 64x48, 10 frames at 10 fps with AAC audio; b.mp4 is turned 90 degrees clockwise.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /**
     * Resolved against the working directory, which must be the module root for src/test/resources
     * to be found.
     */
    private static final String A = new File("src/test/resources/a.mp4").getAbsolutePath();
    private static final String B = new File("src/test/resources/b.mp4").getAbsolutePath();

    private PluginApplication plugin;

    @Before
    public void setUp() throws Exception {
        plugin = PluginHostExample.loadPlugin();
    }

    /**
     * Gives width, height, rotation, duration in ms, bitrate and size as one JSONObject. Rotation
     * is given clockwise, hence 90 for b.mp4. Ten frames at 10 fps give the 1000 ms duration. An
     * empty path and a file that is not an MP4 both give null.
     */
    @Test
    public void parseVideoInfoGivesWhatFfprobeReports() {
        assertEquals("{\"width\":64,\"height\":48,\"rotation\":0,\"duration\":1000,\"bitrate\":9872,\"size\":5285}", plugin.parseVideoInfo(A).toString());
        // ffprobe reports b.mp4's rotation as -90, counter-clockwise.
        assertEquals("{\"width\":64,\"height\":48,\"rotation\":90,\"duration\":1000,\"bitrate\":7528,\"size\":4971}", plugin.parseVideoInfo(B).toString());
        assertNull(plugin.parseVideoInfo(""));
        assertNull(plugin.parseVideoInfo(new File("pom.xml").getAbsolutePath()));
    }

    /**
     * Each output track is checked against the inputs. Its sample count is the sum of theirs,
     * sample 0 is a.mp4's first sample, and sample count is b.mp4's first, so b follows a
     * directly. For video, a.mp4 has 10 samples, so b's first lands at index 10. The duration is
     * the sum of both. Without outputVideoPath, the job errors with JSONException.
     */
    @Test
    public void mergeVideoAppendsVideoAndAudioInOrder() throws Exception {
        String output = new File(FileUtils.getDir("", "merge"), "merged.mp4").getPath();
        TestSubscriber<JSONObject> subscriber = new TestSubscriber<>();
        plugin.mergeVideo(subscriber, new JSONObject().put("inputVideoPaths", new JSONArray().put(A).put(B)).put("outputVideoPath", output));
        subscriber.assertNoErrors();
        subscriber.assertCompleted();
        Movie merged = MovieCreator.build(output);
        for (String handler : new String[]{"vide", "soun"}) {
            Track a = VideoParser.getTrack(MovieCreator.build(A), handler);
            Track b = VideoParser.getTrack(MovieCreator.build(B), handler);
            Track track = VideoParser.getTrack(merged, handler);
            int count = a.getSamples().size();
            assertEquals(count + b.getSamples().size(), track.getSamples().size());
            assertEquals(a.getSamples().get(0).asByteBuffer(), track.getSamples().get(0).asByteBuffer());
            assertEquals(b.getSamples().get(0).asByteBuffer(), track.getSamples().get(count).asByteBuffer());
            assertEquals(a.getDuration() + b.getDuration(), track.getDuration());
        }

        TestSubscriber<JSONObject> noOutput = new TestSubscriber<>();
        plugin.mergeVideo(noOutput, new JSONObject().put("inputVideoPaths", new JSONArray().put(A)));
        noOutput.assertError(JSONException.class);
    }

    /**
     * copyVideo2Cache stores a copy under the url, and getVideoCacheUrl then gives a file URI
     * whose bytes equal the original. A url that was never cached comes back unchanged. Without
     * videoUrl, the job errors with JSONException.
     */
    @Test
    public void copyVideo2CacheServesTheCopyForItsUrl() throws Exception {
        String url = "http://example.com/video/a.mp4";
        TestSubscriber<JSONObject> subscriber = new TestSubscriber<>();
        plugin.copyVideo2Cache(subscriber, new JSONObject().put("originalVideoPath", A).put("videoUrl", url));
        subscriber.assertNoErrors();
        URI cached = URI.create(PluginApplication.getVideoCacheUrl(url));
        assertEquals("file", cached.getScheme());
        assertArrayEquals(Files.readAllBytes(Paths.get(A)), Files.readAllBytes(Paths.get(cached)));
        assertEquals("http://example.com/other.mp4", PluginApplication.getVideoCacheUrl("http://example.com/other.mp4"));

        TestSubscriber<JSONObject> noUrl = new TestSubscriber<>();
        plugin.copyVideo2Cache(noUrl, new JSONObject().put("originalVideoPath", A));
        noUrl.assertError(JSONException.class);
    }

    /**
     * The encoder reports b.mp4's own SPS and PPS, so the output's avcC can be compared with the
     * source byte for byte. The job must keep the frame count, the 1000 ms duration, the 64-pixel
     * width, the 90-degree rotation, and the audio samples and their durations.
     */
    @Test
    public void compressVideoKeepsSamplesDurationRotationAndAudio() throws Exception {
        // The avcC box under the video track's avc1 sample entry holds the parameter sets that the
        // encoder below reports.
        final AvcConfigurationBox sourceAvcC = Path.getPath(VideoParser.getTrack(MovieCreator.build(B), "vide").getSampleDescriptionBox(), "avc1/avcC");
        // Like a device's encoder, this one names its parameter sets in its output format.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            // Runs when the job configures the encoder. Setting csd-0 and csd-1 here puts the SPS
            // and PPS into the encoder's output format, each behind an Annex B start code.
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                format.setByteBuffer("csd-0", withStartCode(sourceAvcC.getSequenceParameterSets().get(0)));
                format.setByteBuffer("csd-1", withStartCode(sourceAvcC.getPictureParameterSets().get(0)));
            }
        }));
        TestSubscriber<JSONObject> subscriber = new TestSubscriber<>();
        plugin.compressVideo(subscriber, new JSONObject().put("videoPath", B));
        // Waits up to 30 s for onCompleted or onError, because compression can end after
        // compressVideo returns.
        subscriber.awaitTerminalEvent(30, TimeUnit.SECONDS);
        subscriber.assertNoErrors();
        subscriber.assertCompleted();
        JSONObject result = subscriber.getOnNextEvents().get(0);
        assertEquals(B, result.getString("videoPath"));
        String output = result.getString("outputVideoPath");
        JSONObject info = plugin.parseVideoInfo(output);
        // Rotation stays as metadata, so the width remains 64 rather than becoming the turned
        // height of 48.
        assertEquals(90, info.getInt("rotation"));
        assertEquals(1000, info.getLong("duration"));
        assertEquals(64, info.getInt("width"));
        Movie source = MovieCreator.build(B);
        Movie compressed = MovieCreator.build(output);
        assertEquals(VideoParser.getTrack(source, "vide").getSamples().size(), VideoParser.getTrack(compressed, "vide").getSamples().size());
        AvcConfigurationBox avcC = Path.getPath(VideoParser.getTrack(compressed, "vide").getSampleDescriptionBox(), "avc1/avcC");
        assertArrayEquals(sourceAvcC.getSequenceParameterSets().get(0), avcC.getSequenceParameterSets().get(0));
        assertArrayEquals(sourceAvcC.getPictureParameterSets().get(0), avcC.getPictureParameterSets().get(0));
        assertEquals(sourceAvcC.getAvcProfileIndication(), avcC.getAvcProfileIndication());
        Track audio = VideoParser.getTrack(source, "soun");
        Track compressedAudio = VideoParser.getTrack(compressed, "soun");
        assertEquals(audio.getSamples().size(), compressedAudio.getSamples().size());
        // Equal bytes at sample 3 and equal durations show the audio was carried over unchanged,
        // not re-encoded.
        assertEquals(audio.getSamples().get(3).asByteBuffer(), compressedAudio.getSamples().get(3).asByteBuffer());
        assertArrayEquals(audio.getSampleDurations(), compressedAudio.getSampleDurations());

        TestSubscriber<JSONObject> noPath = new TestSubscriber<>();
        plugin.compressVideo(noPath, new JSONObject());
        noPath.assertError(JSONException.class);
    }

    /**
     * Puts the four-byte start code 00 00 00 01 before a NAL unit; putInt(1) writes it big-endian,
     * the ByteBuffer default. flip makes the buffer read from position 0, so a 10-byte SPS gives a
     * 14-byte buffer.
     */
    private static ByteBuffer withStartCode(byte[] nalUnit) {
        return (ByteBuffer) ByteBuffer.allocate(4 + nalUnit.length).putInt(1).put(nalUnit).flip();
    }

    /**
     * The decoder blocks each frame on the latch, which holds the conversion open until
     * cancelCompressVideo has returned true. Releasing the latch lets the job see the cancel, and
     * that must end in one onError, no onNext and an empty videoCompress folder. A second cancel
     * with the same params finds nothing running and gives false.
     */
    @Test
    public void cancelCompressVideoStopsARunningConversion() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            try {
                // The 10 s cap bounds each frame's wait, so the test still ends if the latch is
                // never released.
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            out.put(in);
        }));
        // The same params object names the job in both cancel calls.
        JSONObject params = new JSONObject().put("videoPath", A);
        TestSubscriber<JSONObject> subscriber = new TestSubscriber<>();
        plugin.compressVideo(subscriber, params);
        assertTrue(plugin.cancelCompressVideo(params));
        cancelled.countDown();
        subscriber.awaitTerminalEvent(30, TimeUnit.SECONDS);
        assertEquals(1, subscriber.getOnErrorEvents().size());
        subscriber.assertNoValues();
        assertEquals(0, FileUtils.getDir("", "videoCompress").list().length);
        assertFalse(plugin.cancelCompressVideo(params));
    }
}

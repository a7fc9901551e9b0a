package com.m4399.gamecenter.plugin.media.videocompress;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 编码后写入缓存文件的一条轨道。样本按偏移与大小从缓存文件读回，时长由相邻样本的显示时间得出，
 * 最后一个样本沿用前一个的时长。
 */
@TargetApi(16)
public class Track extends AbstractTrack {
    private static final long TIMESCALE = 90000;

    private final boolean audio;
    private final TrackMetaData trackMetaData = new TrackMetaData();
    private final SampleDescriptionBox sampleDescriptionBox = new SampleDescriptionBox();
    private final List<long[]> sampleOffsets = new ArrayList<>();
    private final List<Long> presentationTimes = new ArrayList<>();
    private final List<Long> syncSamples = new ArrayList<>();
    private FileChannel cacheChannel;
    private List<Sample> samples;

    public Track(int id, MediaFormat format, boolean audio) {
        super(audio ? "SoundHandler" : "VideoHandler");
        this.audio = audio;
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        trackMetaData.setTrackId(id + 1);
        trackMetaData.setTimescale(TIMESCALE);
        trackMetaData.setWidth(width);
        trackMetaData.setHeight(height);

        VisualSampleEntry avc1 = new VisualSampleEntry(VisualSampleEntry.TYPE3);
        avc1.setDataReferenceIndex(1);
        avc1.setDepth(24);
        avc1.setFrameCount(1);
        avc1.setHorizresolution(72);
        avc1.setVertresolution(72);
        avc1.setWidth(width);
        avc1.setHeight(height);
        AvcConfigurationBox avcC = new AvcConfigurationBox();
        avcC.setConfigurationVersion(1);
        avcC.setLengthSizeMinusOne(3);
        // csd-0 and csd-1 hold the SPS and the PPS behind a start code.
        if (format.containsKey("csd-0") && format.containsKey("csd-1")) {
            byte[] sps = withoutStartCode(format.getByteBuffer("csd-0"));
            avcC.setSequenceParameterSets(Collections.singletonList(sps));
            avcC.setPictureParameterSets(Collections.singletonList(withoutStartCode(format.getByteBuffer("csd-1"))));
            avcC.setAvcProfileIndication(sps[1] & 0xFF);
            avcC.setProfileCompatibility(sps[2] & 0xFF);
            avcC.setAvcLevelIndication(sps[3] & 0xFF);
        }
        avc1.addBox(avcC);
        sampleDescriptionBox.addBox(avc1);
    }

    private static byte[] withoutStartCode(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        int start = bytes.length > 3 && bytes[2] == 1 ? 3 : bytes.length > 4 && bytes[3] == 1 ? 4 : 0;
        return Arrays.copyOfRange(bytes, start, bytes.length);
    }

    /**
     * The file that addSample's offsets point into.
     */
    public void setCacheChannel(FileChannel channel) {
        cacheChannel = channel;
    }

    public void addSample(long offset, MediaCodec.BufferInfo bufferInfo) {
        sampleOffsets.add(new long[]{offset, bufferInfo.size});
        presentationTimes.add(bufferInfo.presentationTimeUs);
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            syncSamples.add((long) sampleOffsets.size());
        }
    }

    @Override
    public SampleDescriptionBox getSampleDescriptionBox() {
        return sampleDescriptionBox;
    }

    @Override
    public long[] getSampleDurations() {
        long[] durations = new long[presentationTimes.size()];
        for (int i = 0; i + 1 < durations.length; i++) {
            durations[i] = toTimescale(presentationTimes.get(i + 1)) - toTimescale(presentationTimes.get(i));
        }
        if (durations.length > 1) {
            durations[durations.length - 1] = durations[durations.length - 2];
        }
        return durations;
    }

    private static long toTimescale(long timeUs) {
        return Math.round(timeUs * TIMESCALE / 1000000.0);
    }

    @Override
    public long[] getSyncSamples() {
        long[] samples = new long[syncSamples.size()];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = syncSamples.get(i);
        }
        return samples;
    }

    @Override
    public TrackMetaData getTrackMetaData() {
        return trackMetaData;
    }

    @Override
    public String getHandler() {
        return audio ? "soun" : "vide";
    }

    @Override
    public List<Sample> getSamples() {
        if (samples != null) {
            return samples;
        }
        samples = new ArrayList<>();
        try {
            for (long[] sample : sampleOffsets) {
                samples.add(new SampleImpl(sample[0], sample[1], cacheChannel.map(FileChannel.MapMode.READ_ONLY, sample[0], sample[1])));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return samples;
    }

    @Override
    public void close() {
    }
}

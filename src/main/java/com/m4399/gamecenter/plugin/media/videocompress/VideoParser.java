package com.m4399.gamecenter.plugin.media.videocompress;

import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 读取视频文件的视频轨信息
 */
public class VideoParser {

    /**
     * Returns null when the file can't be read as an MP4 or holds no video track.
     */
    public static VideoInfo processOpenVideo(String videoPath) {
        try (DataSource file = new FileDataSourceImpl(videoPath)) {
            if (!startsWithFileType(file)) {
                return null;
            }
            Movie movie = MovieCreator.build(file);
            Track track = getTrack(movie, "vide");
            if (track == null) {
                return null;
            }
            TrackMetaData metaData = track.getTrackMetaData();
            long bytes = 0;
            for (Sample sample : track.getSamples()) {
                bytes += sample.getSize();
            }
            VideoInfo info = new VideoInfo();
            info.width = (int) metaData.getWidth();
            info.height = (int) metaData.getHeight();
            // The first two matrix entries (16.16 fixed point) are cos and sin of the rotation.
            ByteBuffer matrix = ByteBuffer.allocate(36);
            metaData.getMatrix().getContent(matrix);
            int degrees = (int) Math.round(Math.toDegrees(Math.atan2(matrix.getInt(4), matrix.getInt(0))));
            info.rotation = (degrees + 360) % 360;
            info.duration = track.getDuration() * 1000 / metaData.getTimescale();
            info.bitrate = track.getDuration() > 0 ? bytes * 8 * metaData.getTimescale() / track.getDuration() : 0;
            info.size = new File(videoPath).length();
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * isoparser never returns on a file that is not an MP4, whose first box is "ftyp".
     */
    private static boolean startsWithFileType(DataSource file) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(8);
        boolean fileType = file.read(header) == header.capacity() && "ftyp".equals(new String(header.array(), 4, 4, "ISO-8859-1"));
        // isoparser reads from the current position.
        file.position(0);
        return fileType;
    }

    /**
     * The first track with the given handler type: "vide" for video, "soun" for audio.
     */
    public static Track getTrack(Movie movie, String handler) {
        for (Track track : movie.getTracks()) {
            if (handler.equals(track.getHandler())) {
                return track;
            }
        }
        return null;
    }
}

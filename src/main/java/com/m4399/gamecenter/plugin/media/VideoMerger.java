/*
 * Joins several MP4 files end to end with mp4parser. Each input is loaded as a Movie, and its
 * sound and video tracks are collected in input order. Each kind is then wrapped in one
 * AppendTrack, and the result is built into a container and written to the output path. Success
 * ends in onCompleted and an IOException ends in onError. The finally block closes the output
 * channel and every loaded track.
 */
package com.m4399.gamecenter.plugin.media;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import rx.Subscriber;

/**
 * 依次拼接多个视频的音轨与视频轨并写入输出文件
 */
public class VideoMerger {

    public static void appendVideo(String[] inputVideos, String outputVideo, Subscriber<? super JSONObject> subscriber) {
        FileChannel fc = null;
        List<Movie> inMovies = new ArrayList<>();
        try {
            // Array order sets playback order. If one input fails to load, the whole merge goes to
            // onError, and the finally block still closes the tracks of movies already loaded.
            for (String video : inputVideos) {
                Movie m = MovieCreator.build(video);
                inMovies.add(m);
            }

            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();

            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {
                    // Only handlers "soun" and "vide" are kept; tracks with any other handler are
                    // dropped from the output.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();

            // The output has at most one audio and one video track, and a kind absent from every
            // input is left out, so an empty input array writes a movie with no tracks.
            if (audioTracks.size() > 0) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }

            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            Container mp4File = new DefaultMp4Builder().build(result);

            fc = new RandomAccessFile(outputVideo, "rw").getChannel();
            mp4File.writeContainer(fc);
            // On success the channel is closed here and again in finally; a second close on a
            // channel has no effect.
            fc.close();

            subscriber.onCompleted();

        } catch (IOException e) {
            e.printStackTrace();
            subscriber.onError(e);
        } finally {
            try {
                if (fc != null) {
                    fc.close();
                }
                // Closing a track closes the file that its movie was read from.
                for (Movie m : inMovies) {
                    for (Track t : m.getTracks()) {
                        t.close();
                    }
                }
            } catch (Exception e) {
                // Cleanup failures are only printed, because the subscriber has already received
                // its result.
                e.printStackTrace();
            }
        }
    }
}

/*
 * Stand-in for com.github.lassana.recorder.Mp4ParserWrapper, which no package registry serves:
 * only the member that ScreenRecorder calls, handing the work on to isoparser (mp4parser).
 */
package com.github.lassana.recorder;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp4ParserWrapper {

    /**
     * Appends the second MP4 to the first, each track to the first's track of the same kind, and
     * writes the result over the first. Returns false when either file can't be read or written.
     */
    public static boolean append(String mainFileName, String anotherFileName) {
        try {
            Movie another = MovieCreator.build(anotherFileName);
            Movie result = new Movie();
            for (Track track : MovieCreator.build(mainFileName).getTracks()) {
                for (Track next : another.getTracks()) {
                    if (next.getHandler().equals(track.getHandler())) {
                        track = new AppendTrack(track, next);
                        break;
                    }
                }
                result.addTrack(track);
            }
            Container container = new DefaultMp4Builder().build(result);
            File joined = new File(mainFileName + ".tmp");
            FileOutputStream out = new FileOutputStream(joined);
            container.writeContainer(out.getChannel());
            out.close();
            return joined.renameTo(new File(mainFileName));
        } catch (IOException e) {
            return false;
        }
    }
}

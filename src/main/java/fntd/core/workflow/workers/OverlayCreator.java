/*
 * Turns tracking results into ImageJ overlays for two displays: the regular hyperstack, with one
 * overlay per channel, frame and slice, and an averaged image with one overlay per channel and
 * original frame. Trajectories are drawn as line segments, each added to every slice overlay of
 * its channel and frame, and trackspots as markers per slice. Values are read from
 * TrackspotResults columns by index: 3 track number, 5 below-critical-distance flag, 7 validity
 * flag, 8 and 9 x and y. Both phases advance one shared progress counter, and the getters return
 * null until doInBackground has run.
 */
package fntd.core.workflow.workers;

import Commons.ArrayCasting;

import fntd.core.display.Overlays;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.TrackspotResults;

import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;

import javax.swing.SwingWorker;

public class OverlayCreator extends SwingWorker<Integer, FNTDworkerPublish> {

    final TrackspotResults ts;
    Overlays regularImageOverlays;
    Overlays averagedImageOverlays;
    boolean showTrackspots, showInvalidTracks;

    public OverlayCreator(TrackspotResults ts, boolean showTrackspots, boolean showInvalidTracks) {
        this.ts = ts;
        this.showTrackspots = showTrackspots;
        this.showInvalidTracks = showInvalidTracks;
    }

    public Overlays getRegularImageOverlay() {
        return regularImageOverlays;
    }

    public Overlays getAveragedImageOverlay() {
        return averagedImageOverlays;
    }

    @Override
    public Integer doInBackground() {
        FNTDoutput.startMessage("Creating overlay...");

        publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_MESSAGE, "Creating overlay (regular)..."));
        setProgress(0);
        int nChannels = ts.getNChannels();
        int nFrames = ts.getNFrames();
        int nSlices = ts.getNSlices();
        // Each phase visits every channel and frame once, e.g. 2 channels and 3 frames give 12
        // steps; cur ends at nTotal - 1, so the reported fraction stays below 1.
        int nTotal = 2 * nChannels * nFrames; // regular and averaged overlays
        int cur = 0;

        regularImageOverlays = new Overlays(nChannels, nFrames, nSlices);

        for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
            for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {

                for (int sliceIdx = 0; sliceIdx < ts.getNSlices(); sliceIdx++) {
                    // All slice overlays of this channel and frame are created before the
                    // trajectories are drawn, so none of them is null when the segments are added.
                    regularImageOverlays.sliceOverlays[channelIdx][frameIdx][sliceIdx] = new Overlay();
                    if (showTrackspots) {
                        generateOverlayForTrackspots(channelIdx, frameIdx, sliceIdx, regularImageOverlays.sliceOverlays[channelIdx][frameIdx][sliceIdx]);
                    }
                }
                generateOverlayForTrajectories(channelIdx, frameIdx, regularImageOverlays.sliceOverlays[channelIdx][frameIdx]);
                // The first argument's cur++ is evaluated before the second, so the cursor step
                // uses the incremented count: at cur 0 the fraction is 0 and the step is 1 %
                // SPINNING_CURSOR_STEPS + 1.
                FNTDoutput.updateProgress((double) cur++ / nTotal, cur % FNTDoutput.SPINNING_CURSOR_STEPS + 1);

            }
        }

        publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_MESSAGE, "Creating overlay (average)..."));
        setProgress(50);

        // The averaged image has one frame per channel and one slice per original frame
        averagedImageOverlays = new Overlays(nChannels, 1, nFrames);

        for (int channelIdx = 0; channelIdx < ts.getNChannels(); channelIdx++) {
            for (int frameIdx = 0; frameIdx < ts.getNFrames(); frameIdx++) {
                // A one-element array lets the trajectory routine, which draws into an array of
                // overlays, target the single averaged overlay of this frame.
                Overlay[] fakeVector = new Overlay[1];
                fakeVector[0] = new Overlay();
                generateOverlayForTrajectories(channelIdx, frameIdx, fakeVector);
                averagedImageOverlays.sliceOverlays[channelIdx][0][frameIdx] = fakeVector[0];
                if (showTrackspots) {
                    // Trackspots of all slices are drawn into the single averaged overlay
                    for (int sliceIdx = 0; sliceIdx < ts.getNSlices(); sliceIdx++) {
                        generateOverlayForTrackspots(channelIdx, frameIdx, sliceIdx, averagedImageOverlays.sliceOverlays[channelIdx][0][frameIdx]);
                    }
                }
                FNTDoutput.updateProgress((double) cur++ / nTotal, cur % FNTDoutput.SPINNING_CURSOR_STEPS + 1);

            }

        }

        setProgress(100);
        return FNTDworkerReturn.ALL_OK;
    }

    /**
     * Draws each track of a channel and frame as consecutive line segments between its spot
     * positions and adds every segment to each non-null overlay in curOverlays. The first spot's
     * validity flag decides whether the track is drawn when invalid tracks are hidden and which
     * colour family is sampled, once per track; each segment's width, 2 or 1.5, follows the flag
     * of its starting spot. A track with a single spot yields no segment.
     */
    private void generateOverlayForTrajectories(int channelIdx, int frameIdx, Overlay[] curOverlays) {
        int trackNos[] = ts.getUniqueValidTrackNos(channelIdx, frameIdx);
        if (trackNos.length > 0) {
            for (int trackIdx = 0; trackIdx < trackNos.length; trackIdx++) {
                int curTrackNo = trackNos[trackIdx];
                double[][] curTrackspotsResults;
                curTrackspotsResults = ts.getResultsForTrackNo(channelIdx, frameIdx, curTrackNo);
                if ((showInvalidTracks) || (curTrackspotsResults[7][0] != 0)) {
                    double[] x = curTrackspotsResults[8];
                    double[] y = curTrackspotsResults[9];
                    boolean[] validTrack = ArrayCasting.arrayCastToBool(curTrackspotsResults[7]);
                    Color curColor = validTrack[0] ? Overlays.sampleValidTrackColor() : Overlays.sampleInvalidTrackColor();
                    for (int n = 0; n < (x.length - 1); n++) {
                        Roi curRoi = new Line(x[n], y[n], x[n + 1], y[n + 1]);
                        curRoi.setStrokeColor(curColor);
                        if (validTrack[n]) {
                            curRoi.setStrokeWidth(2f);
                        } else {
                            curRoi.setStrokeWidth(1.5);
                        }

                        for (Overlay curOverlay : curOverlays) {
                            if (curOverlay != null) {
                                curOverlay.add(curRoi);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one marker per trackspot of a plane: an 8-pixel circle when the track number is 0,
     * otherwise a 10-pixel square, both centred on (x, y). Spots in invalid tracks are skipped
     * unless showInvalidTracks is set.
     */
    private void generateOverlayForTrackspots(int channelIdx, int frameIdx, int sliceIdx, Overlay curOverlay) {
        double[] x = ts.getColumnForChannelFrameSlice(8, channelIdx, frameIdx, sliceIdx);
        double[] y = ts.getColumnForChannelFrameSlice(9, channelIdx, frameIdx, sliceIdx);
        int[] trackNo = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(3, channelIdx, frameIdx, sliceIdx));
        int[] belowCriticalDistance = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(5, channelIdx, frameIdx, sliceIdx));
        boolean[] isTrackspotInValidTrack = ArrayCasting.arrayCastToBool(ts.getColumnForChannelFrameSlice(7, channelIdx, frameIdx, sliceIdx));
        Color darkred = new Color(127, 0, 0);
        Color darkgreen = new Color(0, 127, 0);

        if (x != null) {
            for (int j = 0; j < x.length; j++) {
                if ((showInvalidTracks) || isTrackspotInValidTrack[j]) {
                    Roi o;
                    if (trackNo[j] == 0) {
                        o = new OvalRoi((x[j] - 4.), (y[j] - 4.), 8., 8.);
                    } else {
                        o = new Roi((x[j] - 4. - 1.), (y[j] - 4. - 1.), 10., 10.);
                    }
                    o.setStrokeWidth(1.5);
                    // Colour rules: valid with flag 0 becomes red, invalid with a nonzero flag
                    // dark green, invalid with flag 0 dark red; a valid spot with a nonzero flag
                    // keeps the green set here.
                    o.setStrokeColor(Color.GREEN);
                    if ((isTrackspotInValidTrack[j]) && (belowCriticalDistance[j] == 0)) {
                        o.setStrokeColor(Color.RED);
                    }
                    if ((!isTrackspotInValidTrack[j]) && (belowCriticalDistance[j] != 0)) {
                        o.setStrokeColor(darkgreen);
                    }
                    if ((!isTrackspotInValidTrack[j]) && (belowCriticalDistance[j] == 0)) {
                        o.setStrokeColor(darkred);
                    }

                    curOverlay.add(o);
                }
            }
        }

    }
}

/*
 * Scans the image one channel and frame at a time and runs three steps in a fixed order for each.
 * First detect fills every slice's list with trackspots. Then link joins them through their next
 * and previous fields. Then numberTracks walks those links from each chain's head. Linking treats
 * a negative nextTrackSpotNo or prevTrackSpotNo as unlinked, and numbering reads nextTrackSpotNo
 * back as a position in the slice's list. Messages and progress go out through publish and
 * setProgress while the work runs, and the finished container is stored only at the end.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * Identifies tracks in the processed image: detects trackspots in every slice,
 * links them from slice to slice and numbers the resulting tracks.
 */
public class TrackProcessor extends SwingWorker<Integer, FNTDworkerPublish> {
    final ImagePlus nimg;
    final FNTDoptions options;
    /**
     * Null until doInBackground has gone through every channel and frame; getResultingTracks
     * returns it as it stands.
     */
    FNTDtrackSpots ft;

    public TrackProcessor(ImagePlus nimg, FNTDoptions options) {
        this.nimg = nimg;
        this.options = options;
    }

    public FNTDtrackSpots getResultingTracks() {
        return ft;
    }

    /**
     * Runs on the event thread with the chunks that publish queued, and passes each on as a
     * "publish" property change; the old value is null, so every chunk is fired.
     */
    @Override
    protected void process(List<FNTDworkerPublish> chunks) {
        chunks.stream().forEach((wp) -> {
            firePropertyChange("publish", null, wp);
        });
    }

    @Override
    protected Integer doInBackground() throws Exception {
        FNTDoutput.startMessage("Identifying tracks...");
        publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_PROGRESS_ON));
        setProgress(0);
        int nChannels = nimg.getNChannels();
        int nFrames = nimg.getNFrames();
        int nSlices = nimg.getNSlices();
        // One list of trackspots per channel, frame and slice, filled in place by detect and
        // changed in place by link and numberTracks.
        FNTDtrackSpots res = new FNTDtrackSpots(nChannels, nFrames, nSlices);
        int total = nChannels * nFrames;
        int cur = 0;

        for (int c = 0; c < nChannels; c++) {
            for (int f = 0; f < nFrames; f++) {
                publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_MESSAGE, "Channel " + (c + 1) + ", frame " + (f + 1) + "..."));
                for (int s = 0; s < nSlices; s++) {
                    detect(res.get(c, f, s), c, f, s);
                }
                link(res, c, f);
                numberTracks(res, c, f);
                // Progress counts finished channel-frame pairs; incrementing first and multiplying
                // before dividing keeps it in integers, e.g. total 4 gives 25, 50, 75, 100 and
                // total 3 gives 33, 66, 100.
                setProgress(100 * ++cur / total);
                // The second argument cycles from 1 to SPINNING_CURSOR_STEPS as cur grows.
                FNTDoutput.updateProgress((double) cur / total, cur % FNTDoutput.SPINNING_CURSOR_STEPS + 1);
            }
        }
        ft = res;
        FNTDoutput.finishMessage(true);
        publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_PROGRESS_OFF));
        return FNTDworkerReturn.ALL_OK;
    }

    /**
     * Detects the trackspots of a slice: pixels that are the brightest within the
     * tracker radius and exceed the slice's mean by the threshold in standard
     * deviations. The position is the intensity-weighted centre within the radius
     * (negative intensities weigh nothing), in ImageJ's coordinates (pixel i
     * centred at i + 0.5), m0 the summed intensity there.
     */
    void detect(List<FNTDtrackSpot> spots, int c, int f, int s) {
        // getStackIndex takes 1-based channel, slice and frame in that order, so the 0-based loop
        // indices are shifted and f goes last.
        ImageProcessor ip = nimg.getStack().getProcessor(nimg.getStackIndex(c + 1, s + 1, f + 1));
        int w = ip.getWidth(), h = ip.getHeight();
        int r = options.trackerOptions.radius;
        double sum = 0, sumSq = 0;
        for (int i = 0; i < w * h; i++) {
            double v = ip.getf(i);
            sum += v;
            sumSq += v * v;
        }
        double mean = sum / (w * h);
        // Mean plus threshold standard deviations, from one pass of sums; the max clamps a
        // variance that rounding drives slightly below zero. On a uniform slice the deviation is
        // 0, the limit equals every pixel, and the strict test below finds nothing.
        double limit = mean + options.trackerOptions.threshold * Math.sqrt(Math.max(sumSq / (w * h) - mean * mean, 0));

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float v = ip.getf(x, y);
                if (v <= limit) {
                    continue;
                }
                boolean isMax = true;
                double m0 = 0, wSum = 0, wx = 0, wy = 0;
                // The outer condition ends the scan once the inner loop has broken out, and the
                // partial sums of a rejected pixel are dropped with it.
                for (int dy = -r; dy <= r && isMax; dy++) {
                    for (int dx = -r; dx <= r; dx++) {
                        int x2 = x + dx, y2 = y + dy;
                        // The neighbourhood is the disc of radius r cut at the image border; the
                        // centre pixel itself passes the test below and adds to the sums.
                        if (dx * dx + dy * dy > r * r || x2 < 0 || y2 < 0 || x2 >= w || y2 >= h) {
                            continue;
                        }
                        float v2 = ip.getf(x2, y2);
                        // a plateau counts once: at its first pixel in scan order
                        if (v2 > v || (v2 == v && (dy < 0 || (dy == 0 && dx < 0)))) {
                            // For equal pixels at (10, 20) and (11, 20), (11, 20) meets (10, 20)
                            // at dx = -1 and is dropped, while (10, 20) sees its neighbour at dx =
                            // +1 and stays a maximum.
                            isMax = false;
                            break;
                        }
                        m0 += v2;
                        wSum += Math.max(v2, 0);
                        wx += Math.max(v2, 0) * x2;
                        wy += Math.max(v2, 0) * y2;
                    }
                }
                if (isMax) {
                    // spots.size() is the spot's position in its slice's list, the value link
                    // stores as nextTrackSpotNo. A single pixel of 100 at x = 10 on zero gives a
                    // centroid of 10 and a position of 10.5; with all weights zero the pixel's own
                    // x and y are used.
                    FNTDtrackSpot ts = new FNTDtrackSpot(c, f, s, spots.size(), FNTDtrackSpot.NO_TRACK_ASSIGNED,
                            FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO, FNTDtrackSpot.FILTERED_TRACK_NOT_SET,
                            (wSum > 0 ? wx / wSum : x) + 0.5, (wSum > 0 ? wy / wSum : y) + 0.5, 0, 0, m0, 0, 0, 0, 0, 0);
                    ts.setFrame(s);
                    spots.add(ts);
                }
            }
        }
    }

    /**
     * Links the trackspots of a channel and frame from slice to slice: first to
     * the next slice, then to the slices further ahead within the link range; the
     * closest pairs first, each trackspot with at most one predecessor and one
     * successor.
     */
    void link(FNTDtrackSpots res, int c, int f) {
        // Every slice gets its links to the next slice before any gap is tried, so a spot linked
        // to its neighbour slice is never offered to one further ahead.
        for (int ahead = 1; ahead <= options.linkerOptions.linkRange; ahead++) {
            // The allowed distance grows with the gap: a maximum displacement of 8 allows 16
            // across two slices.
            double maxDist = options.linkerOptions.maxDisplacement * ahead;
            for (int s = 0; s + ahead < res.nSlices; s++) {
                List<FNTDtrackSpot[]> pairs = new ArrayList<>();
                for (FNTDtrackSpot a : res.get(c, f, s)) {
                    for (FNTDtrackSpot b : res.get(c, f, s + ahead)) {
                        // Only unlinked spots within reach become candidates; the pair list is not
                        // rebuilt as links are made, hence the check further down.
                        if (a.nextTrackSpotNo < 0 && b.prevTrackSpotNo < 0 && a.distance(b) <= maxDist) {
                            pairs.add(new FNTDtrackSpot[] { a, b });
                        }
                    }
                }
                // Closest first; List.sort is stable, so equal distances keep the order of the
                // lists they came from.
                pairs.sort(Comparator.comparingDouble(p -> p[0].distance(p[1])));
                for (FNTDtrackSpot[] p : pairs) {
                    FNTDtrackSpot a = p[0], b = p[1];
                    // A pair is skipped when a closer pair has already taken either spot: with a
                    // maximum of 8, (20,20) to (18,20) at 2 is linked, so (10,20) to (18,20) at 8
                    // is skipped.
                    if (a.nextTrackSpotNo >= 0 || b.prevTrackSpotNo >= 0) {
                        continue;
                    }
                    a.nextTrackSpotSliceIdx = b.sliceIdx;
                    a.nextTrackSpotNo = b.trackSpotIdx;
                    b.prevTrackSpotSliceIdx = a.sliceIdx;
                    b.prevTrackSpotNo = a.trackSpotIdx;
                    // cost, lx and ly describe the link from the predecessor over the whole gap,
                    // so across two slices lx is the two-slice displacement.
                    b.cost = a.distance(b);
                    b.lx = b.iX - a.iX;
                    b.ly = b.iY - a.iY;
                    // Only the successor is marked; a chain's head keeps the value detect gave it.
                    b.belowCriticalDistance = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES;
                }
            }
        }
    }

    /**
     * Numbers each chain of linked trackspots (1, 2, ... within the channel and
     * frame) and filters those shorter than the linker's minimum.
     */
    void numberTracks(FNTDtrackSpots res, int c, int f) {
        // Numbering restarts at 1 for every channel and frame.
        int trackNo = 0;
        for (int s = 0; s < res.nSlices; s++) {
            for (FNTDtrackSpot head : res.get(c, f, s)) {
                // Only spots without a predecessor start a walk. Heads are found in slice order
                // and, within a slice, in detection order, which fixes the numbers: in the test
                // image A is 1, B 2 and C 3.
                if (head.prevTrackSpotNo >= 0) {
                    continue;
                }
                // A lone spot is marked unfiltered, keeps the track number detect gave it and is
                // counted in no track.
                head.filteredTrack = FNTDtrackSpot.FILTERED_TRACK_NO;
                if (head.nextTrackSpotNo < 0) {
                    continue;
                }
                List<FNTDtrackSpot> track = new ArrayList<>();
                // Follows slice index and list position until a spot has no successor; link gives
                // each spot at most one predecessor and one successor, so chains never share a
                // spot.
                for (FNTDtrackSpot ts = head; ts != null; ts = ts.nextTrackSpotNo < 0 ? null
                        : res.get(c, f, ts.nextTrackSpotSliceIdx).get(ts.nextTrackSpotNo)) {
                    track.add(ts);
                }
                trackNo++;
                for (FNTDtrackSpot ts : track) {
                    ts.trackNo = trackNo;
                    // Every spot of a chain gets the same mark: with a minimum of 10, a nine-spot
                    // chain is flagged FILTERED_TRACK_MAX_TRACKSPOTS while one of exactly 10 is
                    // kept.
                    ts.filteredTrack = track.size() < options.linkerOptions.minTrackspots
                            ? FNTDtrackSpot.FILTERED_TRACK_MAX_TRACKSPOTS : FNTDtrackSpot.FILTERED_TRACK_NO;
                }
            }
        }
    }
}

/*
 * Runs as a background worker that recomputes the intensities of every trackspot, keeps only the
 * trackspots of valid tracks and builds one summary row per track from them. doInBackground does
 * the work off the event thread and publishes progress and messages as it goes. process then
 * forwards each published item as a "publish" property change. The three result tables are set
 * only at the end of doInBackground, so their getters return null until the worker has finished.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;

import java.util.List;

import javax.swing.SwingWorker;

/**
 * Evaluates identified tracks: takes the trackspots' intensities from the
 * background and the processed image, keeps the trackspots of valid tracks and
 * sums them up per track.
 */
public class TrackEvaluator extends SwingWorker<Integer, FNTDworkerPublish> {
    final TrackspotResults raw;
    final FNTDoptions options;
    final ImagePlus bimg, nimg;
    /**
     * dfTrackspotsRaw holds all trackspots with the new intensities, dfTrackspots only those of
     * valid tracks and dfTracks one row per track.
     */
    TrackspotResults dfTrackspotsRaw, dfTrackspots;
    TrackResults dfTracks;

    /**
     * @param img the original image: the intensities are taken from bimg and nimg only
     */
    public TrackEvaluator(TrackspotResults raw, FNTDoptions options, ImagePlus img, ImagePlus bimg, ImagePlus nimg) {
        this.raw = raw;
        this.options = options;
        this.bimg = bimg;
        this.nimg = nimg;
    }

    public TrackspotResults getdfTrackspotsRaw() {
        return dfTrackspotsRaw;
    }

    public TrackspotResults getdfTrackspots() {
        return dfTrackspots;
    }

    public TrackResults getdfTracks() {
        return dfTracks;
    }

    @Override
    protected void process(List<FNTDworkerPublish> chunks) {
        chunks.stream().forEach((wp) -> {
            firePropertyChange("publish", null, wp);
        });
    }

    @Override
    protected Integer doInBackground() throws Exception {
        FNTDoutput.startMessage("Evaluating tracks...");
        publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_PROGRESS_ON));
        setProgress(0);
        publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_MESSAGE, "Evaluating trackspots..."));
        // withIntensities works on a copy, so raw keeps its old intensities; a null nimg or bimg
        // gives NaN in its column.
        TrackspotResults tsRaw = raw.withIntensities(options, bimg, nimg);
        setProgress(50);
        publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_MESSAGE, "Evaluating tracks..."));
        // Keeps only the rows whose valid.track is 1.
        TrackspotResults ts = tsRaw.getValidTrackspots();
        dfTracks = new TrackResults(ts);
        dfTrackspots = ts;
        dfTrackspotsRaw = tsRaw;
        setProgress(100);
        FNTDoutput.finishMessage(false);
        publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_PROGRESS_OFF));
        return FNTDworkerReturn.ALL_OK;
    }
}

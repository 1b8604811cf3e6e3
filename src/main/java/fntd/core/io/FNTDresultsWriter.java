/*
 * Saves one run's sample ID, image and results to a single file that FNTDresultsReader restores.
 * Either constructor gathers the data, and the workflow constructor prefers the processed image
 * over the original. save then writes a type tag and version, the sample ID, the image title, the
 * dimensions and the per-slice float pixels, then the image status, and last the results
 * serialized into a gzipped byte array. The record order is shared with the reader and must not
 * change on one side only.
 */
package fntd.core.io;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.FNTDworkflow;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

public class FNTDresultsWriter {

	final public static String fileType = "FNTD Results File";
	final public static String version = "2.1.0";
	
	final public static String FILE_ENDING_SUBSET_IMAGE = "_subsetImage.tif";
	final public static String FILE_ENDING_TRACKSPOT_RESULTS_RAW = "_TrackspotsRaw.csv";
	final public static String FILE_ENDING_TRACKSPOT_RESULTS = "_Trackspots.csv";
	final public static String FILE_ENDING_PROCESSED_IMAGE = "_processedImage.tif";
	final public static String FILE_ENDING_TRACK_RESULTS = "_Tracks.csv";
	
	String sampleID;
	ImagePlus image;
	int imageStatus;
	TrackspotResults dfTrackspotsRaw;
	TrackspotResults dfTrackspots;
	TrackResults dfTracks;
	FNTDoptions options;
	
	/**
	 * Stored after the pixel data so a reader can tell which image the file holds.
	 */
	public final static int IMAGE_STATUS_NONE = -1;
	public final static int IMAGE_STATUS_ORIGINAL = 0;
	public final static int IMAGE_STATUS_PROCESSED= 1;
	
	/**
	 * Prepares the image and results of this FNTD run for saving to a file.
	 */
	public FNTDresultsWriter (String sampleID, 
							  ImagePlus image, int imageStatus, 
							  TrackspotResults dfTrackspotsRaw, TrackspotResults dfTrackspots, TrackResults dfTracks,
							  FNTDoptions options) {
		this.sampleID = sampleID;
		this.image = image;
		this.imageStatus = imageStatus;
		this.dfTrackspotsRaw = dfTrackspotsRaw;
		this.dfTrackspots = dfTrackspots;
		this.dfTracks = dfTracks;
		this.options = options;
	}
	
	public FNTDresultsWriter (FNTDworkflow wf) {
		sampleID = wf.getSampleID();
		// Picks the processed image first, then the original. Without either, a 1×1 float image
		// titled Empty is written so save always has pixels, and the status records NONE.
		if (wf.getProcessedImage() != null) {
			image = wf.getProcessedImage();
			imageStatus = IMAGE_STATUS_PROCESSED;
		} else if (wf.getOriginalImage() != null) {
			image = wf.getOriginalImage();
			imageStatus = IMAGE_STATUS_ORIGINAL;
		} else {
			image = new ImagePlus("Empty", new FloatProcessor(1, 1));
			imageStatus = IMAGE_STATUS_NONE;
		}
		dfTrackspots = wf.getTrackspotResults();
		dfTrackspotsRaw = wf.getTrackspotResultsRaw();
		dfTrackspots = wf.getTrackspotResults();
		dfTracks = wf.getTrackResults();
		options = wf.getOptions();
	}
	
	/**
	 * This is used to save generated and processed data.
	 * 
	 * It saves the image as well as the processed results.
	 * 
	 * @param filename Write the image and results to this file name
	 */
	public void save (String filename) throws FileNotFoundException, IOException {
		FNTDoutput.startMessage("Writing FNTD file...");
		
		try (FileOutputStream f = new FileOutputStream(filename);
				ObjectOutputStream objectOut = new ObjectOutputStream(f)) {
		
			//Write name and version
			objectOut.writeObject(fileType);
			objectOut.writeObject(version);
		
			//Write sample ID
			objectOut.writeObject(sampleID);
		
			//Save image
	    	FNTDoutput.message("   ...image data", FNTDoutput.VERBOSE_NORMAL);
	       	objectOut.writeObject(image.getTitle());
			int nChannels = image.getNChannels();
			int nFrames = image.getNFrames();
			int nSlices = image.getNSlices();
			int nPixelsX = image.getWidth();
			int nPixelsY = image.getHeight();
			// The counts are written as boxed Integers in the order channels, frames, slices,
			// width, height, and the reader casts them back in that same order.
			objectOut.writeObject(nChannels);
			objectOut.writeObject(nFrames);
			objectOut.writeObject(nSlices);
			objectOut.writeObject(nPixelsX);
			objectOut.writeObject(nPixelsY);
			int nProcessors = nChannels * nFrames * nSlices;
		
			// Each stack index from 1 to channels × frames × slices is written as one float[],
			// e.g. 3 channels, 1 frame and 5 slices give 15 arrays. An image that is not 32-bit
			// float makes the cast throw ClassCastException.
			for (int i=0; i<nProcessors; i++) {
				image.setPosition(i+1);		//stack positions start at 1
				objectOut.writeObject((float[])image.getProcessor().getPixels());
				// The progress value is the fraction of arrays written so far, and the second
				// argument cycles from 1 up to SPINNING_CURSOR_STEPS.
				FNTDoutput.updateProgress((double)i/nProcessors, i % FNTDoutput.SPINNING_CURSOR_STEPS + 1);
			}	
			objectOut.writeObject(imageStatus);
			FNTDoutput.finishProgress();

			//Zip and write results
			FNTDoutput.message("\n   ...results", FNTDoutput.VERBOSE_NORMAL);
			// The results are serialized in memory through gzip and then stored as one byte array,
			// so the reader can read the image records first and unpack the results as a block.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
		    ObjectOutputStream zippedObjectOut = new ObjectOutputStream(gzipOut);
		    zippedObjectOut.writeObject(dfTrackspotsRaw);
		    zippedObjectOut.writeObject(dfTrackspots);
		    zippedObjectOut.writeObject(dfTracks);
		    zippedObjectOut.writeObject(options);
		    // Closing here finishes the gzip stream and flushes its trailer into baos. Taking the
		    // bytes before this would give an incomplete archive that the reader's GZIPInputStream
		    // cannot read.
		    zippedObjectOut.close();
		    objectOut.writeObject(baos.toByteArray());
		}
		
		FNTDoutput.finishMessage(true);
	}
}

/*
 * Restores a saved results file by reading, in the exact order the writer produced them, a type
 * tag, a version, the sample ID, the image dimensions and pixel arrays, the image status and a
 * gzipped block of serialized results. The constructor does all the reading, rebuilding a float
 * hyperstack and the trackspot, track and option objects, and the getters only hand back these
 * fields. A change to the record order in the writer must be mirrored here, or the casts and reads
 * below fail.
 */
package fntd.core.io;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.FNTDworkflow;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

public class FNTDresultsReader {

	String sampleID;
	ImagePlus image;
	int imageStatus;
	TrackspotResults dfTrackspotsRaw;
	TrackspotResults dfTrackspots;
	TrackResults dfTracks;
	FNTDoptions options;
	
	/**
	 * This is used to restore a previously saved FNTD results file.
	 * 
	 * @param filename the file to read
	 * @throws ClassNotFoundException 
	 */
	public FNTDresultsReader (String filename) 
			throws FileNotFoundException, IOException, ClassNotFoundException  
	{
		FNTDoutput.startMessage("Reading fntd file...");
		
		// Try-with-resources closes both streams when reading ends, also when an exception is
		// thrown.
		try (FileInputStream f = new FileInputStream(filename);
				ObjectInputStream objectIn = new ObjectInputStream(f)) {
		
			//Read name and version
			String fileType = "";
			try {
	            fileType = (String) objectIn.readObject();
			}
			catch (Exception e) {
				FNTDoutput.error("Is not an FNTD file: " + filename);
			}
	        // A file whose first object is not the writer's fileType string is rejected with an
	        // IOException before anything else is read.
	        if (!fileType.equals(FNTDresultsWriter.fileType)) {
	        	FNTDoutput.error("Is not an FNTD file: " + filename);
	        	throw new IOException("Is not an FNTD file: " + filename);
	        }
	        String version = (String) objectIn.readObject();
        
	        //Read sample ID
			sampleID = (String) objectIn.readObject();

	        //Read image
	       	FNTDoutput.message("...image", FNTDoutput.VERBOSE_NORMAL);
			String title = (String) objectIn.readObject();
	    	// Dimensions arrive in the writer's order: channels, frames, slices, width, height.
	    	// The number of pixel arrays is their product, e.g. 2 channels × 3 frames × 4 slices
	    	// gives 24.
	    	int nChannels = (Integer) objectIn.readObject();
			int nFrames = (Integer) objectIn.readObject();
			int nSlices = (Integer) objectIn.readObject();
			int nPixelsX = (Integer) objectIn.readObject();
			int nPixelsY = (Integer) objectIn.readObject();
			int nProcessors = nChannels * nFrames * nSlices;
			ImageStack is = new ImageStack(nPixelsX, nPixelsY);
		
			for (int i=0; i<nProcessors; i++) {
				// Each stored array becomes one FloatProcessor in stack order. Progress is the
				// fraction done, e.g. i = 6 of 24 gives 0.25, and the second argument cycles from
				// 1 up to SPINNING_CURSOR_STEPS.
				is.addSlice(new FloatProcessor(nPixelsX ,nPixelsY, (float[])objectIn.readObject()));
				FNTDoutput.updateProgress((double)i/nProcessors, i % FNTDoutput.SPINNING_CURSOR_STEPS + 1);
			}
			image = new ImagePlus(title, is);
			// setDimensions takes channels, slices, frames, unlike the stored order, so the
			// arguments are swapped to lay the stack out as it was saved.
			image.setDimensions(nChannels, nSlices, nFrames);
			image.setOpenAsHyperStack(true);
			// The image status follows the pixel data and holds one of the writer's IMAGE_STATUS
			// values: none, original or processed.
			imageStatus = (Integer) objectIn.readObject();
			FNTDoutput.finishProgress();
        
	        //Read ZIP results
			FNTDoutput.message("\n   ...results", FNTDoutput.VERBOSE_NORMAL);
			// The results are one byte array holding a gzipped object stream. It is unpacked in
			// memory and read in the order written: raw trackspots, trackspots, tracks, options.
			ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) objectIn.readObject());
		    GZIPInputStream gzipIn = new GZIPInputStream(bais);
		    ObjectInputStream zippedObjectIn = new ObjectInputStream(gzipIn);
		    dfTrackspotsRaw = (TrackspotResults) zippedObjectIn.readObject();
		    dfTrackspots = (TrackspotResults) zippedObjectIn.readObject();
		    dfTracks = (TrackResults) zippedObjectIn.readObject();
		    options = (FNTDoptions) zippedObjectIn.readObject();
		    zippedObjectIn.close();
		}
		
		FNTDoutput.finishMessage(false);
	}
	
	public ImagePlus getImage () {
		return image;
	}
	
	public int getImageStatus() {
		return imageStatus;
	}
	
	public TrackspotResults getTrackspotsRaw () {
		return dfTrackspotsRaw;
	}
	
	public TrackspotResults getTrackspots () {
		return dfTrackspots;
	}
	
	public TrackResults getTracks () {
		return dfTracks;
	}
	
	public FNTDoptions getOptions () {
		return options;
	}
	
	public String getSampleID () {
		return sampleID;
	}
	
	/**
	 * Each call builds a new workflow from this reader's fields.
	 */
	public FNTDworkflow getWorkflow () {
		FNTDworkflow wf = new FNTDworkflow(this);
		return wf;
	}
}

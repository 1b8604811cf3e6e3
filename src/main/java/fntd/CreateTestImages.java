/*
 * Builds synthetic float hyperstacks of track spots from spreadsheet tables and saves them as TIFF
 * test images. Each generator reads the image dimensions from the "Image" sheet and the track rows
 * from the "Tracks" sheet. It expands every track into one spot per slice and keeps the spots in
 * parallel column lists keyed by column name. It then walks all channel, frame and slice
 * positions, adding each matching spot's area-weighted amplitude into that slice's pixels. The
 * three generators differ only in how a spot's amplitude is scaled: not at all, by slice number,
 * or by a factor that depends on the spot's tiled position.
 */
package fntd;

import Commons.Fitting.Polynomial2D.TwoDPolynomialFunction;

import fntd.core.io.ReadXLSX;
import fntd.core.io.SaveImage;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class CreateTestImages {
    
    /**
     * Only test image 4 is produced; the other generators run when this call is changed to them.
     */
    public static void main(String[] args) throws IOException, InvalidFormatException {
        createTestImage4();
    }
    
    /**
     * The parsed value is truncated by the int cast, so an entry of "2.7" gives 2 and "3.0" gives
     * 3.
     */
    static int getInt(ReadXLSX xlsxData, String colName, int index) {return (int)getDouble(xlsxData, colName, index);}
    /**
     * Parses the cell text of column colName at row index; text that is not a number makes
     * Double.parseDouble throw a NumberFormatException.
     */
    static double getDouble(ReadXLSX xlsxData, String colName, int index) {return Double.parseDouble(xlsxData.getEntry(colName, index));}

    
    /**
     * Paints every track spot at full amplitude, after taking six spots out of the expanded list.
     */
    static void createTestImage1() throws IOException, InvalidFormatException {       
        System.out.println("###################\nCreate Test Image 1...\n###################\n");
        
        var inputFileName = "src/main/resources/Tests/TestImage1.xlsx";
        var imprintFactor = 10;
        var maskWidth = 10;
        
        var imgData = new ReadXLSX(inputFileName, "Image");
        var nChannels = getInt(imgData, "n.channels", 0);
        var nFrames = getInt(imgData, "n.frames", 0);
        var nSlices = getInt(imgData, "n.slices", 0);
        // The stack needs exactly channels × slices × frames processors, or the setDimensions call
        // below will not match the stack size.
        int totalNSlices = nSlices * nFrames * nChannels;
        var nPixelsX = getInt(imgData, "n.pixels.x", 0);
        var nPixelsY = getInt(imgData, "n.pixels.y", 0);
        ImageStack is = new ImageStack(nPixelsX, nPixelsY);
        for (int i = 0; i < totalNSlices; i++) {
            FloatProcessor fp = new FloatProcessor(nPixelsX, nPixelsY);
            is.addSlice(fp);
        }
        var imp = new ImagePlus("TestImage1", is);
        imp.setOpenAsHyperStack(true);
        // Gives the flat stack its channel, slice and frame layout so that setPosition below can
        // address single slices.
        imp.setDimensions(nChannels, nSlices, nFrames);
        
        var trackData = new ReadXLSX(inputFileName, "Tracks");
        int nTracks = trackData.getCol("channel.no").length;
        // Holds one list per column, all of the same length, so a single index picks the same spot
        // from every list.
        var trackSpots = new HashMap<String, ArrayList>();
        trackSpots.put("channel.no",new ArrayList<>());
        trackSpots.put("frame.no", new ArrayList<>());
        trackSpots.put("slice.no", new ArrayList<>());
        trackSpots.put("pos.x.px", new ArrayList<>());
        trackSpots.put("pos.y.px", new ArrayList<>());
        trackSpots.put("type", new ArrayList<>());
        trackSpots.put("amp", new ArrayList<>());
        trackSpots.put("radius.px", new ArrayList<>());
        for (int i = 0; i< nTracks; i++){
            // A track covers start.slice to end.slice inclusive; for example, start 3 and end 5
            // give three spots.
            var nSlicesTrack = getInt(trackData, "end.slice", i) - getInt(trackData, "start.slice", i) + 1;
            for (int j = 0; j < nSlicesTrack; j++) {
                trackSpots.get("channel.no").add(getInt(trackData, "channel.no", i));
                trackSpots.get("frame.no").add(getInt(trackData, "frame.no", i));
                // Slice and position advance together with j, so the spot moves by slope.xz and
                // slope.yz pixels per slice; with start.pos.x.px 10 and slope.xz 0.5 the x
                // positions are 10, 10.5 and 11.
                trackSpots.get("slice.no").add(getInt(trackData, "start.slice", i) + j);
                trackSpots.get("pos.x.px").add(
                        getDouble(trackData, "start.pos.x.px", i) + getDouble(trackData, "slope.xz", i) * j);
                trackSpots.get("pos.y.px").add(
                        getDouble(trackData, "start.pos.y.px", i) + getDouble(trackData, "slope.yz", i) * j);
                trackSpots.get("type").add(trackData.getEntry("type", i));
                trackSpots.get("amp").add(getDouble(trackData, "amp", i));
                trackSpots.get("radius.px").add(getDouble(trackData, "radius.px", i));
            }
        }
        // Delete some track spots (indices in descending order)
        int[] deleteEntries = new int[]{46,45,44,25,24,4};
        // The same indices are removed from every list to keep the columns aligned. remove is
        // given an int, so it removes by position rather than by value.
        for (var key: trackSpots.keySet()) {
            for (int i = 0; i < deleteEntries.length; i++) {
                trackSpots.get(key).remove(deleteEntries[i]);
            }
        }
        // Counted after the deletions, so only the remaining spots are painted.
        int nTrackSpots = trackSpots.get("channel.no").size();
        for (int channelNo = 1; channelNo <= nChannels; channelNo++) {
            for (int frameNo = 1; frameNo <= nFrames; frameNo++) {
                for (int sliceNo = 1; sliceNo <= nSlices; sliceNo++) {
                    // Positions are 1-based, which is why all three loops start at 1.
                    imp.setPosition(channelNo, sliceNo, frameNo);
                    var fp = (FloatProcessor) imp.getProcessor();
                    var pixels = (float[]) fp.getPixels();
                    for (int tsIdx = 0; tsIdx < nTrackSpots; tsIdx++) {
                        // channelNo is boxed to an Integer and compared with the Integer stored by
                        // getInt, so only spots on this exact channel, frame and slice match.
                        if (Objects.equals(channelNo, trackSpots.get("channel.no").get(tsIdx)) &&
                                Objects.equals(frameNo, trackSpots.get("frame.no").get(tsIdx)) &&
                                Objects.equals(sliceNo, trackSpots.get("slice.no").get(tsIdx))) {
                            var r = (double) trackSpots.get("radius.px").get(tsIdx);
                            var xC = (double) trackSpots.get("pos.x.px").get(tsIdx);
                            var yC = (double) trackSpots.get("pos.y.px").get(tsIdx);
                            var amp = (double) trackSpots.get("amp").get(tsIdx);
                            // Limits painting to a window five pixels either side of the centre,
                            // clamped to the image; for xC 3.2 this gives columns 0 to 9. A disc
                            // wider than this window is cut off at the window's edge.
                            var startX = (int) Math.max(Math.floor(xC - maskWidth/2), 0.0);
                            var startY = (int) Math.max(Math.floor(yC - maskWidth/2),0.0);
                            var endX = (int) Math.min(Math.ceil(xC + maskWidth/2), nPixelsX - 1);
                            var endY = (int) Math.min(Math.ceil(yC + maskWidth/2), nPixelsY - 1);
                            for (int iX = startX; iX <= endX; iX++){
                                for (int iY = startY; iY <= endY; iY++) {
                                    // Subsample the pixel to estimate its coverage by the spot disc
                                    double meanAmp = 0;
                                    for (int iX2 = 0; iX2 < imprintFactor; iX2++) {
                                        for (int iY2 = 0; iY2 < imprintFactor; iY2++) {
                                            // Offset from the spot centre to the middle of
                                            // sub-pixel (iX2, iY2), measured in units of
                                            // 1/imprintFactor pixel.
                                            var dX = (iX-xC) * imprintFactor + iX2 + 0.5;
                                            var dY = (iY-yC) * imprintFactor + iY2 + 0.5;
                                            // Both sides are scaled by imprintFactor squared, so
                                            // the test checks whether the sub-pixel centre lies
                                            // within radius r of the spot centre.
                                            if (dX * dX + dY * dY <= r * r * imprintFactor * imprintFactor)
                                                meanAmp += amp;
                                        }
                                    }
                                    // FloatProcessor pixels are stored row by row, so row iY
                                    // starts at iY × nPixelsX.
                                    int i = iY * nPixelsX + iX;
                                    // Adds amp times the fraction of sub-pixels inside the disc;
                                    // 37 of 100 inside with amp 2 adds 0.74. Overlapping spots add
                                    // up.
                                    pixels[i] += meanAmp / (imprintFactor * imprintFactor);
                                }
                            }
                        }
                    }
                    // Hands the modified array back to the processor for the current position.
                    fp.setPixels(pixels);
                }
            }
        }
        // The stack is saved after all positions have been painted.
        SaveImage.saveTIFF(imp,"src/main/resources/Tests/TestImage1.tif");
    }
    
    /**
     * Same procedure as image 1, with no spots deleted and each spot's amplitude scaled linearly
     * with its slice number.
     */
    static void createTestImage3() throws IOException, InvalidFormatException {       
        System.out.println("###################\nCreate Test Image 3...\n###################\n");

        var inputFileName = "src/main/resources/Tests/TestImage3.xlsx";
        var imprintFactor = 10;
        var maskWidth = 10;
        // The slice at which the intensity factor equals 1.
        var referenceSliceNo = 6.0;
        var intensitySlope = -0.025;

        var imgData = new ReadXLSX(inputFileName, "Image");
        var nChannels = getInt(imgData, "n.channels", 0);
        var nFrames = getInt(imgData, "n.frames", 0);
        var nSlices = getInt(imgData, "n.slices", 0);
        int totalNSlices = nSlices * nFrames * nChannels;
        var nPixelsX = getInt(imgData, "n.pixels.x", 0);
        var nPixelsY = getInt(imgData, "n.pixels.y", 0);
        ImageStack is = new ImageStack(nPixelsX, nPixelsY);
        for (int i = 0; i < totalNSlices; i++) {
            FloatProcessor fp = new FloatProcessor(nPixelsX, nPixelsY);
            is.addSlice(fp);
        }
        var imp = new ImagePlus("TestImage3", is);
        imp.setOpenAsHyperStack(true);
        imp.setDimensions(nChannels, nSlices, nFrames);

        var trackData = new ReadXLSX(inputFileName, "Tracks");
        var nTracks = trackData.getCol("channel.no").length;
        var trackSpots = new HashMap<String, ArrayList>();
        trackSpots.put("channel.no", new ArrayList<>());
        trackSpots.put("frame.no", new ArrayList<>());
        trackSpots.put("slice.no", new ArrayList<>());
        trackSpots.put("pos.x.px", new ArrayList<>());
        trackSpots.put("pos.y.px", new ArrayList<>());
        trackSpots.put("type", new ArrayList<>());
        trackSpots.put("amp", new ArrayList<>());
        trackSpots.put("radius.px", new ArrayList<>());
        for (int i = 0; i < nTracks; i++) {
            var nSlicesTrack = getInt(trackData, "end.slice", i) - getInt(trackData, "start.slice", i) + 1;
            for (int j = 0; j < nSlicesTrack; j++) {
                trackSpots.get("channel.no").add(getInt(trackData, "channel.no", i));
                trackSpots.get("frame.no").add(getInt(trackData, "frame.no", i));
                trackSpots.get("slice.no").add(getInt(trackData, "start.slice", i) + j);
                trackSpots.get("pos.x.px").add(
                        getDouble(trackData, "start.pos.x.px", i) + getDouble(trackData, "slope.xz", i) * j);
                trackSpots.get("pos.y.px").add(
                        getDouble(trackData, "start.pos.y.px", i) + getDouble(trackData, "slope.yz", i) * j);
                trackSpots.get("type").add(trackData.getEntry("type", i));
                trackSpots.get("amp").add(getDouble(trackData, "amp", i));
                trackSpots.get("radius.px").add(getDouble(trackData, "radius.px", i));
            }
        }
        var nTrackSpots = trackSpots.get("channel.no").size();
        for (int channelNo = 1; channelNo <= nChannels; channelNo++) {
            for (int frameNo = 1; frameNo <= nFrames; frameNo++) {
                for (int sliceNo = 1; sliceNo <= nSlices; sliceNo++) {
                    // Linear depth factor: slice 2 gives 1 + (-0.025)(-4) = 1.1 and slice 10 gives
                    // 0.9.
                    double intensityFactor = (1 + intensitySlope * (sliceNo-referenceSliceNo));
                    imp.setPosition(channelNo, sliceNo, frameNo);
                    var fp = (FloatProcessor) imp.getProcessor();
                    var pixels = (float[]) fp.getPixels();
                    for (int tsIdx = 0; tsIdx < nTrackSpots; tsIdx++) {
                        if (Objects.equals(channelNo, trackSpots.get("channel.no").get(tsIdx)) &&
                                Objects.equals(frameNo, trackSpots.get("frame.no").get(tsIdx)) &&
                                Objects.equals(sliceNo, trackSpots.get("slice.no").get(tsIdx))) {
                            var r = (double) trackSpots.get("radius.px").get(tsIdx);
                            var xC = (double) trackSpots.get("pos.x.px").get(tsIdx);
                            var yC = (double) trackSpots.get("pos.y.px").get(tsIdx);
                            var amp = (double) trackSpots.get("amp").get(tsIdx);
                            var startX = (int) Math.max(Math.floor(xC - maskWidth / 2), 0.0);
                            var startY = (int) Math.max(Math.floor(yC - maskWidth / 2), 0.0);
                            var endX = (int) Math.min(Math.ceil(xC + maskWidth / 2), nPixelsX - 1);
                            var endY = (int) Math.min(Math.ceil(yC + maskWidth / 2), nPixelsY - 1);
                            for (int iX = startX; iX <= endX; iX++) {
                                for (int iY = startY; iY <= endY; iY++) {
                                    // Subsample the pixel to estimate its coverage by the spot disc
                                    double meanAmp = 0;
                                    for (int iX2 = 0; iX2 < imprintFactor; iX2++) {
                                        for (int iY2 = 0; iY2 < imprintFactor; iY2++) {
                                            var dX = (iX - xC) * imprintFactor + iX2 + 0.5;
                                            var dY = (iY - yC) * imprintFactor + iY2 + 0.5;
                                            if (dX * dX + dY * dY <= r * r * imprintFactor * imprintFactor)
                                                meanAmp += amp * intensityFactor;
                                        }
                                    }
                                    int i = iY * nPixelsX + iX;
                                    pixels[i] += meanAmp / (imprintFactor * imprintFactor);
                                }
                            }
                        }
                    }
                    fp.setPixels(pixels);
                }
            }
        }
        SaveImage.saveTIFF(imp,"src/main/resources/Tests/TestImage3.tif");
    }
    
    /**
     * Same procedure as image 3 without the slice factor; instead each spot's amplitude is scaled
     * by a per-spot factor computed from its position in a square grid of frames.
     */
    static void createTestImage4() throws IOException, InvalidFormatException {       
        System.out.println("###################\nCreate Test Image 4...\n###################\n");

        var inputFileName = "src/main/resources/Tests/TestImage4.xlsx";
        var imprintFactor = 10;
        var maskWidth = 10;
 
        // Coefficients of a 3rd order 2D polynomial intensity map
        var v = new double[16];
        v[0] = 3.2257278984153572;
        v[1] = -0.00425335068642041;
        v[2] = 3.1333785548792823E-6;
        v[3] = -7.478530270738173E-10;
        v[4] = -0.004077317294979732;
        v[5] = 7.074291369289949E-6;
        v[6] = 1.190424333306876E-8;
        v[7] = -1.109568473906288E-11;
        v[8] = 6.173376001534971E-6;
        v[9] = -1.7674074389998143E-8;
        v[10] = -9.388809930194206E-12;
        v[11] = 1.437588625815051E-14;
        v[12] = -3.0025015478381267E-9;
        v[13] = 1.0200351959947318E-11;
        v[14] = -2.198107566640151E-17;
        v[15] = -4.527331333163673E-18;

        var imgData = new ReadXLSX(inputFileName, "Image");
        var nChannels = getInt(imgData, "n.channels", 0);
        var nFrames = getInt(imgData, "n.frames", 0);
        var nSlices = getInt(imgData, "n.slices", 0);
        int totalNSlices = nSlices * nFrames * nChannels;
        var nPixelsX = getInt(imgData, "n.pixels.x", 0);
        var nPixelsY = getInt(imgData, "n.pixels.y", 0);
        ImageStack is = new ImageStack(nPixelsX, nPixelsY);
        for (int i = 0; i < totalNSlices; i++) {
            FloatProcessor fp = new FloatProcessor(nPixelsX, nPixelsY);
            is.addSlice(fp);
        }
        var imp = new ImagePlus("TestImage4", is);
        imp.setOpenAsHyperStack(true);
        imp.setDimensions(nChannels, nSlices, nFrames);

        var trackData = new ReadXLSX(inputFileName, "Tracks");
        var nTracks = trackData.getCol("channel.no").length;
        var trackSpots = new HashMap<String, ArrayList>();
        trackSpots.put("channel.no", new ArrayList<>());
        trackSpots.put("frame.no", new ArrayList<>());
        trackSpots.put("slice.no", new ArrayList<>());
        trackSpots.put("pos.x.px", new ArrayList<>());
        trackSpots.put("pos.y.px", new ArrayList<>());
        trackSpots.put("type", new ArrayList<>());
        trackSpots.put("amp", new ArrayList<>());
        trackSpots.put("radius.px", new ArrayList<>());
        for (int i = 0; i < nTracks; i++) {
            var nSlicesTrack = getInt(trackData, "end.slice", i) - getInt(trackData, "start.slice", i) + 1;
            for (int j = 0; j < nSlicesTrack; j++) {
                trackSpots.get("channel.no").add(getInt(trackData, "channel.no", i));
                trackSpots.get("frame.no").add(getInt(trackData, "frame.no", i));
                trackSpots.get("slice.no").add(getInt(trackData, "start.slice", i) + j);
                trackSpots.get("pos.x.px").add(
                        getDouble(trackData, "start.pos.x.px", i) + getDouble(trackData, "slope.xz", i) * j);
                trackSpots.get("pos.y.px").add(
                        getDouble(trackData, "start.pos.y.px", i) + getDouble(trackData, "slope.yz", i) * j);
                trackSpots.get("type").add(trackData.getEntry("type", i));
                trackSpots.get("amp").add(getDouble(trackData, "amp", i));
                trackSpots.get("radius.px").add(getDouble(trackData, "radius.px", i));
            }
        }
        int nTrackSpots = trackSpots.get("channel.no").size();
        // Treats the frames as a square grid of sqrt(nFrames) by sqrt(nFrames) tiles; 9 frames
        // give a 3 by 3 grid.
        double nFramesX = Math.sqrt(nFrames);
        double nFramesY = nFramesX;
        var xAbsPx = new double[nTrackSpots];
        var yAbsPx = new double[nTrackSpots];
        // Absolute spot positions when the frames are tiled as a square grid
        for (int i = 0; i < nTrackSpots; i++) {
            var frameNo = (int) trackSpots.get("frame.no").get(i);
            // Tile row, counting from 1: with 3 columns, frame 5 is in row ceil(5/3) = 2.
            double frameNoY = Math.ceil(frameNo / nFramesX);
            // Tile column within that row: frame 5 gives 5 − (2 − 1) × 3 = 2.
            double frameNoX = frameNo - (frameNoY - 1) * nFramesX;
            // Shifts the in-frame position by whole tile widths and heights, so frame 5 adds one
            // nPixelsX to x and one nPixelsY to y.
            xAbsPx[i] = nPixelsX * (frameNoX - 1) + (double) trackSpots.get("pos.x.px").get(i);
            yAbsPx[i] = nPixelsY * (frameNoY - 1) + (double) trackSpots.get("pos.y.px").get(i);
        }
        // Builds the degree-3 function on the absolute spot positions, listed in the same order as
        // the spots.
        var tdp = new TwoDPolynomialFunction(xAbsPx, yAbsPx, 3);
        // Gives one intensity factor per spot, with the coefficients v passed in; intFactor is
        // indexed by tsIdx below.
        var intFactor = tdp.retMVF().value(v);
        double meanIntFactor = 0;
        for (int i = 0; i < intFactor.length; i++)
            meanIntFactor += intFactor[i];
        // Dividing by the mean makes the factors average to 1; for example, 0.9, 1.1 and 1.3
        // become about 0.82, 1 and 1.18.
        meanIntFactor /= intFactor.length;
        for (int i = 0; i < intFactor.length; i++)
            intFactor[i] /= meanIntFactor;

        for (int channelNo = 1; channelNo <= nChannels; channelNo++) {
            for (int frameNo = 1; frameNo <= nFrames; frameNo++) {
                for (int sliceNo = 1; sliceNo <= nSlices; sliceNo++) {
                    imp.setPosition(channelNo, sliceNo, frameNo);
                    var fp = (FloatProcessor) imp.getProcessor();
                    var pixels = (float[]) fp.getPixels();
                    for (int tsIdx = 0; tsIdx < nTrackSpots; tsIdx++) {
                        if (Objects.equals(channelNo, trackSpots.get("channel.no").get(tsIdx)) &&
                                Objects.equals(frameNo, trackSpots.get("frame.no").get(tsIdx)) &&
                                Objects.equals(sliceNo, trackSpots.get("slice.no").get(tsIdx))) {
                            var r = (double) trackSpots.get("radius.px").get(tsIdx);
                            var xC = (double) trackSpots.get("pos.x.px").get(tsIdx);
                            var yC = (double) trackSpots.get("pos.y.px").get(tsIdx);
                            // Scales the spot's amplitude by its own position factor; every
                            // sub-pixel below then adds this scaled value.
                            var amp = (double) trackSpots.get("amp").get(tsIdx) * intFactor[tsIdx];
                            var startX = (int) Math.max(Math.floor(xC - maskWidth / 2), 0.0);
                            var startY = (int) Math.max(Math.floor(yC - maskWidth / 2), 0.0);
                            var endX = (int) Math.min(Math.ceil(xC + maskWidth / 2), nPixelsX - 1);
                            var endY = (int) Math.min(Math.ceil(yC + maskWidth / 2), nPixelsY - 1);
                            for (int iX = startX; iX <= endX; iX++) {
                                for (int iY = startY; iY <= endY; iY++) {
                                    // Subsample the pixel to estimate its coverage by the spot disc
                                    double meanAmp = 0;
                                    for (int iX2 = 0; iX2 < imprintFactor; iX2++) {
                                        for (int iY2 = 0; iY2 < imprintFactor; iY2++) {
                                            var dX = (iX - xC) * imprintFactor + iX2 + 0.5;
                                            var dY = (iY - yC) * imprintFactor + iY2 + 0.5;
                                            if (dX * dX + dY * dY <= r * r * imprintFactor * imprintFactor)
                                                meanAmp += amp;
                                        }
                                    }
                                    int i = iY * nPixelsX + iX;
                                    pixels[i] += meanAmp / (imprintFactor * imprintFactor);
                                }
                            }
                        }
                    }
                    fp.setPixels(pixels);
                }
            }
        }
        // Writes the finished test image 4.
        SaveImage.saveTIFF(imp, "src/main/resources/Tests/TestImage4.tif");
    }

}

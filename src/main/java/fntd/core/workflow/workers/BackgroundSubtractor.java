/*
 * Estimates and removes a slowly varying background from every 2D plane of a hyperstack, or, in
 * any other correction mode, passes the image through with an all-zero background. In the mosaic
 * mode the worker creates one BackgroundSubtractorUnit per channel, slice and frame, runs them on
 * a thread pool and waits on a shared CountDownLatch that each unit counts down when done; a
 * progress thread watches the same latch. Each unit samples a histogram-mode background on a
 * coarse grid, interpolates between the samples, blurs the map and subtracts it in place. The
 * results are gathered into a processed and a background hyperstack.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingWorker;

public final class BackgroundSubtractor extends SwingWorker<Integer, FNTDworkerPublish> {
    private ImagePlus pimg = null;
    private final FNTDoptions fo;
    /**
     * Both images stay null until doInBackground has finished, so the getters below only return
     * results after the worker completes.
     */
    private ImagePlus bimg, nimg;
    
    public BackgroundSubtractor(ImagePlus img, FNTDoptions fo) throws InterruptedException {
        this.pimg = img;
        this.fo = fo;  
    }
    
    public ImagePlus getProcessedImage() {
        return nimg;
    }

    public ImagePlus getBackgroundImage() {
        return bimg;
    }
    
    @Override
    protected void process(List<FNTDworkerPublish> chunks) {
        chunks.stream().forEach((wp) -> {
            firePropertyChange("publish", null, wp);
        });
    }

    @Override
    protected Integer doInBackground() throws Exception {
        FNTDoutput.startMessage("Subtracting background...");
        publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_PROGRESS_ON));
        setProgress(0);
        publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_MESSAGE, "Subtracting background..."));
      
        // Only the exact string Mosaic selects per-plane estimation; every other value takes the
        // pass-through branch.
        if (fo.correctionOptions.correctionBackground.equals("Mosaic")) {

            int nSlices = pimg.getNSlices();
            int nFrames = pimg.getNFrames();
            int nChannels = pimg.getNChannels();

            ImageStack resIms = new ImageStack(pimg.getWidth(), pimg.getHeight());
            ImageStack bkgIms = new ImageStack(pimg.getWidth(), pimg.getHeight());
            int curSlice = pimg.getSlice();
            int curFrame = pimg.getFrame();
            int curChannel = pimg.getChannel();
            
            // One unit, one pool thread and one latch count per plane, e.g. 3 channels, 5 slices
            // and 2 frames give 30 of each.
            int total = nSlices*nFrames*nChannels;
            
            double prog = 0.;
            ExecutorService exec = Executors.newFixedThreadPool(total);
            CountDownLatch latch = new CountDownLatch(total);
            BackgroundSubtractorUnit[] runnables = new BackgroundSubtractorUnit[total];
            int rIndex = 0;

            // in hyperstack order: channels fastest, then slices, then frames
            for (int j = 0; j < nFrames; j++) {
                for (int k = 0; k < nSlices; k++) {
                    for (int i = 0; i < nChannels; i++) {
                        runnables[rIndex++] = new BackgroundSubtractorUnit(i, j, k, pimg, fo);
                    }
                }
            }

            FNTDoutput fp = new FNTDoutput();
            // The progress thread gets the same latch and total, so it can follow how many units
            // are still running.
            fp.startProgressThread(latch, total, this);

            for (BackgroundSubtractorUnit r : runnables) {
                r.setLatch(latch);
                exec.execute(r);
            }

            try {
                // Blocks until every unit has counted down; the finally block shuts the pool down
                // and stops the progress thread even if the wait is interrupted.
                latch.await();
            } finally {
                exec.shutdown();
                fp.stopProgressThread();
            }

            // Reading results back in the same frame, slice, channel nesting used at creation
            // keeps rIndex pointing at the matching unit for each plane.
            rIndex = 0;

            for (int j = 0; j < nFrames; j++) {
                for (int k = 0; k < nSlices; k++) {
                    for (int i = 0; i < nChannels; i++) {
                        resIms.addSlice(runnables[rIndex].getResultingImage());
                        bkgIms.addSlice(runnables[rIndex++].getBackgroundImage());
                    }
                }
            }

            bimg = new ImagePlus();

            bimg.setStack(bkgIms, pimg.getNChannels(), pimg.getNSlices(), pimg.getNFrames());
            bimg.setOpenAsHyperStack(true);

            nimg = new ImagePlus();

            nimg.setStack(resIms, pimg.getNChannels(), pimg.getNSlices(), pimg.getNFrames());
            nimg.setOpenAsHyperStack(true);

        } else {
            // Without mosaic correction the processed image is an unchanged copy and the
            // background is a zero-filled float stack of the same shape, so callers can use both
            // outputs in either mode.
            nimg = pimg.duplicate();
            ImageStack is = new ImageStack(pimg.getWidth(), pimg.getHeight());
            for (int i = 0; i < nimg.getNChannels()*nimg.getNSlices()*nimg.getNFrames(); i++) {
                FloatProcessor fp = new FloatProcessor(pimg.getWidth(), pimg.getHeight());
                fp.setValue(0);
                fp.fill();
                is.addSlice(fp);
            }
            bimg = new ImagePlus("", is);
            bimg.setDimensions(nimg.getNChannels(), nimg.getNSlices(), nimg.getNFrames());
            bimg.setOpenAsHyperStack(true);

        }
        bimg.setTitle("Background - " + pimg.getTitle());
        nimg.setTitle("Processed net - " + pimg.getTitle());
        setProgress(100);
        FNTDoutput.finishMessage(true);
        publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_PROGRESS_OFF));
        return FNTDworkerReturn.ALL_OK;
    }

    /**
     * Background estimation for a single plane; each unit holds its own float copies of that
     * plane, so units share no pixel data while running in parallel.
     */
    public class BackgroundSubtractorUnit implements Runnable {

        private final int channelNo;
        private final int frameNo;
        private final int sliceNo;
        private CountDownLatch latch;
        private final FNTDoptions fo;

        private final FloatProcessor vOrigImageProcessor;
        private FloatProcessor vImageProcessor;
        private FloatProcessor vBackgroundProcessor;

        /**
         * These initial values are replaced in the constructor from the options.
         */
        private int mLength = 20; // Die halbe Seitenlaenge eines Fensters;
        /**
         * 255 bins across the plane's value range; GetBackgroundIntensityAt allocates 256 slots,
         * so a pixel equal to the maximum, which maps to index 255, still fits.
         */
        private final int mBins = 255;
        private int mStepSize = mLength / 2;
        private float mBinSize = 0;
        private float mGaussBlurRadius = mStepSize;

        private final int mWidth;
        private final int mHeight;

        public BackgroundSubtractorUnit(int channelNo, int frameNo, int sliceNo, ImagePlus theImage, FNTDoptions fo) {
            this.channelNo = channelNo;
            this.frameNo = frameNo;
            this.sliceNo = sliceNo;
            this.fo = fo;

            Duplicator dp = new Duplicator();
            // Duplicator takes 1-based indices, hence the +1 on the 0-based loop indices, and the
            // cast needs a 32-bit float image. The first copy stays untouched for getOriginalImage
            // while the second is overwritten by the subtraction.
            vOrigImageProcessor = (FloatProcessor) dp.run(theImage, channelNo + 1, channelNo + 1, sliceNo + 1, sliceNo + 1, frameNo + 1, frameNo + 1).getProcessor();
            vImageProcessor = (FloatProcessor) dp.run(theImage, channelNo + 1, channelNo + 1, sliceNo + 1, sliceNo + 1, frameNo + 1, frameNo + 1).getProcessor();
            mHeight = vOrigImageProcessor.getHeight();
            mWidth = vOrigImageProcessor.getWidth();

            // Example: a window size of 20 gives a grid step of 10 and a blur radius of 10; sizes
            // 0 or 1 still give step 1 and radius 1.
            mLength = this.fo.correctionOptions.backgroundWindowSize;
            mStepSize = Math.max(1, mLength / 2); // a step of 0 would never end
            mGaussBlurRadius = mStepSize;

        }

        public FloatProcessor getOriginalImage() {
            return vOrigImageProcessor;
        }

        public FloatProcessor getResultingImage() {
            return vImageProcessor;
        }

        public FloatProcessor getBackgroundImage() {
            return vBackgroundProcessor;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            runFromBackgroundSubtractor2_();
            // The latch is only counted down after the plane has been fully processed, so the
            // waiting worker reads finished results.
            latch.countDown();
        }

        public void runFromBackgroundSubtractor2_() {
            int vWidth;
            int vHeight;

            {
                vWidth = vImageProcessor.getWidth();
                vHeight = vImageProcessor.getHeight();
            }

            vBackgroundProcessor = new FloatProcessor(vWidth, vHeight);

            vImageProcessor.resetMinAndMax();
            // The bin width spreads the plane's min-to-max range over mBins bins, e.g. min 100 and
            // max 610 give 2.0. A flat plane gives 0, which would divide by zero when binning, so
            // 1 is used and every pixel falls into bin 0.
            mBinSize = (float) (vImageProcessor.getMax() - vImageProcessor.getMin()) / mBins;

            if (mBinSize == 0) {
                mBinSize = 1;
            }

            // Background Map erzeugen
            // Jeden mStepSize-sten Pixel in X-- und Y-- Richtung
            for (int vY = 0; vY < vHeight; vY += mStepSize) {
                // Grid samples sit at multiples of mStepSize, e.g. with width 100 and step 10 at x
                // = 0, 10, ..., 90; the last row and column are sampled separately below since
                // they usually fall between grid points.
                for (int vX = 0; vX < vWidth; vX += mStepSize) {
                    vBackgroundProcessor.setf(vX, vY, GetBackgroundIntensityAt(vX, vY, vImageProcessor));
                }
            }

            // Pixel am unteren Rand berechen
            for (int vX = 0; vX < vWidth; vX += mStepSize) {
                // Samples on the last row, and on the last column below, give the interpolation a
                // bottom or right neighbour for pixels beyond the last grid point.
                vBackgroundProcessor.setf(vX, mHeight - 1, GetBackgroundIntensityAt(vX, mHeight - 1, vImageProcessor));
            }
            // Pixel am rechten Rand berechen
            for (int vY = 0; vY < mHeight; vY += mStepSize) {
                vBackgroundProcessor.setf(mWidth - 1, vY, GetBackgroundIntensityAt(mWidth - 1, vY, vImageProcessor));
            }
            // Eck--Pixel berechen
            vBackgroundProcessor.setf(mWidth - 1, mHeight - 1, GetBackgroundIntensityAt(mWidth - 1, mHeight - 1, vImageProcessor));

 
            // Pixel zwischen den berechnenten Pixeln in X--Richtung interpolieren
            for (int vY = 0; vY < vHeight + mStepSize - 1; vY += mStepSize) {
                // The loop bound allows one extra pass: when vY steps past the image it is clamped
                // to the last row, which is interpolated as well, and the next increment ends the
                // loop. With height 95 and step 10, rows 0 to 90 and then 94 are filled.
                if (vY >= vHeight) {
                    vY = vHeight - 1;
                }
                for (int vX = 0; vX < vWidth; vX++) {
                    int vA = vX % mStepSize;

                    if (vA != 0) {

                        int vRightPixelIndex;
                        // Blends linearly between the grid sample on the left and the next one, or
                        // the last column when that lies outside; e.g. step 10, width 100, x = 95
                        // gives vA 5, right index 99 and 0.5*b(90) + 0.5*b(99).
                        if ((vX - vA + mStepSize) < vWidth) {
                            vRightPixelIndex = vX - vA + mStepSize;
                        } else {
                            vRightPixelIndex = vWidth - 1;
                        }

                        float vShadedIntensity = ((float) (mStepSize - vA) / (float) mStepSize) * vBackgroundProcessor.getPixelValue(vX - vA, vY)
                                + ((float) vA / (float) mStepSize) * vBackgroundProcessor.getPixelValue(vRightPixelIndex, vY);
                        vBackgroundProcessor.setf(vX, vY, vShadedIntensity);
                    }
                }
            }

            // Pixel zwischen den berechnenten Pixeln in Y--Richtung interpolieren
            for (int vY = 0; vY < vHeight; vY++) {
                // Fills the grid columns and the clamped last column on every row between grid
                // rows, blending the grid sample above with the one below or the last row.
                int vB = vY % mStepSize;

                if (vB != 0) {

                    int vBottomPixelIndex;
                    if ((vY - vB + mStepSize) < vHeight) {
                        vBottomPixelIndex = vY - vB + mStepSize;
                    } else {
                        vBottomPixelIndex = vHeight - 1;
                    }

                    for (int vX = 0; vX < vWidth + mStepSize - 1; vX += mStepSize) {
                        if (vX >= mWidth) {
                            // Same clamping as in the row pass: an x past the image becomes the
                            // last column, then the loop ends.
                            vX = mWidth - 1;
                        }

                        float vShadedIntensity = ((float) (mStepSize - vB) / (float) mStepSize) * vBackgroundProcessor.getPixelValue(vX, vY - vB)
                                + ((float) vB / (float) mStepSize) * vBackgroundProcessor.getPixelValue(vX, vBottomPixelIndex);
                        vBackgroundProcessor.setf(vX, vY, vShadedIntensity);
                    }
                }
            }

            // Pixel zwischen den berechnenten Pixeln in X-- und Y--Richtung interpolieren 
            for (int vY = 0; vY < vHeight; vY++) {
                // Pixels off both grid rows and grid columns average a blend along their row,
                // which reads column values written by the previous pass, with a blend along their
                // column, which reads row values written by the first interpolation pass; so this
                // pass has to run last.
                int vB = vY % mStepSize;

                if (vB != 0) {
                    int vBottomPixelIndex;
                    if ((vY - vB + mStepSize) < vHeight) {
                        vBottomPixelIndex = vY - vB + mStepSize;
                    } else {
                        vBottomPixelIndex = vHeight - 1;
                    }

                    for (int vX = 0; vX < vWidth; vX++) {
                        int vA = vX % mStepSize;

                        if (vA != 0) {
                            int vRightPixelIndex;
                            if ((vX - vA + mStepSize) < vWidth) {
                                vRightPixelIndex = vX - vA + mStepSize;
                            } else {
                                vRightPixelIndex = vWidth - 1;
                            }

                            float vShadedIntensityInX = ((float) (mStepSize - vA) / (float) mStepSize) * vBackgroundProcessor.getPixelValue(vX - vA, vY)
                                    + ((float) vA / (float) mStepSize) * vBackgroundProcessor.getPixelValue(vRightPixelIndex, vY);
                            float vShadedIntensityInY = ((float) (mStepSize - vB) / (float) mStepSize) * vBackgroundProcessor.getPixelValue(vX, vY - vB)
                                    + ((float) vB / (float) mStepSize) * vBackgroundProcessor.getPixelValue(vX, vBottomPixelIndex);
                            vBackgroundProcessor.setf(vX, vY, (vShadedIntensityInX + vShadedIntensityInY) / 2);
                        }
                    }
                }
            }

            // Background Map glätten
            float[] vKernel = GenerateGaussKernel(mGaussBlurRadius);
            // A horizontal and then a vertical pass of the same 1D kernel blur the map in both
            // directions and smooth the edges of the piecewise-linear interpolation.
            vBackgroundProcessor.convolve(vKernel, vKernel.length, 1);
            vBackgroundProcessor.convolve(vKernel, 1, vKernel.length);

            float[] vPixels;
            float[] vBackgroundPixels;

            vPixels = (float[]) vImageProcessor.getPixels();
            vBackgroundPixels = (float[]) vBackgroundProcessor.getPixels();

            // vPixels finally contains intensities above background
            for (int vI = 0; vI < vPixels.length; vI++) {
                // The subtraction writes straight into the pixel array of vImageProcessor, which
                // getResultingImage returns; both arrays hold width*height values in the same
                // row-major order.
                vPixels[vI] -= vBackgroundPixels[vI];

            }
        }

        /**
         * Returns the most frequent value range in the square window around (aX, aY): each pixel
         * is binned by (value - plane minimum) / mBinSize and the lower edge of the fullest bin is
         * returned. With mLength 20 the window holds 41 x 41 = 1681 samples; positions outside the
         * plane are clamped to the border, so edge pixels are counted repeatedly. On ties the bin
         * that reached the count first is kept, because the comparison is strict.
         */
        private float GetBackgroundIntensityAt(int aX, int aY, ImageProcessor aImageProcessor) {

            int[] vHistogramm = new int[256];
            int vPointerOnMax = 0;

            float vHistoStartIntensity = (float) aImageProcessor.getMin();

            for (int vSliderIndY = aY - mLength; vSliderIndY <= aY + mLength; vSliderIndY++) {
                for (int vSliderIndX = aX - mLength; vSliderIndX <= aX + mLength; vSliderIndX++) {
                    int vPX = vSliderIndX;
                    int vPY = vSliderIndY;

                    // Randbehandlung
                    // Koordinaten ausserhalb des Bildes auf den Rand begrenzen
                    if (vSliderIndX < 0) {
                        vPX = 0;
                    }
                    if (vSliderIndY < 0) {
                        vPY = 0;
                    }
                    if (vSliderIndX >= mWidth) {
                        vPX = mWidth - 1;
                    }
                    if (vSliderIndY >= mHeight) {
                        vPY = mHeight - 1;
                    }

                    float vV = aImageProcessor.getPixelValue(vPX, vPY);
                    if (vPointerOnMax == 334) {
                        System.out.println("Stop");
                    }

                    if (++vHistogramm[(int) ((vV - vHistoStartIntensity) / mBinSize)] > vHistogramm[vPointerOnMax]) {
                        vPointerOnMax = (int) ((vV - vHistoStartIntensity) / mBinSize);
                    }
                }
            }

            // Example: minimum 100, bin size 2 and fullest bin 7 give 114.
            return vPointerOnMax * mBinSize + vHistoStartIntensity;
        }

        /**
         * Builds a symmetric kernel of 6*floor(radius)+1 entries, e.g. 61 centred at index 30 for
         * radius 10, holding exp(-d²/(2r²)) / (2πr²) for distance d from the centre. The loop
         * fills both halves at once; the centre weight, where d is 0, is set after it.
         */
        private float[] GenerateGaussKernel(float aRadius) {
            float[] vKernel = new float[3 * (int) aRadius * 2 + 1];
            int vM = vKernel.length / 2;

            for (int vI = 0; vI < vM; vI++) {
                vKernel[vI] = (float) ((1 / (2 * Math.PI * aRadius * aRadius)) * (Math.exp(-(float) ((vM - vI) * (vM - vI)) / (2 * aRadius * aRadius))));
                vKernel[vKernel.length - vI - 1] = vKernel[vI];
            }

            vKernel[vM] = (float) (1 / (2 * Math.PI * aRadius * aRadius));

            return vKernel;
        }
    }
}

/*
 * Prepares an input image for later steps on a private copy: the constructor duplicates it, and
 * doInBackground converts that copy to 32-bit float when needed and optionally removes its first
 * slice. The saturation and adjusted count-rate options only produce error messages.
 * getProcessedImage returns the prepared copy once the worker has run.
 */
package fntd.core.workflow.workers;

import fntd.core.misc.FirstSliceRemover;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;

import ij.ImagePlus;
import ij.process.ImageConverter;

import java.util.List;

import javax.swing.SwingWorker;

public class ImagePreProcessor extends SwingWorker<Integer, FNTDworkerPublish> {
    ImagePlus img;
    final FNTDoptions options;
    
    public ImagePreProcessor(ImagePlus img, FNTDoptions options) {
        // Working on a duplicate leaves the caller's image unchanged by the conversion and the
        // slice removal.
        this.img = img.duplicate();
        this.options = options;
    }
    
    @Override
    protected void process(List<FNTDworkerPublish> chunks) {
        chunks.stream().forEach((wp) -> {
            firePropertyChange("publish", null, wp);
        });
    }
    
    private static void failIfInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Interrupted while searching files");
        }
    }
    
    @Override
    protected Integer doInBackground() throws Exception {        
        publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_PROGRESS_OFF));
        setProgress(0);
        
        // Later steps such as the background subtraction cast each plane to FloatProcessor, so
        // they need GRAY32 data.
        if (img.getType() != ImagePlus.GRAY32) {
            publish(new FNTDworkerPublish(FNTDworkerPublish.TYPE_MESSAGE, "Convert image to 32bit gray scale"));
            FNTDoutput.message("Convert image to 32bit gray scale", FNTDoutput.VERBOSE_DETAIL);
            ImageConverter ic = new ImageConverter(img);
            ic.convertToGray32();
        }
        if (options.processingOptions.removeFirstSlice) {
            FNTDoutput.message("Remove first slice", FNTDoutput.VERBOSE_DETAIL);
            // The remover's result replaces the field, so getProcessedImage returns the shortened
            // image.
            img = FirstSliceRemover.remove(img);
        }
        if (options.correctionOptions.correctSaturation) {
            FNTDoutput.error("Saturation correction not yet implemented.");
        }
        if (options.correctionOptions.useAdjustedCountRate) {
            FNTDoutput.error("Adjusted countrate not yet implemented.");
        }
        FNTDoutput.finishMessage(false);
        return FNTDworkerReturn.ALL_OK;
    }
    
    public ImagePlus getProcessedImage() {
        return img;
    }
}

/*
 * Parses the command line with picocli and hands control to one of six subcommands, each a nested
 * Callable whose annotated fields picocli fills before call() runs. process opens an image and an
 * XML options file, runs the FNTD workflow (optionally through its dialog) and writes either one
 * packed .fntd file or CSV tables plus an optional TIFF. view and unpack read such results back
 * and test the workflow's status bit set before using any part. subset cuts frames out of an
 * image, while defaultOptions and editOptions write option XML files. Every call() prints the
 * version statement first.
 */
package fntd.interfaces;

import fntd.About;
import fntd.core.display.FNTDdisplay;
import fntd.core.io.FNTDresultsReader;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.io.SaveImage;
import fntd.core.misc.SubstackExtractor;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.WorkflowDialog;
import fntd.core.workflow.workers.OverlayCreator;

import ij.ImagePlus;

import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.BasicConfigurator;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Main class of the standalone application.
 */
@Command(name = "java -jar FNTD.jar",
        description = "Invokes FNTD standalone application",
        subcommands = {
                Standalone.Process.class,
                Standalone.View.class,
                Standalone.Unpack.class,
                Standalone.Subset.class,
                Standalone.EditOptions.class,
                Standalone.DefaultOptions.class
        })
public class Standalone implements Callable<Void> {

    // With usageHelp set, picocli prints the usage text when -h is given and skips call(), so this
    // field is never read by the code itself.
    @Option(names = {"-h", "--help"}, usageHelp = true, description = "display this help message")
    boolean usageHelpRequested;

    public static void main(String[] args) {

        CommandLine commandLine = new CommandLine(new Standalone());
        // The version statement becomes the header of the usage message, so --help output starts
        // with it.
        commandLine.getCommandSpec().usageMessage().header(About.getVersionStatement());
        // RunLast executes call() of the last command parsed, i.e. the subcommand if one was
        // named, otherwise Standalone itself; parse errors are reported on System.err.
        commandLine.parseWithHandler(new CommandLine.RunLast(), System.err, args);

    }

    // Reached only when no subcommand is given on the command line.
    @Override
    public Void call() {

        About.printVersionStatement();
        System.out.println("No command given... please use --help to display options.");

        return null;
    }

    @Command(name = "process", sortOptions = false,
            headerHeading = "Usage:%n%n",
            synopsisHeading = "%n",
            descriptionHeading = "%nDescription:%n%n",
            parameterListHeading = "%nParameters:%n",
            optionListHeading = "%nOptions:%n",
            header = "Process FNTD image",
            description = "This command triggers the identification and evaluation of ion tracks in the given"
              + "image (2D-4D hyperstack) according to the options specified in an XML file."
    )

    static class Process implements Callable<Void> {

        @Option(names = {"-s", "--sampleID"}, required = true, description = "Sample ID")
        private String sampleID;

        @Option(names = {"-i", "--image"}, required = true, description = "Input image file path (Tiff)")
        private String imageFilePath;

        @Option(names = {"-o", "--options"}, required = true, description = "Options file path")
        private String optionsFilePath;

        /**
         * Options with arity 0..1 on a boolean act as flags that may also take an explicit true or
         * false value.
         */
        @Option(names = {"-u", "--unpacked"}, arity = "0..1", description = "Write unpacked results (i.e. human-readable csv files instead of binary fntd file).")
        private boolean unpacked;

        @Option(names = {"-U", "--unpackedAll"}, arity = "0..1", description = "Write unpacked results PLUS processed image (as TIFF).")
        private boolean unpackedAll;

        @Option(names = {"-x", "--interactive"}, arity = "0..1", description = "Run with GUI.")
        private boolean interactive;

        @Override
        public Void call() throws Exception {

            About.printVersionStatement();

            // Sets up a console appender on the log4j root logger so log output from the workflow
            // is printed.
            BasicConfigurator.configure();

            ImagePlus imp = OpenImage.open(imageFilePath);

            FNTDoptions options = new FNTDoptions(optionsFilePath);

            FNTDworkflow wf = new FNTDworkflow(sampleID, options, imp);
            // Stays true in batch mode; in interactive mode the dialog's return value decides
            // whether anything is saved.
            boolean doSave = true;
            if (interactive) {
                doSave = wf.runInteractively(WorkflowDialog.START_SHOW_ORIGINAL_IMAGE);
            } else {
                wf.run();
            }

            // save data
            if (doSave) {
                // check if working in unpacked mode...
                if (unpacked || unpackedAll) {
                    // Output names are the sample ID plus a fixed suffix with no directory part,
                    // e.g. sample ID "S1" gives S1_TrackspotsRaw.csv, S1_Trackspots.csv and
                    // S1_Tracks.csv.
                    wf.getTrackspotResultsRaw().saveToCSV(sampleID+"_TrackspotsRaw.csv");
                    wf.getTrackspotResults().saveToCSV(sampleID+"_Trackspots.csv");
                    wf.getTrackResults().saveToCSV(sampleID+"_Tracks.csv");
                }
                // -U implies the CSV output above as well, so it only adds the processed image.
                if (unpackedAll) {
                    SaveImage.saveTIFF(wf.getProcessedImage(), sampleID+"_processedImage.tif");
                }

                // The packed .fntd file is written only when neither -u nor -U is set; the two
                // output forms never occur together.
                if (!unpacked && !unpackedAll) {
                    // save as packed results
                    FNTDresultsWriter rw = new FNTDresultsWriter(wf);
                    rw.save(sampleID+".fntd");
                }
            }

            return null;
        }
    }

    @Command(name = "view",
            description = "View results of FNTD processing. Either a single fntd file or the unpacked, human-readable files can be given (must be all of them in the latter case)",
            headerHeading = "Demonstration Usage:%n%n"
    )

    static class View implements Callable<Void> {

        @Option(names = {"-f", "--fntd"}, description = "FNTD file path. This option is preferrable for simplicity (one file only) and speed reasons.")
        private String fntdFilePath;

        @Option(names = {"-s", "--sampleID"}, description = "(alternatively) Sample ID")
        private String sampleID;

        @Option(names = {"-i", "--image"}, description = "(alternatively) Image file path. Image file to be read can be both the original or the processed one.")
        private String imageFilePath;

        @Option(names = {"-o", "--options"}, description = "(alternatively) Options file path.")
        private String optionsFilePath;

        @Option(names = {"-r", "--results"}, description = "(alternatively) Results file path - "
                + "ONLY the first part up to underscore character,\"_TrackResults.csv\", "
                + "\"TrackspotResults.csv\", and \"TrackspotResultsRaw.csv\" will be added.")
        private String resultsFilePath;


        @Override
        public Void call() throws Exception {

            About.printVersionStatement();

            // If -f is given, the other four options are ignored; otherwise all four are required
            // and the command stops with an error message if any is null.
            FNTDworkflow wf = null;
            if (fntdFilePath != null) {
                wf = new FNTDresultsReader(fntdFilePath).getWorkflow();
            } else {
                if (imageFilePath == null || optionsFilePath == null || resultsFilePath == null || sampleID == null) {
                    FNTDoutput.error("Please give all file paths for image, options, and results - and a sample ID.");
                    return null;
                }
                wf = new FNTDworkflow(sampleID, imageFilePath, optionsFilePath, resultsFilePath);
            }

            // show processed overlay image, if existent
            if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) > 0 && (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) > 0) {
                // An overlay is built only when the status has both the processed-image and the
                // evaluated bits set, since it draws the raw trackspot results onto the processed
                // image.
                OverlayCreator oc = new OverlayCreator(wf.getTrackspotResultsRaw(), true, false);
                oc.execute();
                // get() is called right after execute(), so the overlay is fetched only after that
                // call has returned.
                oc.get();
                FNTDdisplay nimgDisplay = new FNTDdisplay(wf.getProcessedImage(), oc.getRegularImageOverlay());
                nimgDisplay.show();
            } else {
                FNTDoutput.error("FNTD file does not contain a processed image and/or track results!");
            }

            return null;
        }
    }

    @Command(name = "unpack",
            description = "Unpacks content of fntd file",
            headerHeading = "Demonstration Usage:%n%n"
    )

    static class Unpack implements Callable<Void> {

        @Option(names = {"-f", "--fntd"}, required = true, description = "FNTD file path")
        private String fntdFilePath;

        /**
         * Without -i nothing but the options and track tables are unpacked.
         */
        @Option(names = {"-i", "--image"}, arity = "0..1", description = "Unpack image (default: not set)")
        private boolean unpackImage = false;

        @Override
        public Void call() throws Exception {

            About.printVersionStatement();

            FNTDworkflow wf = new FNTDresultsReader(fntdFilePath).getWorkflow();

            // The sample ID stored in the fntd file, not the file name, prefixes every output
            // written below.
            String sampleID = wf.getSampleID();

            // Options
            if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_OPTIONS_PRESENT) > 0) {
                // Each part is written only if its status bit is set, so an fntd file lacking
                // options or track results unpacks without error and simply yields fewer files.
                wf.getOptions().saveAsXML(sampleID + ".xml");
            }

            // Tracks
            if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) > 0) {
                wf.getTrackspotResultsRaw().saveToCSV(sampleID+"_TrackspotsRaw.csv");
                wf.getTrackspotResults().saveToCSV(sampleID+"_Trackspots.csv");
                wf.getTrackResults().saveToCSV(sampleID+"_Tracks.csv");
            }

            // Image
            if (unpackImage) {
                if ((wf.getStatus() & (FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT | FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT)) == 0) {
                    // Only a warning is printed here; execution continues into the save below.
                    FNTDoutput.warning("Unpack Image chosen but no image in fntd file.");
                }
                if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) > 0) {
                    SaveImage.saveTIFF(wf.getProcessedImage(), sampleID + "_processedImage.tif");
                } else {
                    SaveImage.saveTIFF(wf.getProcessedImage(), sampleID + "_originalImage.tif");
                }
            }

            return null;
        }
    }

    @Command(name = "subset",
            description = "Extracts a subset of frames from a (large) image to enable easier and interactive search for best processing options, esp. for tracking and linking.",
            headerHeading = "Demonstration Usage:%n%n"
    )

    static class Subset implements Callable<Void> {

        @Option(names = {"-i", "--image"}, required = true, description = "Image file path.")
        private String imageFilePath;

        @Option(names = {"-o", "--output"}, description = "(optional) Output file path.")
        private String outputFilePath;

        /**
         * Positional parameters with their default arity must be given; the 0 initialisers are
         * overwritten whenever parsing succeeds.
         */
        @Parameters(index = "0", paramLabel = "startFrame", description = "First frame in X and Y (one-based index, i.e. 1..N)")
        private int start = 0;

        @Parameters(index = "1", paramLabel = "endFrame", description = "Last frame in X and Y (one-based index, i.e. 1..N)")
        private int end = 0;

        @Override
        public Void call() throws Exception {

            About.printVersionStatement();

            ImagePlus imp = OpenImage.open(imageFilePath);

            // Extract substack
            SubstackExtractor se = new SubstackExtractor(imp);
            // start and end are passed through unchanged as the one-based frame indices typed by
            // the user.
            ImagePlus resImp = se.getSubstack(start, end);

            // Save result
            if (outputFilePath == null) {
                // Default output sits next to the input, e.g. "data/img.tif" becomes "data/img"
                // plus the suffix, i.e. "data/img_subsetImage.tif".
                outputFilePath = FilenameUtils.removeExtension(imageFilePath) + "_subsetImage.tif";
            }
            SaveImage.saveTIFF(resImp, outputFilePath);

            return null;
        }
    }

    @Command(name = "defaultOptions",
            description = "Creates an xml-option file with default settings.",
            headerHeading = "Demonstration Usage:%n%n"
    )

    static class DefaultOptions implements Callable<Void> {

        @Option(names = {"-o", "--output"}, description = "(optional) Output file path.")
        private String outputFilePath;

        @Override
        public Void call() throws Exception {

            About.printVersionStatement();

            // The no-argument constructor yields the default settings, which are written out
            // without any dialog.
            FNTDoptions options = new FNTDoptions();

            if (outputFilePath == null) {
                // Without -o the file lands in the working directory under this fixed name.
                outputFilePath = "DefaultOptions.xml";
            }


            options.saveAsXML(outputFilePath);

            FNTDoutput.message("Option file stored as: " + outputFilePath, FNTDoutput.VERBOSE_NORMAL);


            return null;
        }
    }

    @Command(name = "editOptions",
                description = "Start GUI to edit xml-option file.",
                headerHeading = "Demonstration Usage:%n%n"
        )

        static class EditOptions implements Callable<Void> {

            @Option(names = {"-o", "--options"}, required = true, description = "Option file path.")
            private String optionFilePath;

            @Override
            public Void call() throws Exception {

                About.printVersionStatement();

                // The file named by -o is both read here and written back below, so confirming the
                // dialog replaces its contents.
                FNTDoptions options = new FNTDoptions(optionFilePath);

                // A true result means the user confirmed the dialog; on cancel the file on disk is
                // left as it was.
                if (options.getValuesViaDialog()) {
                    options.saveAsXML(optionFilePath);

                    FNTDoutput.message("Option file stored as: "+optionFilePath, FNTDoutput.VERBOSE_NORMAL);
                
                } else {
                    FNTDoutput.message("Option file not stored since dialog was cancelled.", FNTDoutput.VERBOSE_NORMAL);
                }

                return null;
            }
        }

}

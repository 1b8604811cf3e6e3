/*
 * Starts a test run of the command-line entry point: it builds several argument arrays for
 * process, view, help and unpack runs, passes one of them to Standalone.main, and prints banner
 * lines before and after the run.
 */
package fntd;

import fntd.interfaces.Standalone;

public class Test {

    /**
     * Returns a fixed confirmation text and reads no state.
     */
    public static String message() {
        return "Connection to FNTD java package established.";
    }

    public static void main(String[] args) throws Exception {

        System.out.println("###################\nStarting test run...\n###################\n");

        // Argument arrays for the run: the first word names the command, and each later flag is
        // followed by its value.
        var processArgs = new String[]{
                "process",
                "-s", "lf01",
                "-i", "D:\\00 - Einstellungen\\E0409-NB7\\Dropbox\\Beruf\\Workspace\\FNTD library test and report\\lf01_small_3x3.tif",
                "-o", "D:\\00 - Einstellungen\\E0409-NB7\\Dropbox\\Beruf\\Workspace\\FNTD library test and report\\lf01.xml"};

        var processArgs2 = new String[]{
                "process",
                "-s", "TestImage4b",
                "-i", "./src/main/resources/Tests/TestImage4.zip",
                "-o", "./src/main/resources/Tests/TestImage4b.xml",
                "-U"};

        var processArgsX = new String[]{
                "process",
                "-s", "lf01",
                "-i", "D:\\00 - Einstellungen\\E0409-NB7\\Dropbox\\Beruf\\Workspace\\FNTD library test and report\\lf01_small_2x2.tif",
                "-o", "D:\\00 - Einstellungen\\E0409-NB7\\Dropbox\\Beruf\\Workspace\\FNTD library test and report\\lf01.xml",
                "-x"};

        var viewArgs = new String[]{
                "view",
                "-f", "./TestImage4b.fntd"};


        var viewArgs2 = new String[]{
                "view",
                "-s", "TestImage4b",
                "-i", "./TestImage4b_processedImage.tif",
                "-o", "./src/main/resources/Tests/TestImage4b.xml",
                "-r", "./TestImage4b"
        };

        var luArgs = new String[]{
                "view",
                "-f", "./lu3006.fntd"};

        var helpArgs = new String[]{
                "--help"
        };
        var noArgs = new String[]{};

        var unpackArgs = new String[]{
                "unpack",
                "-f", "./TestImage4b.fntd",};

        // Only processArgsX is passed, so the process command runs with the -x flag set.
        Standalone.main(processArgsX);

        System.out.println("###################\n...test run finished.\n###################\n");
    }
}

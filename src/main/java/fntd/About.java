package fntd;

import ij.IJ;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Provides release information on the tool, including version and build date.
 */
public class About {

 
    /**
     * Returns the title of the tool name used in messages.
     * 
     * @return The title
     */
    public static String getMessageTitle() {
        return "ACME FNTD library";
        
    }

     /**
     * Returns the version and build date as read from the version file.
     * 
     * @return the build information
     */
    public static String getBuildInfo() {

        // Both fields stay "n/a" when the resource is missing or unreadable, or lacks the key;
        // such failures show a message instead of throwing.
        var version = "n/a";
        var timestamp = "n/a";

        // The resource is looked up from the classpath root, and try-with-resources closes the
        // stream on every path, including the thrown FileNotFoundException.
        try (InputStream in = About.class.getResourceAsStream("/version.txt")) {
            if (in == null) {
                throw new FileNotFoundException("version.txt");
            }
            var reader = new BufferedReader(new InputStreamReader(in));
            String aLine;
            while ((aLine = reader.readLine()) != null) {
                // Any line beginning with "version" matches, and a later match overwrites an
                // earlier one. The value is the text between the first and second '=', so
                // "version=1.2" gives "1.2".
                if (aLine.startsWith("version")) {
                    var parts = aLine.split("=");
                    version = parts[1];
                }
                if (aLine.startsWith("build.date")) {
                    var parts = aLine.split("=");
                    timestamp = parts[1];
                }
            }
        } catch (FileNotFoundException ex) {
            IJ.showMessage("Could not find version.txt");
        } catch (IOException ex) {
            IJ.showMessage("Error reading version.txt");
        }

        return "Version: " + version + " (" + timestamp + ")";

    }
    
      /**
     * Returns the message body on the maintainer, version etc.
     * 
     * @return the message body 
     */
    public static String getMessageBody() {
        
        return About.getBuildInfo() + "\n" +
            "This collection is intended for use with FNTD images.\n" +
            "Maintainer: Jane Doe <maintainer@acme.example>\n" +
            "URL: www.acme.example/e0408";
       
    }
    
    /**
     * Prints the version statement to the console.
     */
    public static void printVersionStatement() {
       
        System.out.println(getVersionStatement());

    }
    
    
    /**
     * Returns the version statement.
     */
    public static String getVersionStatement() {
       
        var text = "";
        text += "########################################################################\n";
        // The version resource is read again on each call through getBuildInfo.
        text += "# This is " + getMessageTitle() + ", " + getBuildInfo() + "\n";
        text += "########################################################################\n\n";

       return text;
    }
}

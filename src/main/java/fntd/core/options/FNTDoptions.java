package fntd.core.options;

import ij.gui.GenericDialog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All options of the FNTD workflow, in groups: corrections, pre-processing,
 * trackspot detection (tracker) and linking.
 * 
 * They are stored as XML, one element per group with one child per value, or
 * in ImageJ's preferences.
 */
public class FNTDoptions implements Serializable {

	public CorrectionOptions correctionOptions = new CorrectionOptions();
	public ProcessingOptions processingOptions = new ProcessingOptions();
	public TrackerOptions trackerOptions = new TrackerOptions();
	public LinkerOptions linkerOptions = new LinkerOptions();

	/** name of the XML root element */
	static final String XML_ROOT = "FNTDoptions";

	/**
	 * Default options.
	 */
	public FNTDoptions() {
	}

	/**
	 * @param fromPrefs true to take the values stored in ImageJ's preferences
	 * (defaults where none are stored), false for the defaults
	 */
	public FNTDoptions(boolean fromPrefs) {
		if (fromPrefs) {
			for (OptionsGroup g : groups())
				g.fromPrefs();
		}
	}

	/**
	 * Reads options from an XML file written by saveAsXML; values missing in
	 * the file keep their defaults.
	 * 
	 * @param path the XML file
	 */
	public FNTDoptions(String path) throws ParserConfigurationException, SAXException, IOException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		if (!doc.getDocumentElement().getTagName().equals(XML_ROOT))
			throw new IOException("Not an FNTD option file: " + path);
		String[] names = groupNames();
		OptionsGroup[] groups = groups();
		for (int i = 0; i < groups.length; i++) {
			NodeList nl = doc.getElementsByTagName(names[i]);
			if (nl.getLength() > 0)
				groups[i].fromXML((Element) nl.item(0));
		}
	}

	/**
	 * Independent copy of other options.
	 * 
	 * @param other the options to copy
	 */
	public FNTDoptions(FNTDoptions other) {
		OptionsGroup[] groups = groups();
		OptionsGroup[] otherGroups = other.groups();
		for (int i = 0; i < groups.length; i++)
			groups[i].copyFrom(otherGroups[i]);
	}

	private OptionsGroup[] groups() {
		return new OptionsGroup[] { correctionOptions, processingOptions, trackerOptions, linkerOptions };
	}

	private static String[] groupNames() {
		return new String[] { "correctionOptions", "processingOptions", "trackerOptions", "linkerOptions" };
	}

	/**
	 * Saves the options as XML.
	 * 
	 * @param path the file to write
	 */
	public void saveAsXML(String path) throws ParserConfigurationException, TransformerException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(XML_ROOT);
		doc.appendChild(root);
		String[] names = groupNames();
		OptionsGroup[] groups = groups();
		for (int i = 0; i < groups.length; i++) {
			Element e = doc.createElement(names[i]);
			groups[i].toXML(doc, e);
			root.appendChild(e);
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		t.transform(new DOMSource(doc), new StreamResult(new File(path)));
	}

	/**
	 * Stores all options in ImageJ's preferences.
	 */
	public void toPrefs() {
		for (OptionsGroup g : groups())
			g.toPrefs();
	}

	/**
	 * Lets the user change all options in one dialog.
	 * 
	 * @return false if the dialog was cancelled
	 */
	public boolean getValuesViaDialog() {
		GenericDialog gd = new GenericDialog("FNTD options");
		for (OptionsGroup g : groups()) {
			gd.addMessage(g.title);
			g.addToDialog(gd);
		}
		gd.showDialog();
		if (gd.wasCanceled())
			return false;
		for (OptionsGroup g : groups())
			g.readFromDialog(gd);
		return true;
	}
}

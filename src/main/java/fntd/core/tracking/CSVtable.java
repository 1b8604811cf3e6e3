/*
 * Stores tables of doubles as comma-separated text with a header line of names. `read` finds each
 * requested column by its name in the header, so the file's column order need not match `names`.
 */
package fntd.core.tracking;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes and reads a column-wise table of numbers as CSV: a header line of the
 * column names, then a line a row.
 */
final class CSVtable {

	static void write(String path, String[] names, double[][] cols) throws IOException {
		try (PrintWriter out = new PrintWriter(new FileWriter(path))) {
			out.println(String.join(",", names));
			// The row count comes from the first column, so every other column must hold at least
			// as many values.
			for (int row = 0; row < cols[0].length; row++) {
				StringBuilder line = new StringBuilder();
				for (int col = 0; col < cols.length; col++)
					line.append(col == 0 ? "" : ",").append(cols[col][row]);
				out.println(line);
			}
		}
	}

	/**
	 * @return the columns [column][row] in the order of names
	 */
	static double[][] read(String path, String[] names) throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			String header = in.readLine();
			// An empty file has no header line, so it yields no names and the first requested
			// column triggers the IOException below.
			List<String> fileNames = Arrays.asList(header == null ? new String[0] : header.split(","));
			int[] idx = new int[names.length];
			for (int col = 0; col < names.length; col++) {
				// If a name appears twice in the header, `indexOf` picks its first occurrence.
				idx[col] = fileNames.indexOf(names[col]);
				if (idx[col] < 0)
					throw new IOException("Column " + names[col] + " missing in " + path);
			}
			List<String[]> rows = new ArrayList<>();
			// Blank lines are skipped. A field that is not a number makes `parseDouble` throw
			// NumberFormatException.
			for (String line = in.readLine(); line != null; line = in.readLine())
				if (!line.isBlank())
					rows.add(line.split(","));
			double[][] cols = new double[names.length][rows.size()];
			for (int row = 0; row < rows.size(); row++)
				for (int col = 0; col < names.length; col++)
					cols[col][row] = Double.parseDouble(rows.get(row)[idx[col]]);
			return cols;
		}
	}
}

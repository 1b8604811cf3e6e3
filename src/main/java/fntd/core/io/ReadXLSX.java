package fntd.core.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads one sheet of an Excel (xlsx) file as a table: the first row names the
 * columns, every further row holds entries.
 */
public class ReadXLSX {

	Map<String, List<String>> columns = new LinkedHashMap<>();

	/**
	 * @param file the xlsx file
	 * @param sheetName the sheet to read
	 */
	public ReadXLSX(String file, String sheetName) throws IOException, InvalidFormatException {
		try (XSSFWorkbook wb = new XSSFWorkbook(OPCPackage.open(file, PackageAccess.READ))) { // closing reverts: the file stays as it is
			Sheet sheet = wb.getSheet(sheetName);
			if (sheet == null) {
				throw new IOException("No sheet '" + sheetName + "' in " + file);
			}
			Row header = sheet.getRow(sheet.getFirstRowNum());
			List<List<String>> cols = new ArrayList<>();
			for (int c = 0; c < header.getLastCellNum(); c++) {
				cols.add(new ArrayList<>());
				columns.put(getString(header.getCell(c)), cols.get(c));
			}
			for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				for (int c = 0; c < cols.size(); c++) {
					cols.get(c).add(getString(row.getCell(c)));
				}
			}
		}
	}

	/** numbers as Double.toString gives them, text as it stands */
	private static String getString(Cell cell) {
		if (cell == null) {
			return "";
		}
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
		case NUMERIC:
			return Double.toString(cell.getNumericCellValue());
		case BOOLEAN:
			return Boolean.toString(cell.getBooleanCellValue());
		default:
			return cell.getStringCellValue();
		}
	}

	/**
	 * @param colName the column's name
	 * @param row the row, 0 for the first row below the names
	 * @return the entry
	 */
	public String getEntry(String colName, int row) {
		return columns.get(colName).get(row);
	}

	/**
	 * @param colName the column's name
	 * @return the column's entries
	 */
	public String[] getCol(String colName) {
		return columns.get(colName).toArray(new String[0]);
	}
}

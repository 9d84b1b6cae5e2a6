/*
 * Tests the JxlsUtils export by building an xlsx template in code, filling it with two users and
 * reading the result back with POI. The template holds a header row and one row of ${u.name} and
 * ${u.age} placeholders. Cell comments carry the jx:area and jx:each commands that mark the area
 * and the row to repeat. The same assertFilled check covers both the file and the stream export. A
 * missing template must not throw.
 */
package com.garlalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JxlsUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 生成模板：表头一行，下一行 jx:each 遍历 users */
	private File template() throws Exception {
		File file = tmp.newFile("template.xlsx");
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream fos = new FileOutputStream(file)) {
			Sheet sheet = wb.createSheet("Sheet1");
			// One drawing per sheet holds the cell comments, so it is created once before any
			// comment is added.
			Drawing<?> drawing = sheet.createDrawingPatriarch();
			Row header = sheet.createRow(0);
			header.createCell(0).setCellValue("姓名");
			header.createCell(1).setCellValue("年龄");
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue("${u.name}");
			row.createCell(1).setCellValue("${u.age}");
			// The area on A1 spans A1:B2, and the each on A2 repeats row 2 once per item of users,
			// binding each item to u.
			comment(drawing, header.getCell(0), "jx:area(lastCell=\"B2\")");
			comment(drawing, row.getCell(0), "jx:each(items=\"users\" var=\"u\" lastCell=\"B2\")");
			wb.write(fos);
		}
		return file;
	}

	/**
	 * Anchors the comment at the cell's own column and row, then attaches it to the cell so the
	 * command can be read from that cell's comment.
	 */
	private static void comment(Drawing<?> drawing, Cell cell, String text) {
		Workbook wb = cell.getSheet().getWorkbook();
		ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
		anchor.setCol1(cell.getColumnIndex());
		anchor.setRow1(cell.getRowIndex());
		Comment comment = drawing.createCellComment(anchor);
		comment.setString(wb.getCreationHelper().createRichTextString(text));
		cell.setCellComment(comment);
	}

	private static Map<String, Object> data() {
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		// One non-ASCII name checks that Chinese text survives the export.
		String[] names = { "张三", "Bob" };
		for (int i = 0; i < names.length; i++) {
			Map<String, Object> u = new HashMap<String, Object>();
			u.put("name", names[i]);
			// Ages follow the index: 20 for the first user and 21 for the second.
			u.put("age", 20 + i);
			users.add(u);
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("users", users);
		return data;
	}

	private static void assertFilled(InputStream in) throws Exception {
		try (Workbook wb = new XSSFWorkbook(in)) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals("姓名", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("张三", sheet.getRow(1).getCell(0).getStringCellValue());
			// Ages come back as numeric cells, so they are read as doubles and cast.
			assertEquals(20, (int) sheet.getRow(1).getCell(1).getNumericCellValue());
			// Row index 2 holds data only if the each command expanded the template row for the
			// second user.
			assertEquals("Bob", sheet.getRow(2).getCell(0).getStringCellValue());
			assertEquals(21, (int) sheet.getRow(2).getCell(1).getNumericCellValue());
		}
	}

	@Test
	public void exportToFile() throws Exception {
		File target = new File(tmp.getRoot(), "out.xlsx");
		JxlsUtils.exportExcel(template().getPath(), target.getPath(), data());
		try (InputStream in = new FileInputStream(target)) {
			assertFilled(in);
		}
	}

	@Test
	public void exportToStream() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JxlsUtils.exportExcel(template().getPath(), out, data());
		assertFilled(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void missingTemplateIsLoggedNotThrown() {
		File target = new File(tmp.getRoot(), "none.xlsx");
		JxlsUtils.exportExcel(new File(tmp.getRoot(), "missing.xlsx").getPath(), target.getPath(), data());
		// The call has no expected exception, so it must return normally, and no output file may
		// be created.
		assertFalse(target.exists());
	}
}

/*
 * Fills a jXLS spreadsheet template read from templatePath with the values in data and writes the
 * result either to a file or to a caller's stream. Exceptions are printed, logged through Log and
 * swallowed, so neither overload reports failure to its caller.
 */
package com.garlalin.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.jxls.common.Context;
import org.jxls.util.JxlsHelper;

public class JxlsUtils {
	
	/**
	 * 通过模板导出excel
	 * @param templatePath
	 * @param targetPath
	 * @param data
	 */
	public static void exportExcel(String templatePath, String targetPath, Map<String, Object> data) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(templatePath);
			// The target file is opened before the template is processed, so a failure during
			// processing can leave an empty or partial file at targetPath.
			fos = new FileOutputStream(targetPath);
			Context context = new Context(data);
			JxlsHelper.getInstance().processTemplate(fis, fos, context);
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("export excel error", e);
		} finally {
			try {
				if (Beans.isNotEmpty(fis))
					fis.close();
				if (Beans.isNotEmpty(fos))
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.error("export excel error", e);
			}
		}
	}
	
	/**
	 * The caller owns fos: only the template stream is closed here, and fos is left open for the
	 * caller to flush and close.
	 */
	public static void exportExcel(String templatePath, OutputStream fos, Map<String, Object> data) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(templatePath);
			Context context = new Context(data);
			JxlsHelper.getInstance().processTemplate(fis, fos, context);
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("export excel error", e);
		} finally {
			try {
				if (Beans.isNotEmpty(fis))
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.error("export excel error", e);
			}
		}
	}
	
}

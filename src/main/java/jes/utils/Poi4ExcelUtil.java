package jes.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel 工具(POI), 支持 xls 与 xlsx
 */
public class Poi4ExcelUtil {

	/**
	 * 从流读入工作簿, 按内容自动识别 xls/xlsx
	 */
	public static Workbook getWorkbook(InputStream in) throws IOException {
		try {
			return WorkbookFactory.create(in);
		} catch (InvalidFormatException e) {
			throw new IOException("不是有效的Excel文件:" + e.getMessage(), e);
		}
	}

	/**
	 * 单元格的值的文本: 数字不带多余的小数位和科学计数, 日期格式的数字为 yyyy-MM-dd[ HH:mm:ss],
	 * 公式取计算结果, 空单元格为空串
	 */
	public static String getCellValue(Cell cell) {
		if (cell == null) {
			return "";
		}
		CellType type = cell.getCellTypeEnum();
		if (type == CellType.FORMULA) {
			type = cell.getCachedFormulaResultTypeEnum();
		}
		switch (type) {
		case NUMERIC:
			if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell)) {
				Date d = cell.getDateCellValue();
				double v = cell.getNumericCellValue();
				String pattern = v == Math.floor(v) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
				return new SimpleDateFormat(pattern).format(d);
			}
			return new BigDecimal(Double.toString(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
		case STRING:
			return cell.getStringCellValue();
		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		default:
			return "";
		}
	}
}

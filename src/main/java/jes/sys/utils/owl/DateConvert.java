/*
 * Fills ${...} placeholders in a template with variables derived from a business date, for paths,
 * URLs or SQL.
 */
package jes.sys.utils.owl;

import jes.utils.DateUtil;
import jes.utils.StringUtil;

/**
 * 用途说明: 日期转换
 */

public class DateConvert {

	/**
	 * 
	 * @param template
	 *            需要转换的路径，例如 http://${date1}:${dateM}${dateD}/bpm
	 * @param dataDate
	 *            业务日期 yyyy-M-d
	 */
	public static String convertDate(String template, String dataDate) {

		// DateUtil.getDatadateVars supplies the variable names and values, and
		// StringUtil.makeTruthString does the replacement.
		return StringUtil.makeTruthString(template, DateUtil.getDatadateVars(dataDate));
	}

	/**
	 * Manual check that prints the expansion of a sample URL template.
	 */
	public static void main(String args[]) throws Exception {
		String result = DateConvert.convertDate("http://${date1}:${dateM}${dateD}/bpm", "2014-1-22");

		System.out.println(result);
	}
}

/*
 * Loads the first sheet of one or more spreadsheet files into a target table. runCore resolves the
 * file name for the data date, runs the clear SQL, then collects input streams either from an FTP
 * server or from a local directory, where a single '*' in the name selects every matching file and
 * records the text the wildcard covered. For each stream it rebuilds the column info with that
 * text in the config and feeds a RowExtractor over the sheet's rows to the inherited
 * extractAllRows. The extractor skips leading rows, formats configured date columns, and flags
 * rows whose primary-key cells are blank, counting them against maxInvalidRows. The FTP connection
 * and every collected stream are closed in finally.
 */
package jes.sys.commons.imp.owl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.commons.owl.ExtactTask;
import jes.sys.commons.owl.RowExtractor;
import jes.sys.entity.owl.FieldInfo;
import jes.sys.entity.owl.OwlFileConfig;
import jes.sys.entity.owl.OwlFilePath;
import jes.sys.entity.owl.OwlFtpServer;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.sys.utils.owl.ClearDBTool;
import jes.sys.utils.owl.DateConvert;
import jes.sys.utils.owl.DirectoryTool;
import jes.sys.utils.owl.FtpConnection;
import jes.sys.utils.owl.OwlSqlProvider;
import jes.utils.FileUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelExtractTask extends ExtactTask {
	private static final Logger logger = Logger.getLogger(ExcelExtractTask.class);

	/**
	 * Set from the file config on each run and read by the anonymous extractor, which throws once
	 * the inherited invalidRows count goes above it.
	 */
	private int maxInvalidRows = 0;

	@Override
	public void runCore(OwlRuntimeJob job, OwlTask task) throws Throwable {

		List<InputStream> inputStreams = new LinkedList<InputStream>();
		List<String> partFileNames = new LinkedList<String>();
		FtpConnection connection = null;
		try {
			String dataDate = job.getDataDate();
			String fileName = DateConvert.convertDate(task.getFileName(), dataDate);
			JdbcSupportDAO dao = job.getJdbcSupportDAO();

			String targetTable = task.getTargetTable();
			// Key columns of the target table, passed to getColInfoFromConfig so that
			// FieldInfo.isPk can flag them.
			HashSet<String> pks = getPrimaryKeys(targetTable);

			Map<String, String> metaInfo = JdbcSupportDAO.getFieldType(targetTable); // 所有字段和类型信息

			Properties cfg = getConfigProp(task.getConfigInfo(), dataDate); // 获取配置信息

			// Maps a zero-based source column index to the date pattern used to format numeric
			// cells in that column.
			Map<Integer, String> dateFormatMap = getDateColFromConfig(cfg, metaInfo);
			// 获取表格文件配置信息
			OwlFileConfig fileCfg = new OwlFileConfig(cfg);
			maxInvalidRows = fileCfg.getMaxInvalidRows();
			// The clear runs before any file is looked up, so the target table is cleared even
			// when no file is found.
			if (ClearDBTool.exClearDB(task.getClearDataSql(), dao, dataDate))
				logger.info("清理目标表:" + targetTable + "成功");
			// 获取文件存放路径
			if ("FTP".equals(task.getCheckFlagType()) || "FTP".equals(StringUtils.substring(task.getCheckFlagType(), 4))) {// 用于抽取ftp中的文件
				OwlFtpServer ftpServer = job.getFtpServerMapper().selectByPrimaryKey(task.getFtpServerId());
				connection = new FtpConnection(ftpServer);
				boolean isExist = false;
				// A stream is added only when login succeeds and the file exists; otherwise the
				// file loop below runs zero times and the task ends without an error.
				if (connection.login()) {
					isExist = connection.isExistFile(fileName);
					if (isExist) {
						inputStreams.add(connection.getFtpclient().retrieveFileStream(fileName));
					}
				}
			} else {
				OwlFilePath owlFilePath = job.getOwlFilePathMapper().selectByPrimaryKey(task.getLocalDir());
				// A leading slash is removed before the name is appended to the configured
				// directory.
				if (fileName.startsWith("/")) {
					fileName = fileName.substring(1);
				}
				String filePath = DirectoryTool.completePath(DateConvert.convertDate(owlFilePath.getRealFilePath(), dataDate), fileName);
				// The directory is everything before the last '/'; listed names are turned from
				// backslashes to forward slashes before they are compared with it.
				String localDirectory = filePath.substring(0, filePath.lastIndexOf('/'));
				List<String> files = FileUtil.listFiles(localDirectory);
				// Only the last path segment of the file name is matched, and it may hold a '*'.
				String realFileName = fileName.split("/")[fileName.split("/").length - 1];
				for (String filename : files) {
					String normalized = filename.replaceAll("\\\\", "/");
					String[] split = StringUtil.split(realFileName, "*");
					// Without a '*', the first listed file whose path ends with "/" plus the name
					// is taken, and the search stops there.
					if (null == split || split.length == 1) {
						if (normalized.endsWith("/" + realFileName)) {
							inputStreams.add(new FileInputStream(filename));
							break;
						}
					} else if (split.length == 2) {
						// With exactly one '*', every file starting with directory/prefix and
						// ending with the suffix is taken; a name with more than one '*' matches
						// nothing.
						if (normalized.startsWith(localDirectory + "/" + split[0]) && normalized.endsWith(split[1])) {
							if (logger.isDebugEnabled()) {
								logger.debug("添加第：" + (inputStreams.size() + 1) + "文件，文件名：" + filename);
							}
							inputStreams.add(new FileInputStream(filename));
							// The part name is the text the '*' covered: for pattern "sales_*.xls"
							// and file sales_north.xls, cutting the directory, then 6 prefix
							// characters, then 4 suffix characters leaves "north".
							String partFileName = filename.substring(localDirectory.length() + 1);
							partFileName = partFileName.substring(split[0].length());
							partFileNames.add(partFileName.substring(0, partFileName.length() - split[1].length()));
						}
					}
				}
			}
			logger.info("执行的文件数为：" + inputStreams.size());
			for (int i = 0; i < inputStreams.size(); i++) {
				if (logger.isDebugEnabled()) {
					logger.debug("开始抽取第：" + (i + 1) + "文件");
				}
				// The part name is put into cfg before the column info is built, so
				// getColInfoFromConfig sees the value for the current file; without a wildcard
				// partFileNames is empty and "" is used.
				cfg.put("partFileName", partFileNames.size() == 0 ? "" : partFileNames.get(i));
				LinkedList<FieldInfo> colInfo = getColInfoFromConfig(cfg, metaInfo, pks); // 获取要导入的字段信息

				String insertSql = new OwlSqlProvider().insertSql(targetTable, colInfo);

				// Only the first sheet of each workbook is read.
				Workbook wb = Poi4ExcelUtil.getWorkbook(inputStreams.get(i));
				Sheet sheet = wb.getSheetAt(0);
				RowExtractor rowExtractor = implRowExtractor(sheet.iterator(), fileCfg.getSkipRowCount(), dateFormatMap, colInfo);
				extractAllRows(dao, colInfo, rowExtractor, insertSql, dataDate);
				wb.close();
				if (logger.isDebugEnabled()) {
					logger.debug("第：" + i + "文件抽取完成");
				}
			}
		} catch (Exception e) {
			logger.error("文件抽取失败", e);
			// Any failure is logged and rethrown wrapped, after finally has closed the connection
			// and the streams.
			throw new Exception(e);
		} finally {
			if (connection != null) {
				logger.info("FTP 开始断开..........");
				// The FTP connection is closed before the streams, including the one it opened.
				connection.disConnect();
				connection = null;
				logger.info("FTP 断开成功..........");
			}
			try {
				if (inputStreams != null)
					for (InputStream in : inputStreams) {
						try {
							in.close();
						} catch (Exception e) {
							logger.warn("runTask(OwlRuntimeJob, OwlTask)", e);
						}

					}
			} catch (Exception e) {
				logger.warn("runTask(OwlRuntimeJob, OwlTask)", e);
			}
		}

	}

	/**
	 * The returned extractor pulls rows from the shared iterator on each getNextRow call, using
	 * the field list to know which cell indexes are key columns.
	 */
	@SuppressWarnings("resource")
	public RowExtractor implRowExtractor(final Iterator<Row> iterator, final int skipCount, final Map<Integer, String> dateFormatMap,
			final LinkedList<FieldInfo> fieldInfos) throws Throwable {
		return new RowExtractor() {

			Iterator<Row> iterator;
			// Keyed by the field's source index, which is compared with the zero-based cell index
			// in excelResult.
			Map<Integer, FieldInfo> filedMap = new HashMap<Integer, FieldInfo>();

			RowExtractor init(Iterator<Row> iterator) throws IOException {
				this.iterator = iterator;
				for (FieldInfo fieldInfo : fieldInfos) {
					filedMap.put(fieldInfo.getSourceIndex(), fieldInfo);
				}
				return this;
			}

			@Override
			public List<String> getNextRow() throws Throwable {
				return splitRow(iterator);
			}

			// Returns a map with exactly one key: "result" with one string per cell, "pkError" for
			// a blank key cell, or "sizeError" for a row without cells. POI's getLastCellNum gives
			// -1 for such a row, so the loop never runs and result stays empty.
			public Map<String, List<String>> excelResult(Row xrow) throws Exception {

				List<String> result = new LinkedList<String>();
				Map<String, List<String>> map = new HashMap<String, List<String>>();
				for (int index = 0; index < xrow.getLastCellNum(); index++) {
					Cell cell = xrow.getCell(index);
					if (cell == null) {
						result.add(null);
					} else if (cell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
						result.add(String.valueOf(cell.getBooleanCellValue()));
					} else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC || cell.getCellType() == Cell.CELL_TYPE_FORMULA
							&& cell.getCachedFormulaResultType() == Cell.CELL_TYPE_NUMERIC) { // 如果数据为数字格式(含结果为数字的公式)
						if (dateFormatMap.get(index) != null) {
							String dateFormat = dateFormatMap.get(index);
							SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
							String date = sdf.format(cell.getDateCellValue());
							result.add(date);
						} else {
							result.add(String.valueOf(Poi4ExcelUtil.getCellValue(cell)));
						}
					} else {
						result.add(Poi4ExcelUtil.getCellValue(cell)); // 公式取计算结果, 错误值为空串
					}

					// Checked after each cell is added; result.get(index) is the current cell
					// because exactly one entry is added per index.
					if (filedMap.get(index) != null && filedMap.get(index).isPk() && StringUtil.isBlank(result.get(index))) {
						String info = "第" + (xrow.getRowNum() + 1) + "行数据错误:字段" + filedMap.get(index).getName().toUpperCase() + "是主键，不能为空，不能插入这一条！";
						logger.warn(info);
						invalidRows++;
						// With maxInvalidRows 2, the third row with a blank key throws and stops
						// the load.
						if (maxInvalidRows < invalidRows) {
							throw new Exception("无效数据条数已超过指定值[" + maxInvalidRows + "]");
						}
						map.put("pkError", new LinkedList<String>());
						return map;
					}
				}
				if (result.size() == 0) {
					map.put("sizeError", null);
					return map;
				}
				map.put("result", result);
				return map;
			}

			@SuppressWarnings("unchecked")
			private List<String> splitRow(Iterator<Row> iterator) throws Throwable {
				if (!iterator.hasNext()) {
					return null;
				}
				Row row = iterator.next();
				while (row.getRowNum() < skipCount) { // 跳过行号小于 skipCount 的行
					if (!iterator.hasNext()) {
						return null;
					}
					row = iterator.next();
				}
				Map<String, List<String>> map = excelResult(row);
				if (!StringUtil.isEmpty(map.get("pkError")) || map.containsKey("sizeError")) { // 没有单元格的行也跳过
					while (iterator.hasNext()) {
						map = excelResult(iterator.next());
						if (StringUtil.isEmpty(map.get("pkError")) && !map.containsKey("sizeError")) {
							break;
						}
					}
				}
				return map.get("result");
			}
		}.init(iterator);
	}

	/**
	 * Manual run over a local workbook: rows are pulled through the extractor with no fields and
	 * no date columns until it returns null.
	 */
	public static void main(String[] args) {
		try {
			ExcelExtractTask executor = new ExcelExtractTask();
			String filePath = "excel20140125.et";
			filePath = DirectoryTool.completePath("E:\\etl", filePath);
			InputStream inputStream = new FileInputStream(filePath);
			HSSFWorkbook workbook = new HSSFWorkbook(inputStream);
			Sheet sheet = workbook.getSheetAt(0);
			Iterator<Row> iterator = sheet.iterator();
			while (executor.implRowExtractor(iterator, 0, new HashMap<Integer, String>(), new LinkedList<FieldInfo>()).getNextRow() != null) {
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}

/*
 * Loads a delimited or fixed-width data file into a database table for one job run. runCore
 * resolves the dated file name and opens it, either from an FTP download or from a local
 * directory. It then clears the target table and hands a RowExtractor from implRowExtractor to the
 * inherited extractAllRows, which pulls rows until getNextRow returns null. The extractor reads
 * the stream byte by byte and picks one of three splitRow overloads by file type. Rows that fail
 * the column check go to the inherited invalidRows count and invalidRowsFile, and the run aborts
 * once that count passes maxInvalidRows.
 */
package jes.sys.commons.imp.owl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.commons.owl.ExtactTask;
import jes.sys.commons.owl.RowExtractor;
import jes.sys.entity.owl.OwlFileConfig;
import jes.sys.entity.owl.OwlFtpServer;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.sys.utils.owl.ClearDBTool;
import jes.sys.utils.owl.DateConvert;
import jes.sys.utils.owl.DirectoryTool;
import jes.sys.utils.owl.FtpFactory;
import jes.sys.utils.owl.OwlSqlProvider;
import jes.tools.IFtpTools;
import jes.utils.FileUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.log4j.Logger;

public class FileExtractTask extends ExtactTask {
	static final Logger logger = Logger.getLogger(FileExtractTask.class);

	/**
	 * 1-based number of the row the next read starts on; every row terminator increments it, as
	 * does an unterminated last row in the multi-character mode. getNextRow skips rows while it is
	 * at most skipRowCount, and the UTF-8 byte-order-mark check runs only while it is 1. It is
	 * never reset here, so it keeps counting across every call on this instance.
	 */
	private long firstRow = 1l;
	/**
	 * Copied from the file config before any row is read; every splitRow throws once invalidRows
	 * exceeds it, so a value of 0 aborts on the first bad row.
	 */
	private int maxInvalidRows ;

	/**
	 * The source file is opened before the target table is cleared, so a missing remote or local
	 * file fails the run and leaves existing table data untouched.
	 */
	@Override
	public void runCore(OwlRuntimeJob job, OwlTask task) throws Throwable {
		String tempPath;
		IFtpTools ftpTools = null ;
		InputStream is =null;
		try {
			String jobDate=job.getDataDate();
			// The configured name is passed through DateConvert with the job's data date, so one
			// task definition resolves to a different file on each run.
			String remoteFName = DateConvert.convertDate(task.getFileName(), jobDate);
			JdbcSupportDAO jsd = job.getJdbcSupportDAO();
			String targetTable = task.getTargetTable();
			// Column types of the target table let getColInfoFromConfig pair each configured
			// column with its type; colInfoList then drives both the INSERT statement and
			// extractAllRows.
			Map fieldType = JdbcSupportDAO.getFieldType(targetTable);
			Properties p = getConfigProp(task.getConfigInfo(),jobDate);
			LinkedList colInfoList = getColInfoFromConfig(p, fieldType);
			OwlFileConfig owlFileConfig = new OwlFileConfig(p);
			maxInvalidRows=owlFileConfig.getMaxInvalidRows();
			
			//打开源文件:从FTP服务器下载或读取本地目录
			if("FTP".equals(task.getCheckFlagType()) || "FTP".equals(StringUtils.substring(task.getCheckFlagType(), 4))){
				// Reached when the check flag is exactly "FTP" or its text from index 4 onward is
				// "FTP"; any other flag reads from the local directory.
				OwlFtpServer ftpServer = job.getFtpServerMapper().selectByPrimaryKey(task.getFtpServerId());
				ftpTools = FtpFactory.crateFtpConnection(ftpServer);
				if(ftpTools.isExist(ftpServer.getFtpDir()+"/"+remoteFName)){
					// The remote file is downloaded to TEMP_PATH_NAME plus "ftp.temp" and read
					// from that local copy.
					tempPath = FileUtil.TEMP_PATH_NAME + "ftp.temp";
					ftpTools.downloadFile(ftpServer.getFtpDir()+"/"+remoteFName, tempPath);
					is= new FileInputStream(tempPath);
				}else{
					logger.error("服务器上" + ftpServer.getFtpDir()+"/"+remoteFName+ " 文件不存在！");
					throw new Exception("服务器上" + ftpServer.getFtpDir()+"/"+remoteFName+ " 文件不存在！");
				}
			}else{
				// The directory's stored path is itself date-converted before the file name is
				// appended.
				String filePath = DirectoryTool.completePath(DateConvert.convertDate(job.getOwlFilePathMapper()
						.selectByPrimaryKey(task.getLocalDir()).getRealFilePath(), jobDate), remoteFName);
				is = new FileInputStream(filePath);
			}
				if(ClearDBTool.exClearDB(task.getClearDataSql(), jsd, jobDate)){
					logger.info("清理目标表:"+targetTable+"成功");
				}
				String sql = new OwlSqlProvider().insertSql(targetTable, colInfoList);
				RowExtractor extractor = implRowExtractor(is, owlFileConfig);
				String invalidFN = FileUtil.getJesTempDir()+File.separator+ task.getTaskId() + "["+ jobDate +"].invalid.dat";
				// Must be open before extractAllRows runs, because every rejected row is appended
				// to it during splitting.
				invalidRowsFile = new OutputStreamWriter(new FileOutputStream(invalidFN), owlFileConfig.getEncoding());
				extractAllRows(jsd, colInfoList, extractor, sql, jobDate);
				// Reports rejected rows. It stores a summary in the login session, messages the
				// configured user, closes the writer so its contents reach disk, and passes the
				// file to the inherited excute under the same name.
				if (invalidRows > maxInvalidRows) {
					String returnInfo = "有" + invalidRows+ "行无效数据;" ;
					if ( StringUtil.isNotEmpty(owlFileConfig.getUserId())) {
						returnInfo += "已发送消息给"+owlFileConfig.getUserId();
					}
					LoginManager.getLogin().setAttribute("owl.exctractTask.exmsg", returnInfo);
					jesMessageService.sendMessage(
							owlFileConfig .getUserId(),
							"系统调度任务["
									+ task.getTaskId()
									+ "]的源文件["
									+ remoteFName
									+ "]有" + invalidRows+ "行无效数据,请到[首页-个人功能-异步文件下载]查看", "JES");
					if(null!=invalidRowsFile) {
						try {
							// A second close in the finally block is harmless because its
							// exception is swallowed.
							invalidRowsFile.close();
						} catch (Exception ignore) {
						}
					}
					excute(invalidFN, "无效数据文件","有" + invalidRows+ "行无效数据", "OWL", task.getTaskId() + "["+ jobDate +"].invalid.dat");
					
				}
		} finally {
			if(null!=invalidRowsFile) {
				try {
					invalidRowsFile.close();
				} catch (Exception ignore) {
				}
			}
			if (ftpTools!=null) {
				logger.info("FTP 开始断开..........");
				logger.info("FTP 断开成功..........");
				ftpTools = null;
			}
			// A close failure on the source is only logged, so it cannot replace an exception
			// thrown from the try block.
			try {
				if(null!=is) is.close();
			} catch (Exception e) {
				logger.warn("runTask(OwlRuntimeJob, OwlTask)", e);
			}
		}
		return;

	}

	/**
	 * init copies the stream and config into fields of the anonymous extractor. Its methods also
	 * read and update the outer instance's firstRow, maxInvalidRows, invalidRows and
	 * invalidRowsFile.
	 */
	private RowExtractor implRowExtractor(final InputStream fis,
			final OwlFileConfig owlFileConfig) throws Throwable {
		return new RowExtractor(){
			InputStream  fis;
			OwlFileConfig owlFileConfig;
			RowExtractor init(InputStream  fis,OwlFileConfig owlFileConfig) {
				this.owlFileConfig = owlFileConfig;
				this.fis = fis;
				return this;
			}
		@Override
		public List<String> getNextRow()  throws Throwable {
			// Type "s" splits on a single-byte separator with an escape byte, and "m" on a whole
			// separator string. "f" cuts at byte offsets but needs a non-empty offset list;
			// without one it falls to the final return null, like an unknown type.
			if ("s".equalsIgnoreCase(owlFileConfig.getType())) {
				// Each call consumes at least one row and advances firstRow. With skipRowCount 2,
				// the loop reads rows 1 and 2 and the return below reads row 3. Skipped rows are
				// still verified, so one with the wrong column count adds to invalidRows.
				while (firstRow <= owlFileConfig.getSkipRowCount())
					if (null == splitRow(fis,owlFileConfig.getRowSeparator().charAt(0),
							owlFileConfig.getColSeparator().charAt(0), owlFileConfig.getEncoding(),
							owlFileConfig.getEsc().charAt(0), owlFileConfig.getVerifyCols(), owlFileConfig.getEndSeparator()))
						return null;// 文件行数少于跳过的行数
				return splitRow(fis,owlFileConfig.getRowSeparator().charAt(0),
								owlFileConfig.getColSeparator().charAt(0), owlFileConfig.getEncoding(),
								owlFileConfig.getEsc().charAt(0), owlFileConfig.getVerifyCols(), owlFileConfig.getEndSeparator());
			} else if ("f".equalsIgnoreCase(owlFileConfig.getType())&& !StringUtil.isEmpty(owlFileConfig.getOffset())) {
					while (firstRow <= owlFileConfig.getSkipRowCount())
						if (null == splitRow(fis,owlFileConfig.getRowSeparator().charAt(0),owlFileConfig.getOffset(),
										owlFileConfig.getEncoding(),owlFileConfig.getEsc().charAt(0),
												owlFileConfig.getVerifyCols(), owlFileConfig.getEndSeparator()))
							return null;// 文件行数少于跳过的行数
				return splitRow(fis,owlFileConfig.getRowSeparator().charAt(0),owlFileConfig.getOffset(),
								owlFileConfig.getEncoding(), owlFileConfig.getEsc().charAt(0),
								owlFileConfig.getVerifyCols(), owlFileConfig.getEndSeparator());
		    } else if ("m".equalsIgnoreCase(owlFileConfig.getType())) {
			    while (firstRow <= owlFileConfig.getSkipRowCount())
				    if (null == splitRow(fis,owlFileConfig.getColSeparator(),
						         owlFileConfig.getRowSeparator().charAt(0),owlFileConfig.getEncoding(),
						         owlFileConfig.getEsc().charAt(0),owlFileConfig.getVerifyCols(),owlFileConfig.getEndSeparator()))
				    	return null;// 文件行数少于跳过的行数
			    return splitRow(fis,owlFileConfig.getColSeparator(),
					    			owlFileConfig.getRowSeparator().charAt(0),owlFileConfig.getEncoding(),
					    			owlFileConfig.getEsc().charAt(0),owlFileConfig.getVerifyCols(),owlFileConfig.getEndSeparator());
		    } else {
			    logger.info("未定义的文件类型");
		    }
			return null;
		}

		// Cuts one line at byte offsets. splitger is a comma list such as "0,5,12", giving columns
		// [0,5) and [5,12), each decoded and trimmed; the last offset only sizes the buffer. Past
		// the line's end, copyOfRange pads with zero bytes that trim removes. So "ABCDEfg" gives
		// "ABCDE" and "fg", while "ABC" gives "ABC" and "".
		private List<String> splitRow(final InputStream input,final char endSign,
				final String splitger,final String encoding, final char esc,
				final int verfCols,final String endSparator) throws Throwable {
			int dC = -1;
			List<String> retRows = new LinkedList<String>();
			ByteArrayOutputStream os = null;
			try {
				String[] splitNums = splitger.split(",");// 分隔标志符(即位置)
				String lastNum = splitNums[splitNums.length-1];
				int num = Integer.parseInt(lastNum);
				os = new ByteArrayOutputStream(num);// 用于保存有效数据
				while ((dC = input.read()) != -1) {
					// CR bytes are dropped anywhere in a line, so CRLF files work with a LF row
					// separator.
					if (dC == 13) {
						continue; // 不记录\r的数据,JES只识别\n
					}
					if (dC == endSign) {// 以当前行结束符结束改行数据的记录
						firstRow++;
						byte[] arrays = os.toByteArray();// 一行已经读完!
						int i=0;
						while(i<splitNums.length-1){
							int colS1 = Integer.parseInt(splitNums[i]);
							int colS2 = Integer.parseInt(splitNums[i+1]);
							byte[] strByte = Arrays.copyOfRange(arrays, Math.min(colS1, arrays.length), colS2);// 短行缺的列为空
							String colS = new String(strByte, encoding).trim();
							retRows.add(colS);
							i++;
						}
						// Here the count is always the number of offsets minus one, so the check
						// fails only when verfCols disagrees with the offset list; verfCols 0
						// turns the check off.
						if (retRows.size() != verfCols && verfCols!= 0) {
							logger.warn("这条数据{"+ retRows.toString() + "}格式错误:需要"+ verfCols+ "列，实际"+ retRows.size()	+ "列！不能插入这一条");
							invalidRows++;
							// The limit is tested before the row is written, so the row that
							// crosses it is logged but never reaches the invalid file.
							if( maxInvalidRows < invalidRows ){
								throw new Exception("无效数据条数已超过指定值["+maxInvalidRows+"]") ;
							}
							if(null != invalidRowsFile){
								try {
									invalidRowsFile.append(retRows.toString());
									invalidRowsFile.append("\n");
								} catch (IOException ie) {
									logger.error("写入无效数据文件时失败："+ retRows.toString()) ;
									throw new Exception("写入无效数据文件时失败："+ retRows.toString());
								}
							}
							// After a rejected row the list and buffer are cleared and reading
							// goes on, so one call may consume several lines before it returns a
							// valid row.
							retRows = new LinkedList<String>();
							os.reset();
							continue;
						}
						if(null != os){
							os.close();
							os = null;
						}
						return retRows;
					} else { // 以下数据连接
						os.write(dC);
						// While still on the first line of a UTF-8 file, a buffer of exactly the
						// three bytes EF BB BF is discarded as a byte-order mark.
						if(firstRow == 1 && "UTF-8".equalsIgnoreCase(encoding)){
							byte[] arrays  = os.toByteArray();
							if( arrays.length == 3 && arrays[0] == (byte)0xef && arrays[1] == (byte)0xbb && arrays[2] == (byte)0xbf){
								os.reset();
							}
						}
					}
				}
				// Input ended without a row separator. A non-blank remainder is treated as a last
				// row, while a blank one means no more data and returns null.
				String line = new String(os.toByteArray(), encoding);
				if(StringUtil.isNotBlank(line)){
					// With "Y" the remainder is not split, leaving the list empty, so it fails the
					// check whenever verfCols is set.
					if(!"Y".equals(endSparator)){		
						byte[] arrays = os.toByteArray();
						int i=0;
						while(i<splitNums.length-1){
							int colS1 = Integer.parseInt(splitNums[i]);
							int colS2 = Integer.parseInt(splitNums[i+1]);
							byte[] strByte = Arrays.copyOfRange(arrays, Math.min(colS1, arrays.length), colS2);// 短行缺的列为空
							String colS = new String(strByte, encoding).trim();
							retRows.add(colS);
							i++;
						}
						
					}
					// A rejected last row returns null, which ends extraction just as end of data
					// does.
					if (retRows.size() != verfCols && verfCols!= 0) {
					    logger.warn("这条数据{"+ retRows.toString() + "}格式错误:需要"+  verfCols+ "列，实际"+ retRows.size()	+ "列！不能插入这一条");
					    invalidRows++;
					    if( maxInvalidRows < invalidRows ){
							throw new Exception("无效数据条数已超过指定值["+maxInvalidRows+"]") ;
					    }
					    if(null != invalidRowsFile){
							try {
								invalidRowsFile.append(retRows.toString());
								invalidRowsFile.append("\n");
							} catch (IOException ie) {
								logger.error("写入无效数据文件时失败："+ retRows.toString()) ;
								throw new IOException("写入无效数据文件时失败："+ retRows.toString());
							}
					    }
						retRows = new LinkedList<String>();
						return null;	   
					}
				}else{
					return null;
				}
			}finally {
				try {
					if(os!=null){
						os.close();
					}
				} catch (Exception ignore) {
					logger.warn("splitRow(InputStream, char, String, char)", ignore);
				}
			}
			if(null != os){
				os.close();
				os = null;
			}
			return retRows;
		}
		
		
		// Splits one line on a single separator byte, honouring an escape byte: the byte after esc
		// is stored literally. A doubled escape therefore gives one escape, and an escaped
		// separator stays in its field. With '|' and '\', the line a|b\|c gives a and b|c. Fields
		// are decoded one by one and not trimmed; bytes are compared with chars, so only a
		// separator that fits in one byte can match.
		private List<String> splitRow(final InputStream input,
				final char endSign, final char splitger,final String encoding,
				final char esc, final int verfCols,final String endSparator) throws Throwable {
			int dC = -1;
			boolean isEsc = false;
			List<String> retRows = new LinkedList<String>();
			ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
			try {
				while ((dC = input.read()) != -1) {
					if (dC == 13) {
						continue; // 不记录\r的数据,JES只识别\n
					}
					// The row separator is tested before the escape flag, so an escaped row
					// separator still ends the row.
					if (dC == endSign) {// 以当前行结束符结束改行数据的记录
						firstRow++;
						// With "Y" each row already ends in a separator, so nothing after it forms
						// a column: a|b| gives a and b, while without "Y" it gives a, b and an
						// empty string.
						if(!"Y".equals(endSparator)){
							retRows.add(new String(os.toByteArray(), encoding));
							os.reset();
						}
						if (retRows.size() != verfCols && verfCols!= 0) {
							logger.warn("这条数据{"+ retRows.toString() + "}格式错误:需要"+ verfCols+ "列，实际"+ retRows.size()	+ "列！不能插入这一条");
							invalidRows++;
							if( maxInvalidRows < invalidRows ){
								try{
									os.close();
								} catch(Exception ex){
									throw new Exception("");
								}
								throw new Exception("无效数据条数已超过指定值["+maxInvalidRows+"]") ;
							}
							if(null != invalidRowsFile){
								try {
									invalidRowsFile.append(retRows.toString());
									invalidRowsFile.append("\n");
								} catch (IOException ie) {
									logger.error("写入无效数据文件时失败："+ retRows.toString(), ie);
									throw new IOException("写入无效数据文件时失败："+ retRows.toString());
								}
							}
							retRows = new LinkedList<String>();
							continue;
						}
						if (null != os) {
							os.close();
							os = null;
						}

						return retRows;
					} else if ((dC == esc) && !isEsc) { // 字段分隔符转义,退出并且不记录本字符写入
						isEsc = true;
						continue;
					} else if ((dC == splitger) && !isEsc) { // 字段分隔符
						retRows.add(new String(os.toByteArray(), encoding));
						os.reset();
					} else { // 以下数据连接
						os.write(dC);
						isEsc = false;
					}
					if(firstRow == 1 && "UTF-8".equalsIgnoreCase(encoding)){
						byte[] arrays  = os.toByteArray();
						if( arrays.length == 3 && arrays[0] == (byte)0xef && arrays[1] == (byte)0xbb && arrays[2] == (byte)0xbf){
							os.reset();
						}
					}
				}
				String line = new String(os.toByteArray(), encoding);
				// At end of input a row is returned only if a separator was seen. An unterminated
				// last line holding a single field is treated like an empty remainder and returns
				// null, and a blank trailing field is not added.
				if (retRows.size() > 0) {
					if(!"Y".equals(endSparator) && StringUtil.isNotBlank(line)){
						retRows.add(line);
						os.reset();
					}
					
					if (retRows.size() != verfCols && verfCols!= 0) {
						logger.warn("这条数据{"+ retRows.toString() + "}格式错误:需要"+ verfCols	+ "列，实际" + retRows.size() + "列！不能插入这一条");
						invalidRows++;
						if( maxInvalidRows < invalidRows ){
							try{
								os.close();
							} catch(Exception ex){
								throw new Exception();
							}
							throw new Exception("无效数据条数已超过指定值["+maxInvalidRows+"]") ;
						}
						if(null != invalidRowsFile){
							try {
								invalidRowsFile.append(retRows.toString());
								invalidRowsFile.append("\n");
							} catch (IOException ie) {
								logger.error("写入无效数据文件时失败："+ retRows.toString(), ie);
								throw new IOException("写入无效数据文件时失败："+ retRows.toString());
							}
						}
						retRows = new LinkedList<String>();
						return null;
					}
				} else {
					return null;
				}
			} finally {
				try {
					if(os!=null){
						os.close();
					}
				} catch (Exception ignore) {
					logger.warn("splitRow(InputStream, char, String, char)", ignore);
				}
			}
			if (null != os) {
				os.close();
				os = null;
			}
			return retRows;
		}
		
		
		// Splits one line on the whole separator string. The loop condition keeps going at end of
		// input while bytes are buffered, so an unterminated last line is handled as a row with dC
		// at -1; the next pass finds nothing and returns null.
		private List<String> splitRow(final InputStream input,final String splitger, 
				final char endSign , final String encoding, final char esc, final int verfCols,final String endSparator)
		throws Throwable {
			int dC = -1;
			List<String> retRows = new LinkedList<String>();
			ByteArrayOutputStream os = null;
			try {
				os = new ByteArrayOutputStream();// 用于保存有效数据
				while ((dC = input.read()) != -1 || os.size() > 0) {// 文件末行没有行结束符时也要处理
					if (dC == 13) {
						continue; // 不记录\r的数据,JES只识别\n
					}
					if (dC == endSign || dC == -1) {// 以当前行结束符结束改行数据的记录
						firstRow++;
						String dataLine = new String(os.toByteArray(), encoding);
						os.reset();
						retRows.addAll(Arrays.asList(StringUtils.splitByWholeSeparatorPreserveAllTokens(dataLine, splitger)));
					
						// The column count is the number of separator occurrences, plus one unless
						// endSparator is "Y". With "@@" and "Y", a@@b@@ gives a count of 2, so the
						// split's third, empty token is removed.
						int count =subStrCount(dataLine, splitger);
						if(!"Y".equals(endSparator))
							count +=1;
						while (retRows.size() > count)
							retRows.remove(retRows.size() - 1);// 行尾分隔符之后的空串不算一列
						if (count == verfCols || verfCols == 0) {
							return retRows;
						}
						logger.warn("这条数据{"+ retRows.toString() + "}格式错误:需要"+ verfCols
								+ "列，实际" + count + "列！不能插入这一条");
						invalidRows++;
						if( maxInvalidRows < invalidRows ){
							throw new Exception("无效数据条数已超过指定值["+maxInvalidRows+"]") ;
						}
						if(null != invalidRowsFile){
							try {
								invalidRowsFile.append(retRows.toString());
								invalidRowsFile.append("\n");
							} catch (IOException ie) {
								logger.error("写入无效数据文件时失败："+ retRows.toString());
								throw new IOException("写入无效数据文件时失败："+ retRows.toString());
							}
						}
						retRows = new LinkedList<String>();
						// A rejected line does not end the call; reading resumes with the next
						// line, and if input runs out the method returns null.
						continue;

					} else { // 以下数据连接
						os.write(dC);
						if(firstRow == 1 && "UTF-8".equalsIgnoreCase(encoding)){
							byte[] arrays  = os.toByteArray();
							if( arrays.length == 3 && arrays[0] == (byte)0xef && arrays[1] == (byte)0xbb && arrays[2] == (byte)0xbf){
								os.reset();
							}
						}
					}
				}

			} finally {
				try {
					if(os!=null){
						os.close();
					}
				} catch (Exception ignore) {
					logger.warn("splitRow(InputStream, char, String, char)", ignore);
				}
			}
			return null;
		}
		}.init(fis, owlFileConfig);

	}
	
	
	//计算出现子串的次数
	public static int subStrCount(String str,String lable){
		// Counts non-overlapping matches by jumping past each one: "a@@b@@" with "@@" matches at 1
		// and 4, giving 2, and "aaa" with "aa" gives 1.
		int i=0;
		int k=0;
		while(str.indexOf(lable, k)>=0&& k<str.length()){
			k=(str.indexOf(lable, k)+lable.length());
			i++;
		}
		return i;
	}
}

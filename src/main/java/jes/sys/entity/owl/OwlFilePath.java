/*
 * Bean that links a file path id to the real path string and a description. All three are strings
 * with plain accessors and no checks.
 */
package jes.sys.entity.owl;

public class OwlFilePath {
	
	private String filePathId;
	
	/**
	 * Stored as given, so separators and trailing slashes are whatever the caller sets.
	 */
	private String realFilePath;
	
	private String filePathDesc;

	public String getFilePathId() {
		return filePathId;
	}

	public void setFilePathId(String filePathId) {
		this.filePathId = filePathId;
	}

	public String getRealFilePath() {
		return realFilePath;
	}

	public void setRealFilePath(String realFilePath) {
		this.realFilePath = realFilePath;
	}

	public String getFilePathDesc() {
		return filePathDesc;
	}

	public void setFilePathDesc(String filePathDesc) {
		this.filePathDesc = filePathDesc;
	}


}

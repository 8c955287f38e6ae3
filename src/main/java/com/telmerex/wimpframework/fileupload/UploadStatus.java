/*
 * Pairs success and error with the codes 1 and 0, the same values as FileUpLoad's status
 * constants.
 */
package com.telmerex.wimpframework.fileupload;

public enum UploadStatus {
	SUCCESS(1), ERROR(0);

	private int _status;

	UploadStatus(int status) {
		this._status = status;
	}

	public int getStatus() {
		return _status;
	}
}

/*
 * Pairs a file name with its contents as a byte array, both readable and replaceable.
 */
package org.nortera.bundle.workflow;

public interface FileUploadWrapper {

	public String getFileName();

	public void setFileName(String fileName);

	public byte[] getBuffer();

	public void setBuffer(byte[] buffer);

}

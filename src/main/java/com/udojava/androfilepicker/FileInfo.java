/*
 * Wraps a File for list rows; equality, hashing and text all use its absolute path, so two
 * wrappers of one path match in lists and sets.
 */
package com.udojava.androfilepicker;

import java.io.File;

/**
 * FileInfo list wrapper
 * 
 */
public class FileInfo {

	private File f;

	public FileInfo(File f) {
		this.f = f;
	}

	public File getFile() {
		return f;
	}

	@Override
	public boolean equals(Object fi) {
		if (!(fi instanceof FileInfo))
			return false;

		return f.getAbsolutePath().equals(((FileInfo) fi).f.getAbsolutePath());
	}

	@Override
	public int hashCode() {
		return f.getAbsolutePath().hashCode();
	}

	@Override
	public String toString() {
		return f.getAbsolutePath();
	}
}

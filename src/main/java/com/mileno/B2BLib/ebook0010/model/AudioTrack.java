/*
 * Plain mutable holder for one playlist entry; all three fields start unset (null, null, 0) until
 * the setters run.
 */
package com.mileno.B2BLib.ebook0010.model;

import java.io.File;

/**
 * One track of an audio book: its file, the title shown in the playlist, and its duration in ms.
 */
public class AudioTrack {

	private File file;
	private String name;
	private int duration;

	public File getFile() { return file; }
	public void setFile(File file) { this.file = file; }
	/**
	 * Reads the name field, so setName is what fills the title.
	 */
	public String getTitle() { return name; }
	public void setName(String name) { this.name = name; }
	public int getDuration() { return duration; }
	public void setDuration(int duration) { this.duration = duration; }
}

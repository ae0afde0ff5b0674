/*
 * Keeps an ordered track list and a current index into it. getNextTrack and getPreviousTrack step
 * the index only within the list, while selectTrack and restoreTrackIndex set it directly.
 */
package com.mileno.B2BLib.ebook0010.model;

import java.util.ArrayList;

/**
 * The tracks of an audio book and the one being played.
 */
public class Playlist {

	private final ArrayList<AudioTrack> tracks = new ArrayList<AudioTrack>();
	/**
	 * Starts at 0, so the first added track is current without any select call.
	 */
	private int currentIndex = 0;
	private boolean loaded;

	/** The live list: the adapter shows it and the loader fills it. */
	public ArrayList<AudioTrack> getTracks() { return tracks; }

	public void add(AudioTrack track) { tracks.add(track); }

	public int size() { return tracks.size(); }

	public int getCurrentIndex() { return currentIndex; }

	/** Null when the list is empty. */
	public AudioTrack getCurrentTrack() {
		// The check also covers an index that selectTrack set past the end, which returns null
		// too.
		return currentIndex < tracks.size() ? tracks.get(currentIndex) : null;
	}

	public void selectTrack(int index) { currentIndex = index; }

	/** Moves to the next track; null, and no move, at the last one. */
	public AudioTrack getNextTrack() {
		// With 3 tracks and the index at 2, 2 + 1 >= 3, so it returns null and the index stays 2.
		if (currentIndex + 1 >= tracks.size()) return null;
		return tracks.get(++currentIndex);
	}

	/** Moves to the previous track; null, and no move, at the first one. */
	public AudioTrack getPreviousTrack() {
		if (currentIndex <= 0) return null;
		return tracks.get(--currentIndex);
	}

	/** Selects the track saved by its file name; an unknown or empty name selects the first. */
	public void restoreTrackIndex(String fileName) {
		currentIndex = 0;
		for (int i = 0; i < tracks.size(); i++) {
			// The loop never breaks, so when two tracks share a name the last one wins; tracks
			// without a file are passed over.
			if (tracks.get(i).getFile() != null && tracks.get(i).getFile().getName().equals(fileName)) {
				currentIndex = i;
			}
		}
	}

	public void setLoaded(boolean loaded) { this.loaded = loaded; }
}

/*
 * Abstract hook that maps an album name to a directory as a File, leaving the location to each
 * subclass.
 */
package com.eh.helper;

import java.io.File;

public abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}

package com.eh.helper;

import android.os.Environment;

import java.io.File;

/**
 * Albums as folders of the shared Pictures directory.
 */
public class PublicAlbumDirFactory extends AlbumStorageDirFactory {
	@Override
	public File getAlbumStorageDir(String albumName) {
		// The folder is not created here. setUpPhotoFile calls mkdirs before use.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
	}
}

/*
 * Creates and fills files under the xingtai110 directory of external storage: per-user chat images
 * and voice notes, and head images kept either per user or in a shared head folder. Chat files get
 * a unique millisecond name. Head files are truncated to empty at a fixed name per friend.
 * writeFile copies a content URI's bytes into a given file.
 */
package com.example.xingtai110.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @ClassName: FileUtil
 * @Description: SD卡上xingtai110目录下的文件（聊天图片、语音和头像）
 */
public class FileUtil {

	private static File getDir(String name) {
		return new File(Environment.getExternalStorageDirectory() + "/xingtai110/", name);
	}

	/**
	 * 新建聊天文件，以当前毫秒数命名，type为1时是图片(.jpg)，为2时是语音(.amr)
	 */
	public static File createFile(String userId, int type) {
		File dir = getDir(userId);
		dir.mkdirs();
		String suffix = type == 1 ? ".jpg" : ".amr";
		long time = System.currentTimeMillis();
		File file = new File(dir, time + suffix);
		try {
			// 文件已存在时换一个名字
			while (!file.createNewFile()) {
				file = new File(dir, ++time + suffix);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	// 用户selfId查找到的friendId的头像文件
	public static File createFile(String selfId, String friendId) {
		return createEmptyFile(new File(getDir(selfId), "head/" + friendId + ".jpg"));
	}

	// friendId的头像文件
	public static File createHeadFile(String friendId) {
		return createEmptyFile(new File(getDir("head"), friendId + ".jpg"));
	}

	private static File createEmptyFile(File file) {
		file.getParentFile().mkdirs();
		try {
			// Opening and closing a FileOutputStream creates the file, or truncates an existing
			// one to zero bytes.
			new FileOutputStream(file).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * 将uri的内容写入file，成功时返回true（读不到uri或写入失败时返回false）
	 */
	public static boolean writeFile(ContentResolver resolver, File file, Uri uri) {
		try (InputStream in = resolver.openInputStream(uri);
				OutputStream out = new FileOutputStream(file)) {
			// A null stream from openInputStream counts as failure; the output file has already
			// been opened by then, so it is left empty.
			if (in == null) {
				return false;
			}
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (Exception e) {
			// 如IOException，或没有读取权限时的SecurityException
			e.printStackTrace();
			return false;
		}
	}
}

package com.brinorio.android;

import android.content.Context;

import com.brinorio.Message;
import com.brinorio.rhino.Application;
import com.brinorio.schema.Schema;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Installed applications: one folder per tag under the apps dir, and a file "latest" naming the
 * tag installed last.
 */
public class ApplicationSync {

	public static File getAppsDir(Context context) {
		return new File(context.getFilesDir(), "apps");
	}

	/**
	 * Writes the package's files into the folder of its tag and makes it the latest.
	 */
	public static String install(Context context, Message.ApplicationPackage pkg) throws IOException {
		String tag = pkg.getTag();
		File dir = new File(getAppsDir(context), tag);
		FileUtils.deleteDirectory(dir);
		for (Message.ApplicationPackage.File file : pkg.getFileList()) {
			FileUtils.writeByteArrayToFile(new File(dir, file.getName()), file.getData().toByteArray());
		}
		FileUtils.writeStringToFile(new File(getAppsDir(context), "latest"), tag, "UTF-8");
		return tag;
	}

	/**
	 * A null tag loads the latest install. Returns null when no such application is installed.
	 */
	public static Application loadApplication(Context context, String tag) throws IOException {
		File latest = new File(getAppsDir(context), "latest");
		if (tag == null && latest.exists()) {
			tag = FileUtils.readFileToString(latest, "UTF-8").trim();
		}
		File dir = tag == null ? null : new File(getAppsDir(context), tag);
		if (dir == null || !dir.isDirectory()) {
			return null;
		}
		FolderApplication application = new FolderApplication(dir);
		application.setTag(tag);
		application.loadApplication();
		application.loadSchema();
		return application;
	}

	/**
	 * An application read from its folder; a missing file is a FileNotFoundException.
	 */
	public static class FolderApplication extends Application {
		private File dir;

		public FolderApplication(File dir) {
			this.dir = dir;
		}

		@Override
		public InputStream openFile(String filename) throws IOException {
			return new FileInputStream(new File(dir, filename.startsWith("/") ? filename.substring(1) : filename));
		}

		void loadSchema() throws IOException {
			setSchema(Schema.load(openFile("schema.xml")));
		}
	}
}

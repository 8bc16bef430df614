/*
 * Unpacks a frame zip stream into a directory and records newly created frames in the
 * mancame_frame_list table. Entries that resolve outside the output directory are skipped. Names
 * containing a dot are written as files, and the others are created as directories. For each file
 * that did not already exist, a row keyed by its parent folder and its grandparent folder is
 * collected. All rows are inserted in one insertList call, only after the whole stream has been
 * read.
 */
package jp.co.belrivio.mangacamera.util;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.belrivio.mangacamera.R;
import jp.co.belrivio.mangacamera.database.DatabaseHelper;

public final class FrameZipExtractor {
	/**
	 * zip形式のinputstream
	 * 展開先のフォルダ（nullの場合はフレーム用フォルダ）
	 * zipの内容に対するディレクトリコード（nullの場合は親の親フォルダ名）
	 * A read or write error is thrown on, and then no frame of the zip is recorded.
	 */
    public static void extractFrameZip(Context context, InputStream inputStream, String outdir, String content_code) throws IOException {
    	// A null outdir falls back to the app-private file path named by the frame_folder string
    	// resource.
    	if (outdir == null) {
    	    outdir = context.getFileStreamPath(context.getString(R.string.frame_folder)).getAbsolutePath();
		}
    	ZipInputStream zis;
    	List<Map<String, String>> insertContentDirList = new ArrayList<Map<String, String>>();
    	try
    	{
    		zis = new ZipInputStream(inputStream);
    		ZipEntry ze;
    		// One timestamp is shared by every row from this zip, which also lets the contains
    		// check below treat matching folder pairs as equal.
    		long today = System.currentTimeMillis();
    		while((ze = zis.getNextEntry()) != null)
    		{
    			String outpath = outdir + "/" + ze.getName();
    			File outFile = new File(outpath);
    			// Canonical paths resolve ".." and symlinks, so an entry such as "../x.png" falls
    			// outside outdir and is skipped.
    			if (!isInsideDir(new File(outdir), outFile)) {
    				zis.closeEntry();
    				continue;
    			}
    			// A dot anywhere in the last name component marks a file; a directory entry such
    			// as "abc/" has the name "abc" and goes to mkdirs.
    			if (outFile.getName().lastIndexOf(".") >= 0) {
    				// A file that already exists is still overwritten below but adds no row.
    				if(!outFile.exists()) {
    					Map<String, String> queryMap = new HashMap<String, String>();
    					queryMap.put("frame_code",		outFile.getParentFile().getName());

    					// The first new file's grandparent folder becomes directory_code for every
    					// later row, because the parameter is assigned only once. With
    					// "c1/f1/a.png" followed by "c2/f2/b.png", both rows get directory_code
    					// "c1", while content_code follows each file's own grandparent.
    					if (content_code == null) {
    						content_code = outFile.getParentFile().getParentFile().getName();
    					}
    					queryMap.put("content_code",	outFile.getParentFile().getParentFile().getName());
    					queryMap.put("directory_code",	content_code);
    					queryMap.put("created",			today + "");
						// HashMap equality compares contents, so several files in one frame folder
						// yield a single row.
						if(!insertContentDirList.contains(queryMap)) {
						    insertContentDirList.add(queryMap);
						}
					}
    				String filename = outFile.getAbsolutePath();
    				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename));
    				int length;
    				byte[] buffer = new byte[1024];
    				try {
    					// read returns -1 at the end of the current entry, not the end of the zip,
    					// so this copies one entry in 1 KB chunks.
    					while((length = zis.read(buffer)) != -1)
    					{
    						bos.write(buffer, 0, length);
    					}
    				} finally {
    					// The file is closed even when reading fails, before the IOException
    					// propagates.
    					bos.close();
    				}
    			} else {
    				//dir作成
    				if(!outFile.exists()) {
    					outFile.mkdirs();
    				}
    			}
    			zis.closeEntry();
    		}
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    		throw e;
    	} catch (IOException e) {
    		e.printStackTrace();
    		throw e;
    	}

    	// DBに保存
    	if (insertContentDirList.size() > 0) {
    	    DatabaseHelper dh = new DatabaseHelper(context);
			String tableName = "mancame_frame_list";
			dh.insertList(tableName, insertContentDirList);
    	}
    }

    /**
     * Adding the separator to the prefix keeps "/data/frames2" from counting as inside
     * "/data/frames".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
    	String base = dir.getCanonicalPath();
    	String target = file.getCanonicalPath();
    	String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    	return target.equals(base) || target.startsWith(prefix);
    }
}

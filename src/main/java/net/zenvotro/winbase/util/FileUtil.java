/*
 * Holds static helpers for bitmaps, files and downloads, plus instance methods that work relative
 * to the external storage root. Image loading runs from decodeSampledBitmap through compressBitmap
 * to compressToLimit. Each stage shrinks the picture, first by whole-number subsampling against a
 * 540×960 frame and then by lowering JPEG quality toward 100 KB, and passes a freshly decoded
 * Bitmap to the next stage. The download, text and copy helpers catch and log their exceptions, so
 * callers see failure only as null, false, partial text or a missing file. The instance methods
 * share basePath, and writeStreamToFile depends on createDir and createFile agreeing on it.
 */
package net.zenvotro.winbase.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import net.zenvotro.winbase.log.Logger;

public class FileUtil {
	
	private static final String TAG = FileUtil.class.getSimpleName();
	
    private static String cachedPath = null;
    private static String sFallbackPath =  null;
    
    //init variables of loader
    private static String loaderJarName = "loader_dex.jar";
    private static String loaderJarPath = "/sdcard/loader_dex.jar";
    /**
     * Root for the instance methods. It ends in a separator, so names given to createFile,
     * createDir and hasFile are appended directly. It is read once, when the object is built.
     */
    private String basePath = Environment.getExternalStorageDirectory()+"/";

    /**
     * Returns a new bitmap rotated clockwise by degree, with filtering on. A 1080×720 bitmap
     * turned by 90 comes back 720×1080. It pairs with getExifRotation to set a camera photo
     * upright.
     */
    public static Bitmap rotateBitmap(int degree, Bitmap inputBitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix,
                true);
    }

    /**
     * Works on a JPEG copy rather than on bitmap itself. It encodes at quality 50, re-encoding at
     * 50 when the copy exceeds 500 KB. It then reads the copy's bounds, decodes it subsampled in
     * RGB_565 and passes the result to compressToLimit.
     */
    private static Bitmap compressBitmap(Bitmap bitmap) {
        // 压缩大小
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        int options = 100;
        if (stream.toByteArray().length / 1024 > 500) { // 判断压缩后图片是否大于500kb,大于则重新压缩
            stream.reset();
            options = 50;
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, stream);
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(stream.toByteArray());// 将压缩后的图片保存带到ByteArrayInputStream中

        BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
        bitmapOption.inJustDecodeBounds = true;// 获取原始图片的宽高
        Bitmap bmp = BitmapFactory.decodeStream(byteStream, null, bitmapOption);
        bitmapOption.inJustDecodeBounds = false;

        // 计算宽高缩放率,保持图片不变形
        int w = bitmapOption.outWidth;
        int h = bitmapOption.outHeight;
        int orientation = 1;
        // Applies the same scaling rule as decodeSampledBitmap. A 1080×720 copy gives 1080/540 = 2
        // and a 720×1920 copy gives 1920/960 = 2. A square picture, or one inside the frame, keeps
        // 1. The cast truncates, so 1600 wide gives 2, not 3.
        if (w > h && w > 540) {
            float rate = 540f;// 界面限制宽
            orientation = (int) (bitmapOption.outWidth / rate);
        } else if (w < h && h > 960) {
            float rate = 960f;// 界面限制高
            orientation = (int) (bitmapOption.outHeight / rate);
        }

        if (orientation <= 0) {
            orientation = 1;
        }
        bitmapOption.inSampleSize = orientation; // 设置缩放率
        bitmapOption.inPreferredConfig = Bitmap.Config.RGB_565; // 降低图片从ARGB888到RGB565
        // A new stream is needed because the bounds pass has already read byteStream to its end.
        bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()), null, bitmapOption);
        return compressToLimit(bmp);
    }
    
    /**
     * Encodes at quality 50 first. While the result is over 100 KB (length/1024 > 100), it
     * re-encodes at 70, 60, 50 and so on, stopping after quality 10, so the result can still
     * exceed 100 KB. The last JPEG tried is decoded back into a new Bitmap.
     */
    private static Bitmap compressToLimit(Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        int options = 80;
        while (stream.toByteArray().length / 1024 > 100 && options > 10) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
            stream.reset();
            options -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, stream);
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(stream.toByteArray());// 将压缩后的图片保存带到ByteArrayInputStream中
        return  BitmapFactory.decodeStream(byteStream, null, null);
    }

    /**
     * Writes bitmap as a lossless PNG named fileName.png, under zenvotro/photo on external storage
     * or under a private app directory when storage is not mounted, and returns the canonical
     * path. A null bitmap or a failed compress still leaves an empty file and returns its path. An
     * open or write error deletes the file and returns null.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String fileName) {
        File dir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory(), "zenvotro/photo");
        } else {
            File appDir = null;
            // 定义输出的文件路径,
            appDir = context.getDir("zenvotro", Context.MODE_PRIVATE);
            dir = new File(appDir, "photo");
        }

        // 文件不存在就创建路径
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, fileName + ".png");

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);

            if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                fos.flush();
            }

            return file.getCanonicalPath();
        } catch (FileNotFoundException e) {
            // 如果出现异常,删除不成功的文件
            file.delete();
            e.printStackTrace();
        } catch (IOException e) {
            // 如果出现异常,删除不成功的文件
            file.delete();
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A return in finally replaces the value already returned from the try block,
                    // so a failed close yields null even after a good write.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Shows a toast on the caller's thread, which therefore needs a Looper, then fetches url on a
     * new thread into dir, creating dir if needed. Nothing happens when external storage is not
     * mounted. Only a 200 answer is written to disk. Other statuses and network errors are printed
     * and no completion toast appears.
     */
    public static void downloadFile(Context context, final String url, final String dir) {

        if (isExternalStorageMounted()) {
            Toast.makeText(context, "正在下载...", Toast.LENGTH_SHORT).show();  
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int total = 0;  
                    HttpClient httpClient = new DefaultHttpClient();  
                    HttpGet get = new HttpGet(url);
                    HttpResponse response;
                    try {
                        response = httpClient.execute(get);
                        // an error answer is no file: it is not saved, and no "done" is shown
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            throw new IOException(response.getStatusLine().toString());
                        }
                        HttpEntity entity = response.getEntity();  
                        total = (int)entity.getContentLength();  
                        InputStream is = entity.getContent();  
                        FileOutputStream fos = null;  
                        if (is != null) {
                            File folder = new File(dir);  
                            if (!folder.exists()) {  
                                folder.mkdirs();  
                            }  
                            // the file keeps the url's own name; a url without one is saved as test.png
                            String name = getFileName(Uri.parse(url).getEncodedPath());
                            File file = new File(folder, TextUtils.isEmpty(name) ? "test.png" : name);
                            // The name comes from the encoded path, so escapes such as %20 stay in
                            // it. An existing file of that name is overwritten.
                            fos = new FileOutputStream(file);
                            byte[] buf = new byte[1024];  
                            int ch = -1;  
                            int count = 0;  
                            while((ch = is.read(buf)) != -1) {  
                                fos.write(buf, 0, ch);  
                                count += ch;  
    
                            }  
    
                        }  
                        fos.flush();  
                        if (fos != null) {
                            fos.close();  
                        }
                        if (is != null) {
                            is.close();  
                        }  
                        // A Toast on a worker thread needs a Looper there. Looper.loop then
                        // blocks, so this thread keeps running after the toast.
                        Looper.prepare();
                        Toast.makeText(context, "下载完成...", Toast.LENGTH_SHORT).show();  
                        Looper.loop();
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }  

                }
            }).start();  
        }

    }

    /**
     * Opens url with the shared user agent and hands its stream to StreamUtils.copyToFile. A bad
     * url or a failed connection is only logged, and in is then still null when copyToFile is
     * called.
     */
    public static void saveUrlToFile(String url, final File file) {
        InputStream in = null;
        try {
            URL urlImage = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlImage.openConnection();
            NetworkUtils.appendUserAgentToConnection(connection);
            in = connection.getInputStream();
        }catch (MalformedURLException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }catch(IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        StreamUtils.copyToFile(in, file);
    }

    /**
     * Writes content to path/fileName in the platform's default charset, appending or overwriting
     * according to append, and creates missing directories. Nothing is written when external
     * storage is not mounted or the directories cannot be made. Errors are only logged.
     */
    public static void writeTextFile(String content, String path, String fileName, boolean append) {
        OutputStreamWriter osw = null;
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())) {
                File fpath = new File(path);
                File fileToSave = new File(path + File.separator
                        + fileName);
                if (!fpath.exists()) {
                    if (!fpath.mkdirs()) {
                        return;
                    }
                }

                if (!fileToSave.exists()) {
                    fileToSave.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(fileToSave, append);
                osw = new OutputStreamWriter(fos);
                osw.write(content);
                osw.flush();

            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } finally {
            IoUtils.closeWriter(osw);
        }
    }

    /**
     * Copies sFile to tFile through StreamUtils.copy and returns its result. An open error, such
     * as a missing source or an unwritable target, returns false, and tFile may already have been
     * truncated.
     */
    public static boolean copyFile(File sFile, File tFile) {
        boolean result = false;
        try {
            InputStream in = new FileInputStream(sFile);
            OutputStream out = new FileOutputStream(tFile);


            result = StreamUtils.copy(in, out);

        }catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Reads a whole text file or asset in the given encoding and adds "\n" after every line,
     * including the last, so a file with lines a and b returns "a\nb\n". Any error is logged, and
     * whatever was read so far, possibly "", is returned.
     */
    public static String readTextFile(Context context, String path, String encoding) {
        InputStream in = null;
        String result = "";
        try {

            // Any path containing "assets/" is treated as an asset, and its first 8 characters are
            // dropped. The path must therefore start with one character plus "assets/":
            // "/assets/cfg/a.txt" opens cfg/a.txt.
            if (path.contains("assets/")) {
                in = context.getAssets().open(path.substring(8));
            } else {
                in = new FileInputStream(path);
            }

            InputStreamReader reader = new InputStreamReader(in, encoding);
            BufferedReader bufferedReader = new BufferedReader(reader);

            String s = "";

            while ((s = bufferedReader.readLine()) != null) {
                result += s + "\n";
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }

        return result;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Maps the EXIF orientation tag to a clockwise angle of 0, 90, 180 or 270 for rotateBitmap. A
     * missing tag, a mirrored orientation or an unreadable file all give 0.
     */
    public static int getExifRotation(String imgPath) {
        try {
            ExifInterface exifInterface = new ExifInterface(imgPath);
            // 获取图片的旋转角度，有些系统把拍照的图片旋转了，有的没有旋转
            int degree = 0;
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
            return degree;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Decodes imgFile in two passes: first only its bounds, then subsampled to about a 540×960
     * frame. It then shrinks the result further through compressBitmap.
     */
    public static Bitmap decodeSampledBitmap(String imgFile) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;// 只解析图片边沿，获取宽高

        BitmapFactory.decodeFile(imgFile, options);

        options.inJustDecodeBounds = false;
        // 计算宽高缩放率
        int w = options.outWidth;
        int h = options.outHeight;

        int orientation = 1;
        Log.e("hh", 960f + "");
        Log.e("ww", 540f + "");

        // Only landscape images wider than 540 or portrait ones taller than 960 are subsampled. A
        // 4000×3000 photo gives 4000/540 = 7, which the decoder rounds down to the power of two 4.
        if (w > h && w > 540) {
            float rate = 540f;// 界面限制宽
            orientation = (int) (options.outWidth / rate);
        } else if (w < h && h > 960) {
            float rate = 960f;// 界面限制高
            orientation = (int) (options.outHeight / rate);
        }

        if (orientation <= 0) {
            orientation = 1;
        }

        options.inSampleSize = orientation;

        Bitmap orginBitmap = BitmapFactory.decodeFile(imgFile, options);

        return compressBitmap(orginBitmap);

    }

    /**
     * Returns the trimmed, lower-cased text after the last dot. "Photo.JPG" gives "jpg", while
     * "readme" and "name." give "". The dot may sit in a directory name, so "a.b/c" gives "b/c".
     */
    public static String getFileExtension(String fileName) {
        String ext;
        int extIndex = fileName.lastIndexOf(".");
        if (-1 == extIndex) {
            ext = "";
        } else {
            ext = fileName.substring(extIndex + 1);
            if (TextUtils.isEmpty(ext)) {
                ext = "";
            } else {
                ext = ext.trim().toLowerCase(Locale.US);
            }
        }
        return ext;
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none. Null or a path
     * ending in '/' gives "". For example, "a/b/c.png" gives "c.png".
     */
    public static String getFileName(String fileFullName) {
        if (fileFullName == null) {
            return "";
        } else {
            int indexFileName = fileFullName.lastIndexOf("/");
            return fileFullName.substring(indexFileName + 1, fileFullName.length());
        }
    }

    /**
     * A null path makes new File throw, which is caught, so the result is false. Directories count
     * as existing.
     */
    public static boolean fileExists(String path) {
        boolean exists = false;
        try {
            File file = new File(path);
            if (file.exists()) {
                exists = true;
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
        }
        return exists;
    }

	/**
	 * Deletes path only when it is a regular file. Directories and missing paths are left alone,
	 * and the outcome is not reported.
	 */
	public static void deleteFile(String path) {
		File f = new File(path);
		if (f.isFile()) {
			f.delete();
		}
		f.exists();
	}

    /**
     * 在手机SDcard的根目录创建文件
     */
    public File createFile(String fileName) throws IOException {
        // createNewFile makes no parent directories. It leaves an existing file unchanged and
        // throws IOException when the parent is missing.
        File file = new File(basePath + fileName);
        file.createNewFile();
        return file;
    }
	
    /**
     * 将inputstream写入文件
     */
    public File writeStreamToFile(String path, String fileName,
            InputStream is) {
        OutputStream os = null;
        File file = null;
		try {
			// Copies is into memory one byte at a time, so the whole stream sits in baos before
			// anything is written. The stream is not closed here.
			byte[] buffer = new byte[1];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos);
			
			int count = is.read(buffer);
			while (count > 0) {
				bos.write(buffer);
				count = is.read(buffer);
			}
			bos.close();
			
			// 此处要用createDir方法在证文件夹存在
			createDir(path);
			// path is relative to basePath and must end with a separator, because it is joined to
			// fileName directly. createDir makes only the last level, so parents must already
			// exist.
			file = createFile(path + fileName);
			os = new FileOutputStream(file);
			os.write(baos.toByteArray());
			os.flush();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        // file stays null when createFile throws, so null means nothing was created. A write error
        // after creation still returns the file.
        return file;
    }

    public String getBasePath(){
        return this.basePath;
    }
    /**
     * 在SD卡上创建目录
     * @param dirName
     * @return
     */
    public File createDir(String dirName) {
        File dir = new File(basePath + dirName);
        // mkdir creates one level only and its result is ignored, so the returned File may not
        // exist.
        dir.mkdir();
        return dir;
    }

    /**
     * 判断SD卡上的文件夹是否存在
     */
    public boolean hasFile(String fileName) {
        // Any existing entry under basePath counts, whether a file or a directory.
        File file = new File(basePath + fileName);
        return file.exists();
    }
}

/*
 * Holds helpers for media files: hex-encoding bytes, creating an empty file in a folder chosen by
 * Android version, moving or copying a recorded video into the public DCIM directory, and
 * recursive deletion. createFile relies on the private delete chain to clear an existing path
 * before it makes a new file. delete chooses delete_File or delete_Directory, and delete_Directory
 * calls itself for each subfolder. Results reach the user through toasts and printed stack traces,
 * not through exceptions.
 */
package Utils;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import tech.gujin.toast.ToastUtil;

public class MediaFileUtils {
    /**
     * 字节数组转16进制字符串,不带空格和0x，）
     *
     * @param bytes 需要转换的byte数组
     * @return 16进制字符串
     */
    public static String bytesToHexStringNo0xChar(byte[] bytes) {
        // Null or empty input returns null, not an empty string.
        if (bytes == null || bytes.length <= 0)
            return null;
        StringBuilder stringBuilder = new StringBuilder("");
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps the signed byte to 0..255, so -1 becomes 255 and prints as
            // "ff" rather than the sign-extended "ffffffff".
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // toHexString drops leading zeros, so 10 gives "a"; the padding keeps every byte at
            // two characters ("0a"), so {1, -1} encodes to "01ff".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }



    /**
     * 创建文件
     *
     * @param dirName:文件文件夹名称
     * @param fileName  文件名
     */
    public static File createFile(Context context, String dirName, String fileName) {


        String filePath;

        // Only above API 29 (Q) does the folder go inside the app-specific external files
        // directory, nested as dirName/dirName. Q itself and older versions use dirName directly
        // under the external storage root.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            filePath = new File(context.getExternalFilesDir(dirName), dirName).getPath();
        } else {
            filePath =  Environment.getExternalStorageDirectory()+"/" +dirName;
        }

        File file = new File(filePath);//可以是SD卡包括扩充卡(本来就有,并非插入的)
        if (!file.exists()) {
            file.mkdirs();//创建路径
        }//路径文件夹

        // fileName is appended with no separator added, so it must start with one to land inside
        // the folder; for example "/rec" + "/a.mp4" gives "/rec/a.mp4".
        String name = filePath + fileName;
        file = new File(name);
        // Whatever already exists at the path, file or folder, is removed so that a fresh empty
        // file can be returned.
        if (file.exists()) {
            delete(name);
        }
        // If the delete failed, the path still exists and null is returned. An IOException from
        // createNewFile is only printed, and the File is still returned.
        if (!file.exists()) {
            try {
                file.createNewFile();//创建文件
            } catch (IOException e) {
                e.printStackTrace();
            }
            return file;
        }
        return null;
    }
    //保存录像到相册
    public static void moveFileToGallery(Context context, File sourceFile) {

        // The name uses whole seconds since the epoch; for example 1234567 ms gives
        // "VIDEO_1234.mp4". Two saves within the same second produce the same name.
        String destinationPath = "VIDEO_" + String.valueOf(System.currentTimeMillis() / 1000) + ".mp4";
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File videoDir = new File(downloadsDir, "视网云视界");
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
        File destinationFile = new File(videoDir, destinationPath);
        // renameTo moves the file rather than copying it, so on success the source path is gone. A
        // false result gives the failure toast and no MediaStore entry.
        if (sourceFile.renameTo(destinationFile)) {
            ContentValues values = new ContentValues();
            // The DATA column holds the absolute path, so the new MediaStore row points at the
            // moved file; the scan that follows indexes the file itself.
            values.put(MediaStore.Video.Media.DATA, destinationFile.getAbsolutePath());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            MediaScannerConnection.scanFile(context, new String[]{destinationFile.getAbsolutePath()}, null, null);
            ToastUtil.show("保存录像成功!,前往相册中查看");
        } else {
            ToastUtil.show("保存录像失败!");
        }
    }

    public static void saveFileToGallery(Context context, File sourceFile) {
        String fileName = sourceFile.getName();
        // The extension comes back without the dot, so ".../clip.mp4" gives "mp4" and the MIME
        // type "video/mp4".
        String extension = MimeTypeMap.getFileExtensionFromUrl(sourceFile.getAbsolutePath());
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The copy keeps the source's name and goes directly into DCIM, where FileOutputStream
        // overwrites any file of that name. The source file is left in place.
        File destinationFile = new File(dcimDir, fileName);
        try {
            // try-with-resources closes both channels before the MediaStore insert. transferFrom
            // copies from position 0 up to src.size() bytes.
            try (FileChannel src = new FileInputStream(sourceFile).getChannel();
                 FileChannel dst = new FileOutputStream(destinationFile).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, destinationFile.getAbsolutePath());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/" + extension);
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            MediaScannerConnection.scanFile(context, new String[]{destinationFile.getAbsolutePath()}, null, null);
            Toast.makeText(context, "保存录像成功！已保存到相册中。", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // An IOException from opening or copying skips both the insert and the scan, and shows
            // the failure toast instead.
            e.printStackTrace();
            Toast.makeText(context, "保存录像失败！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 功能：删除文件或者文件夹
     */
    private static boolean delete(String filePath) {
        // A missing path returns false. A regular file goes to delete_File, and any other existing
        // path is treated as a directory.
        File deleteFile = new File(filePath);//根据路径获取要删除的文件
        if (!deleteFile.exists()) {
            return false;
        } else if (deleteFile.isFile()) {//判断是文件是文件夹
            return delete_File(filePath);
        } else {
            return delete_Directory(filePath);
        }
    }

    /**
     * 功能：删除单个文件，这里加了权限控制
     */
    private static boolean delete_File(String filePath) {
        File deleteFile = new File(filePath);
        boolean result = false;
        // Deletion is attempted only for an existing regular file that canWrite reports as
        // writable. Any other case, a failed delete or an exception returns false.
        if (deleteFile.exists() && deleteFile.isFile()) {
            try {
                if (deleteFile.canWrite()) {
                    if (deleteFile.delete())
                        result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 功能：删除文件夹
     */
    private static boolean delete_Directory(String filePath) {
        // The trailing separator is added if absent; File drops it again, so "/a/b" and "/a/b/"
        // name the same directory.
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // 文件不存在或则不为文件夹
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }

        boolean result = true;
        // Children are removed depth-first: files directly, subdirectories by recursion. The first
        // failure stops the loop and leaves the remaining children in place.
        File[] files = dirFile.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                //删除子文件
                result = delete_File(file.getAbsolutePath());
                if (!result) break;
            } else if (file.isDirectory()) {
                //删除子目录
                result = delete_Directory(file.getAbsolutePath());
                if (!result) break;
            }
        }

        // The directory itself is deleted only after all its children are gone, because
        // File.delete fails on a non-empty directory.
        if (!result) {
            return false;
        }

        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }
}

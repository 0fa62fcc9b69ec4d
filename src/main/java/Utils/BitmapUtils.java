/*
 * Saves a Bitmap as a JPEG file in a fixed subfolder of the app's external Pictures directory. It
 * then adds the image to the media store and asks the media scanner to index it, so it appears in
 * the gallery. The user learns the outcome through toasts, and failures are caught here rather
 * than thrown to the caller.
 */
package Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import tech.gujin.toast.ToastUtil;

public class BitmapUtils {
    public static void saveBitmap(String name, Bitmap bitmap, Context context){
        File picDir = null;

        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        picDir = new File( dir.getAbsolutePath() + "/视网云视界");
        if (!picDir.exists()){
            // mkdir creates only the last folder level; getExternalFilesDir has already created
            // the Pictures directory above it.
            picDir.mkdir();
        }
        File picFile = new File(picDir, name);
        // An older file with the same name is deleted first, so saving twice under one name
        // replaces the picture.
        if(picFile.exists()){
            picFile.delete();
        }

        try{
            FileOutputStream out = new FileOutputStream(picFile);
            // Quality 100 is the top of JPEG's 0–100 range.
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
            out.flush();
            out.close();

            try{
                // insertImage adds the file to the shared image collection under the given title;
                // only a FileNotFoundException from it leads to the failure toast.
                MediaStore.Images.Media.insertImage(context.getContentResolver(),picFile.getPath(),name,null);
                ToastUtil.show("保存成功，请您到 相册/图库 中查看");
            }catch (FileNotFoundException e){
                ToastUtil.show("保存失败");
                e.printStackTrace();
            }
            // The scan broadcast is sent whether or not the insert above succeeded.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(picFile.getPath()))));

        }catch (FileNotFoundException e){
            e.printStackTrace();
            ToastUtil.show(e.getMessage());
        }catch (IOException e){
            e.printStackTrace();
            ToastUtil.show(e.getMessage());
        }
    }
}

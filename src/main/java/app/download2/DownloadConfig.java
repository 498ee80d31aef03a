/*
 * Implements the unlocked download feature set. It decrypts AES-CBC encrypted m3u8 segments, lets
 * the user pick and store the download thread count, and builds settings from values kept in
 * KeyValueUtil. decryptSegment reads the IV from the ExtXKey and the key bytes from a .key file
 * beside the segment, then writes the plaintext to a second file. editThreadNumber and
 * loadSettings share the stored thread-count key, so a saved value shows up in the next
 * loadSettings call. URL and extension checks go to the two filter functions given to the
 * constructor.
 */
package app.download2;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.download.m3u8.ExtXKey;

import download.DownloadFeatures;
import download.DownloadSettings;

import app.resources.IdRes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class DownloadConfig implements DownloadFeatures {

    /**
     * Both filters are applied as given, so acceptExtension and acceptUrl return their answers
     * unchanged.
     */
    private Function<String, Boolean> extensionFilter;
    private Function<String, Boolean> urlFilter;

    public DownloadConfig(Function<String, Boolean> extensionFilter,
                          Function<String, Boolean> urlFilter) {
        this.extensionFilter = extensionFilter;
        this.urlFilter = urlFilter;
    }

    @Override
    public void decryptSegment(File src, File dist, ExtXKey extXKey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        //sanity check
        if(!src.exists() || !src.isFile() || src.length() <= 0) {
            // A source file that is missing, is not a regular file or is empty is skipped without
            // a message, and dist is not created.
            return;
        }
        //decrypt
        String hexIv = extXKey.IV;
        // If the key tag has no IV attribute, sixteen zero bytes are used as the CBC IV.
        byte[] iv = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        byte[] key = null;
        if(StringUtils.isNotEmpty(hexIv)) {
            // The "0x" or "0X" prefix is removed before parsing, so 32 hex digits give the 16 bytes.
            iv = hexToBytes(hexIv.toLowerCase().replace("0x", ""));
        }
        // The key is looked up in the segment's own folder, under a name built from TextUtil.md5
        // of the key URI plus .key, so segments that share one key URI share one key file.
        File keyFile = new File(src.getParent() + "/" + TextUtil.md5(extXKey.URI) + ".key");
        if(keyFile.exists()) {
            // If no such file exists, key stays null and SecretKeySpec rejects it with an
            // IllegalArgumentException.
            key = FileUtils.readFileToByteArray(keyFile);
        }
        // The whole segment is held in memory, once encrypted and once decrypted.
        byte[] decryptedStream = aesDecrypt(FileUtils.readFileToByteArray(src), key, iv);
        //write
        try(OutputStream os = new FileOutputStream(dist)) {
            // The stream opened on dist replaces its contents rather than appending to them.
            IOUtils.write(decryptedStream, os);
        }
    }

    private static byte[] aesDecrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // CBC with PKCS7 padding: doFinal strips the padding, and a wrong key or IV usually
        // surfaces as a BadPaddingException.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(data);
    }

    /**
     * Turns each pair of hex digits into one byte, so "1a2b" gives {0x1a, 0x2b} and "ff" is cast
     * to -1. A null or odd-length input gives null, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] hexToBytes(String hexStr) {
        if(hexStr == null) {
            return null;
        }
        int len = hexStr.length();
        if(len % 2 == 1) {
            return null;
        }
        byte[] b = new byte[len / 2];
        for(int i = 0; i != len / 2; i++) {
            b[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    @Override
    public void editThreadNumber(Activity activity, Consumer<Integer> cb) {
        // The dialog starts from the thread count that loadSettings currently reports, which is
        // either the saved value or the default of 10.
        DialogHelper.showInputDialog(activity, "number of download thread", loadSettings().threadNumber + "", new DialogHelper.InputCallback() {
            @Override
            public void onCreateInput(EditText text) {
              text.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            @Override
            public void onResult(boolean ok, String text) {
                if(ok) {
                  try {
                    // Empty or non-numeric text, or a number beyond int range, throws here and
                    // ends in the error toast. Zero or negative values are ignored without a
                    // message.
                    int threadNum = Integer.parseInt(text);
                    if(threadNum > 0) {
                      // The value is saved before the callback runs, so loadSettings already
                      // returns it inside cb. An exception thrown by cb is caught below and also
                      // shows the error toast.
                      KeyValueUtil.put("M3U8_Thread_Number", threadNum);
                      cb.accept(threadNum);
                    }
                  } catch (Exception e) {
                    Toast.makeText(activity, "error number", Toast.LENGTH_SHORT).show();
                  }
                }
            }
        });
    }

    @Override
    public void setupThreadNumberView(Activity activity) {
        EditText threadNumInput = activity.findViewById(IdRes.threadNumberInput);
        TextView threadNumView = activity.findViewById(IdRes.threadNumberText);

        //ui
        threadNumInput.setVisibility(View.VISIBLE);
        // Shows the editable input and hides the read-only text, the reverse of what
        // LockedDownloadConfig does.
        threadNumView.setVisibility(View.GONE);
    }

    @Override
    public boolean acceptUrl(String url) {
        return this.urlFilter.apply(url);
    }

    @Override
    public DownloadSettings loadSettings() {
        DownloadSettings downloadConfig = new DownloadSettings();
        downloadConfig.fullVersion = true;
        // A fresh object is built on every call, so values stored through KeyValueUtil take effect
        // on the next call. Each key falls back to the default shown when it is unset, for example
        // 10 threads and a 60 000 ms live timeout.
        downloadConfig.threadNumber = KeyValueUtil.getInt("M3U8_Thread_Number", 10);
        downloadConfig.liveAutoEnd = KeyValueUtil.getBoolean("M3U8_Live_AutoEnd", true);
        downloadConfig.liveTimeoutMillis = KeyValueUtil.getLong("Live_Timeout_Millis", 60 * 1000);
        downloadConfig.torrentDownloadKbLimit = KeyValueUtil.getInt("Torrent_DownloadKb_Limit", 10240);
        downloadConfig.torrentUploadKbLimit = KeyValueUtil.getInt("Torrent_UploadKb_Limit", 10);
        return downloadConfig;
    }

    @Override
    public boolean acceptExtension(String url) {
        return this.extensionFilter.apply(url);
    }
}

/*
 * Opens the system document UI through BaseActivity.launchForResult in three cases: creating a new
 * document, choosing a folder tree, and opening one existing file. Each case builds a
 * ResultCallback. Its createIntent picks the action, its parseResult takes the Uri from the
 * returned intent, and its onActivityResult passes that Uri on only when the launch reports
 * success. openDocument also reads the chosen file's display name and size before calling back,
 * and it is the only picker that reports cancellation.
 */
package com.jalriro.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.base.BaseActivity;
import app.base.ResultCallback;

public final class DocumentPicker {
    /**
     * mimeType may be empty, in which case no type is set. fileName becomes EXTRA_TITLE, the name
     * the picker proposes for the new document. On failure the callback is not called.
     */
    public static void createDocument(
            BaseActivity activity, String mimeType, String fileName, Consumer<Uri> callback) {
        activity.launchForResult(new ResultCallback<Uri>() {
            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }

            @Override
            public void onActivityResult(boolean success, Uri result) {
                if(success) {
                    callback.accept(result);
                }
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if(StringUtils.isNotEmpty(mimeType)) {
                    intent.setType(mimeType);
                }
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                return intent;
            }
        });
    }

    /**
     * The returned Uri names the chosen directory tree; read and write grant flags are added to
     * the intent.
     */
    public static void openDocumentTree(
            BaseActivity activity, Consumer<Uri> callback) {
        activity.launchForResult(new ResultCallback<Uri>() {
            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }

            @Override
            public void onActivityResult(boolean success, Uri result) {
                if(success) {
                    callback.accept(result);
                }
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                return intent;
            }
        });
    }

    /**
     * onFile receives the Uri with its display name and size, or "" and 0 where those are missing.
     * onCancel runs when the launch does not report success.
     */
    public interface DocumentCallback {
        void onFile(Uri uri, String name, long size);
        void onCancel();
    }

    public static void openDocument(
            BaseActivity activity, String[] allowedExtensions,
                                    DocumentCallback callback) {
        activity.launchForResult(new ResultCallback<Uri>() {
            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }

            @Override
            public void onActivityResult(boolean success, Uri result) {
                if(success) {
                    String[] metas = UriHelper.queryMeta(activity, result, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE});
                    // If the metadata query returns null or anything other than exactly two
                    // values, neither onFile nor onCancel is called.
                    if(metas != null && metas.length == 2) {
                        String name = metas[0];
                        long size = 0;
                        if(name == null) {
                            name = "";
                        }
                        // A size that does not parse as a whole number is printed and left at 0,
                        // so the file is still reported.
                        String sizeStr = metas[1];
                        if(sizeStr != null) {
                            try {
                                size = Long.valueOf(sizeStr);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }

                        callback.onFile(result, name, size);
                    }
                }
                else {
                    callback.onCancel();
                }
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // Only one document may be chosen.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.setType("*/*");
                if(allowedExtensions != null && allowedExtensions.length>0) {
                    String[] mimeTypes=new String[allowedExtensions.length];
                    for(int i=0;i<allowedExtensions.length;i++) {
                        // Each extension becomes a "*.ext" name, for example "pdf" becomes
                        // "*.pdf", and FileReset.toMimeType maps it. The results form
                        // EXTRA_MIME_TYPES in the same order.
                        mimeTypes[i]= FileReset.toMimeType("*."+allowedExtensions[i]);
                    }
                    intent.putExtra(Intent.EXTRA_MIME_TYPES,mimeTypes);
                }
                return intent;
            }
        });
    }
}

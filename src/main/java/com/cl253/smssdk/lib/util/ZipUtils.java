package com.cl253.smssdk.lib.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.Lombok;

public class ZipUtils {
    /**
     * Throws IOException unless the entry's canonical path is targetPath or lies inside it. For
     * example, "../x" under "/data/t" resolves to "/data/x" and is rejected.
     */
    private static File resolveEntry(String targetPath, String name) throws IOException {
        String basePath = new File(targetPath + File.separator).getCanonicalPath();
        File file = new File(targetPath + File.separator + name);
        String filePath = file.getCanonicalPath();
        // The trailing separator stops "/data/t2" from matching a base of "/data/t".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Zip entry outside target folder: " + name);
        }
        return file;
    }

    public static void unzip(String zipPath, String targetPath) {
        ZipInputStream inZip = null;
        FileOutputStream out = null;
        try {
            inZip = new ZipInputStream(new FileInputStream(zipPath));
            ZipEntry zipEntry = null;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                String szName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    // Directory entry names end in "/"; dropping it leaves the folder path.
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = resolveEntry(targetPath, szName);
                    folder.mkdirs();
                } else {
                    File file = resolveEntry(targetPath, szName);
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len;
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((len = inZip.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        out.flush();
                    }
                    out.close();
                }
            }
            inZip.close();
        } catch (Throwable e) {
            // sneakyThrow rethrows checked exceptions unchanged without declaring them.
            throw Lombok.sneakyThrow(e);
        } finally {
            try {
                if (out != null) out.close();
                if (inZip != null) inZip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public static void zip(String inputPath, String outputPath) {
        try {
            ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(outputPath));
            File file = new File(inputPath);
            // Entry names are relative to the input's parent, so the top entry is the input's own
            // name.
            addFileToZip(file.getParent() + File.separator, file.getName(), outZip);
            outZip.finish();
            outZip.close();
        } catch (Throwable e) {
            throw Lombok.sneakyThrow(e);
        }
    }

    private static void addFileToZip(String path, String zipEntryName, ZipOutputStream zipStream) {
        try {
            if (zipStream == null) {
                return;
            }
            File file = new File(path + zipEntryName);
            if (file.isFile()) {
                ZipEntry zipEntry = new ZipEntry(zipEntryName);
                FileInputStream inputStream = new FileInputStream(file);
                zipStream.putNextEntry(zipEntry);
                int len;
                byte[] buffer = new byte[4096];

                while ((len = inputStream.read(buffer)) != -1) {
                    zipStream.write(buffer, 0, len);
                }
                inputStream.close();
                zipStream.closeEntry();
            } else {
                String fileList[] = file.list();
                // An empty directory gets an entry of its own so it is recreated on unzip.
                if (fileList.length <= 0) {
                    ZipEntry zipEntry = new ZipEntry(zipEntryName + File.separator);
                    zipStream.putNextEntry(zipEntry);
                    zipStream.closeEntry();
                }

                for (int i = 0; i < fileList.length; i++) {
                    addFileToZip(path, zipEntryName + File.separator + fileList[i], zipStream);
                }
            }
        } catch (Throwable e) {
            throw Lombok.sneakyThrow(e);
        }
    }

    /**
     * Same as unzip, but the archive is read from the app's assets.
     */
    public static void unzipAsset(Context context, String fileInAssets, String targetPath) {
        ZipInputStream inZip = null;
        FileOutputStream out = null;
        try {
            inZip = new ZipInputStream(context.getAssets().open(fileInAssets));
            ZipEntry zipEntry = null;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                String szName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = resolveEntry(targetPath, szName);
                    folder.mkdirs();
                } else {
                    File file = resolveEntry(targetPath, szName);
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inZip.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        out.flush();
                    }
                    out.close();
                }
            }
            inZip.close();
        } catch (Throwable e) {
            throw Lombok.sneakyThrow(e);
        } finally {
            try {
                if (out != null) out.close();
                if (inZip != null) inZip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

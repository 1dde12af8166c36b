package com.dg.android.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips one file into an archive beside it, and unzips an archive beside itself.
 */
public class FileUtils {

    /**
     * Writes file as the single entry of a zip beside it. With replaceExtension the archive takes
     * the file's name up to its first dot ("GTD_SYNC.json" and "GTD_SYNC.zip.enc" give
     * "GTD_SYNC.zip"), else ".zip" is added ("GTD_1.json" gives "GTD_1.json.zip"). Without
     * compress the entry is only stored.
     */
    public static File zip(File file, boolean replaceExtension, boolean compress) throws IOException {
        String name = file.getName();
        if (replaceExtension && name.indexOf('.') > 0) {
            name = name.substring(0, name.indexOf('.'));
        }
        File zipFile = new File(file.getParentFile(), name + ".zip");
        try (InputStream in = new FileInputStream(file);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            out.setLevel(compress ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);
            out.putNextEntry(new ZipEntry(file.getName()));
            copy(in, out);
            out.closeEntry();
        }
        return zipFile;
    }

    /**
     * Extracts every entry of zipFile into its folder and returns the last file extracted, or
     * null for an empty archive. The archive itself is kept. A missing archive is the one checked
     * error; one that can't be read fails unchecked.
     */
    public static File unzip(File zipFile) throws FileNotFoundException {
        File extracted = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.isDirectory()) {
                    continue;
                }
                extracted = new File(zipFile.getParentFile(), new File(entry.getName()).getName());
                try (OutputStream out = new FileOutputStream(extracted)) {
                    copy(in, out);
                }
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return extracted;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
    }
}

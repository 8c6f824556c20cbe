/*
 * Stages data on disk and sends it downlink in chunks. Writers append bytes under a tag in a
 * temporary directory, and close(tag) moves the finished file into the queue directory.
 * downlinkChunk() takes one queued file, streams it out through RACMessageHandler in pieces of up
 * to 50 KiB, deletes it, and records the queue length in RacPlugin.queueSize. init() must run
 * first so that both directories exist.
 */
package space.sdk.core.rac.entities.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;

import space.sdk.core.rac.RACMessageHandler;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.service.LogServiceOld;
import space.sdk.core.service.Service;
import space.sdk.core.utils.CliUtil;

@Singleton
public class RacDataService implements Service<RacDataService> {

    /**
     * Files stay here while they are still being written, so downlinkChunk never picks up a
     * partial file.
     */
    private String tmpLocation = "/var/nebula/data/tmp";
    private String downlinkQueue = "/var/nebula/data/queue";

    @Override
    public void init() {
        System.out.println("--- RAC DATA SERVICE");
        try {
            // The shell mkdir -p also creates missing parent directories; the createDirectory
            // checks below act as a fallback but can only create the last path element.
            CliUtil.exec("mkdir -p " + tmpLocation);
            CliUtil.exec("mkdir -p " + downlinkQueue);
        } catch (IOException e) {
            e.printStackTrace();
        }

        File file = new File(tmpLocation);
        if (!file.exists()) {
            try {
                Files.createDirectory(file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        file = new File(downlinkQueue);
        if (!file.exists()) {
            try {
                Files.createDirectory(file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean downlinkChunk() {
        File[] files = getAllFiles();
        // Counted before sending, so the value still includes the file about to be sent.
        RacPlugin.queueSize = files.length;
        if (files.length > 0) {
            // File.listFiles gives no guaranteed order, so which queued file is sent first is not
            // defined.
            File f = files[0];
            try {
                FileInputStream stream = FileUtils.openInputStream(f);
                System.out.println("Starting data stream.");
                // For a 120000-byte file, available() shrinks with each read: 51200, 51200, then
                // 17600 bytes are sent; the buffer is then resized to zero length, read returns 0,
                // and the loop ends.
                byte[] data = new byte[50 * 1024];
                int totalSize = stream.available();
                if (totalSize < data.length) {
                    data = new byte[totalSize];
                }
                System.out.println("[Ava: " + totalSize + " // " + data.length + "]");
                while (stream.read(data) > 0) {
                    RACMessageHandler.routeMessageOut(data);
                    totalSize = stream.available();
                    if (totalSize < data.length) {
                        data = new byte[totalSize];
                    }
                }
                System.out.println("Finished Sending Data.");
                stream.close();
                // The file is deleted only after every chunk is handed off; an IOException leaves
                // it queued for another attempt.
                Files.delete(f.toPath());
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public File[] getAllFiles() {
        File file = new File(downlinkQueue);
        // listFiles returns null when the path is not a readable directory, which ends up as an
        // empty array here.
        if (file.exists() && file.listFiles() != null && file.listFiles().length > 0) {
            return file.listFiles();
        }
        return new File[]{};
    }

    public RacDataService writeData(String tag, byte[] data) {
        try {
            // An IOException is printed and swallowed, so callers chaining this method never see a
            // failure.
            writeData(tag, new ByteArrayInputStream(data));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Makes a tagged file visible to downlinkChunk; nothing happens if no data was written under
     * that tag.
     */
    public RacDataService close(String tag) {

        File t = new File(tmpLocation + "/" + tag);
        if (t.exists()) {
            t.renameTo(new File(downlinkQueue + "/" + tag));
        }
        return this;
    }

    public RacDataService writeData(String tag, InputStream stream) throws IOException {
        File t = new File(tmpLocation + "/" + tag);
        if (!t.exists()) {
            Files.createFile(t.toPath());
        }
        if (t.exists()) {
            byte[] bytes = new byte[1];
            // Copies one byte per write, opening and appending to the file each time, so repeated
            // calls with the same tag add to the existing contents.
            while (stream.read(bytes) > 0) {
                Files.write(t.toPath(), bytes, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
            }
        }
        return this;
    }

    @Override
    public String getName() {
        return "RAC Data Service";
    }

    @Override
    public void register(RacDataService obj) {

    }

    @Override
    public LogServiceOld getLogger() {
        return null;
    }
}

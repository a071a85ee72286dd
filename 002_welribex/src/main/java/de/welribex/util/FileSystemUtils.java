/*
 * Collects the root directories of mounted volumes for the given platform. On macOS the list is
 * "/" plus mount points parsed from the text of each FileStore. On Windows it is every root
 * directory that exists, and on any other platform it is an empty list.
 */
package de.welribex.util;

import de.welribex.system.Platform;

import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class FileSystemUtils {
    private FileSystemUtils(){}

    public static List<File> getAvailableVolumes(Platform platform, boolean includeAll) {
        List<File> volumes = new ArrayList<>();
        if (platform == Platform.MACOS) {
            volumes.add(new File("/"));
            for (FileStore store : FileSystems.getDefault().getFileStores()) {
                String parentPath = store.toString();
                // The store text is read as "mountpoint (name)". For example, "/Volumes/Data
                // (/dev/disk2s1)" with name "/dev/disk2s1" keeps "/Volumes/Data", and the -1 drops
                // the space before "(". Without includeAll, only mounts under /Volumes/ pass.
                if (parentPath != null && (parentPath.startsWith("/Volumes/") || includeAll) && parentPath.lastIndexOf("(" + store.name() + ")") > 1) {
                    volumes.add(new File(parentPath.substring(0, parentPath.lastIndexOf("(" + store.name() + ")") - 1)));
                }
            }
        } else if (platform == Platform.WINDOWS) {
            for (Path root : FileSystems.getDefault().getRootDirectories()) {
                if (Files.exists(root)) {
                    volumes.add(root.toFile());
                }
            }
        }
        return volumes;
    }
}

/*
 * Runs the library once from the command line. It reads settings from the file named by the first
 * argument, then builds and initializes a JavaLib. It creates a folder named with the current time
 * and writes the second argument's local file into it. It then lists that folder and reads the
 * file back into a copy next to the local file, before exiting. mkdir and write go through
 * lib.execute, while readdir and read are called directly.
 */
package application;

import config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import metadata.data.FolderContent;

/**
 * Sets the library going: java application.Example <settings file> <local file>
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Config config;
        // The stream is closed as soon as Config has parsed it.
        try (InputStream in = new FileInputStream(args[0])) {
            config = Config.fromInputStream(in);
        }
        JavaLib lib = new JavaLib.Builder(config).build();
        lib.init();

        // The millisecond suffix gives each run a new folder, so mkdir does not meet a taken name
        // on a second run.
        String folder = "/example-" + System.currentTimeMillis();
        // Only the local file's name is kept: args[1] "data/a.txt" gives
        // "/example-<millis>/a.txt".
        String metaFile = folder + "/" + Paths.get(args[1]).getFileName();
        lib.execute(() -> lib.mkdir(folder));
        lib.execute(() -> lib.write(metaFile, args[1], false));

        System.out.println("Content of " + folder + ":");
        for (FolderContent c : lib.readdir(folder)) {
            System.out.printf("  %s %s, %d bytes, %d replications%n", c.getType(), c.getName(), c.getSize(), c.getReplications());
        }

        // The read file sits in the cache folder, which exit(true) empties.
        File read = lib.read(metaFile);
        Path copy = Paths.get(args[1] + ".read");
        // REPLACE_EXISTING lets a later run overwrite the ".read" copy left by an earlier one.
        Files.copy(read.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Read " + metaFile + " back into: " + copy.toAbsolutePath());

        lib.exit(true);
    }
}

package oracle.acchk.concrete;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Hands the bytes of each class to a consumer: a directory is walked recursively in path order,
 * a .class file is read whole and a .jar is read entry by entry. Other files are skipped.
 */
public class Bytecode {

    public static void consume(File file, Consumer<byte[]> consumer) throws IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // Sorting makes the walk order fixed, so reports come out in path order whatever order
            // the file system lists entries in.
            Arrays.sort(files);
            for (File f : files) {
                consume(f, consumer);
            }
        } else if (file.getName().endsWith(".class")) {
            consumer.accept(Files.readAllBytes(file.toPath()));
        } else if (file.getName().endsWith(".jar")) {
            try (JarInputStream in = new JarInputStream(new FileInputStream(file))) {
                for (JarEntry e = in.getNextJarEntry(); e != null; e = in.getNextJarEntry()) {
                    if (e.getName().endsWith(".class")) {
                        // Reading to end of stream on a JarInputStream stops at the end of the
                        // current entry, so each call yields one class.
                        consumer.accept(read(in));
                    }
                }
            }
        }
    }

    /**
     * Reads until -1 and copies only the n bytes of each read, since a read may fill less than the
     * buffer.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

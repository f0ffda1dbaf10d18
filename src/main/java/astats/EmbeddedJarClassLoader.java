/*
 * Loads classes and resources from jar files that are themselves stored as resources on this
 * class's own loader. The constructor copies each jar to a temporary file, reads every entry into
 * memory and deletes the file, so later lookups never touch the disk. findClass defines classes
 * from those bytes and getResourceAsStream serves the other entries, both falling back to the
 * standard behaviour when a name is absent.
 */
package astats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class EmbeddedJarClassLoader extends ClassLoader {
    /**
     * Class bytes by binary name, so "a/b/C.class" is stored as "a.b.C"; an entry repeated in a
     * later jar replaces the earlier one.
     */
    private final Map<String, byte[]> classes = new HashMap<String, byte[]>();
    /**
     * Every other non-directory entry, including .class files under META-INF/, keyed by its path
     * inside the jar.
     */
    private final Map<String, byte[]> resources = new HashMap<String, byte[]>();

    public EmbeddedJarClassLoader(ClassLoader parent, String[] jarResources) throws IOException {
        super(parent);
        for (String resource : jarResources) {
            File tempJar = extract(resource);
            try (JarFile jar = new JarFile(tempJar)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    byte[] data = readAll(jar.getInputStream(entry));
                    String name = entry.getName();
                    if (name.endsWith(".class") && !name.startsWith("META-INF/")) {
                        String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                        classes.put(className, data);
                    } else {
                        resources.put(name, data);
                    }
                }
            } finally {
                // The temporary copy is deleted as soon as the jar is read, even when reading
                // fails; deleteOnExit in extract is a second attempt.
                tempJar.delete();
            }
        }
    }

    /**
     * Reached only after the parent has failed, since ClassLoader.loadClass delegates first; an
     * unknown name goes to ClassLoader.findClass, which throws ClassNotFoundException.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] data = classes.get(name);
        if (data == null) {
            return super.findClass(name);
        }
        return defineClass(name, data, 0, data.length);
    }

    /**
     * Unlike classes, embedded resources are checked before the parent, and each call returns a
     * fresh stream over the same bytes.
     */
    @Override
    public InputStream getResourceAsStream(String name) {
        byte[] data = resources.get(name);
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        return super.getResourceAsStream(name);
    }

    /**
     * Copies until read returns -1, then closes the stream.
     */
    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = stream.read(buf)) > 0) {
            out.write(buf, 0, read);
        }
        stream.close();
        return out.toByteArray();
    }

    private static File extract(String resource) throws IOException {
        InputStream input = EmbeddedJarClassLoader.class.getClassLoader().getResourceAsStream(resource);
        // A missing jar aborts the whole constructor, so no loader exists with only some jars
        // read.
        if (input == null) {
            throw new IOException("embedded resource not found: " + resource);
        }
        File file = File.createTempFile("probe-", ".jar");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int read;
            while ((read = input.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
        } finally {
            out.close();
        }
        input.close();
        return file;
    }
}

// Build helper: rewrites the served kotlin-android-extensions jar, built for kotlin-compiler-embeddable,
// so that kotlin-maven-plugin's kotlin-compiler can load it (org/jetbrains/kotlin/com/intellij/ -> com/intellij/).
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Copies the jar at args[0] to args[1] entry by entry; only class bytes change, and entry names
 * and other files stay as they are.
 */
public class Unshade {
    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Only names under the prefix change: org/jetbrains/kotlin/com/intellij/psi/A
                // becomes com/intellij/psi/A, while org/jetbrains/kotlin/psi/A is left alone.
                return name.startsWith("org/jetbrains/kotlin/com/intellij/") ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    // Flags 0 copy frames and max stack as read rather than recomputing them,
                    // which holds because renaming changes no instruction.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // A fresh entry carries only the name, so the output stream computes size and CRC
                // for the rewritten bytes.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
    }
}

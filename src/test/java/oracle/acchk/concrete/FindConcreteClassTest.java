/*
 * Builds class files with ASM, places them both in a directory tree and in a jar, runs
 * FindConcreteClass.main over both paths and compares the whole captured standard output with the
 * expected report. The helpers emit bytes only: usesClass puts an oracle/sql type in each place
 * the report names, and cleanClass has only a Datum field. The test resets the static Counter
 * tallies before the run and swaps System.out around it.
 */
package oracle.acchk.concrete;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

import static org.junit.Assert.assertEquals;
import static org.objectweb.asm.Opcodes.*;

public class FindConcreteClassTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Places a label with the given line number at the start of the method, so every instruction
     * visited afterwards is attributed to that line in the report.
     */
    private static MethodVisitor method(ClassWriter cw, int access, String name, String desc, int line) {
        MethodVisitor mv = cw.visitMethod(access, name, desc, null, null);
        Label label = new Label();
        mv.visitLabel(label);
        mv.visitLineNumber(line, label);
        return mv;
    }

    private static byte[] usesClass() {
        ClassWriter cw = new ClassWriter(0);
        cw.visit(V1_8, ACC_PUBLIC, "app/Uses", null, "oracle/sql/STRUCT", null);
        cw.visitField(ACC_STATIC, "shared", "Loracle/sql/BLOB;", null, null);
        cw.visitField(0, "own", "Loracle/sql/CLOB;", null, null);
        method(cw, ACC_STATIC, "<clinit>", "()V", 6).visitFieldInsn(PUTSTATIC, "app/Uses", "shared", "Loracle/sql/BLOB;");
        method(cw, 0, "<init>", "()V", 10).visitFieldInsn(PUTFIELD, "app/Uses", "own", "Loracle/sql/CLOB;");
        method(cw, 0, "get", "(Ljava/lang/Object;)[Loracle/sql/ARRAY;", 13).visitTypeInsn(CHECKCAST, "oracle/sql/REF");
        method(cw, 0, "call", "()V", 17).visitMethodInsn(INVOKEINTERFACE, "app/Src", "fetch", "()Loracle/sql/NCLOB;", true);
        return cw.toByteArray();
    }

    /**
     * Its only oracle/sql reference is a Datum field, which the expected report treats as a pass.
     */
    private static byte[] cleanClass() {
        ClassWriter cw = new ClassWriter(0);
        cw.visit(V1_8, ACC_PUBLIC, "app/Clean", null, "java/lang/Object", null);
        cw.visitField(0, "text", "Loracle/sql/Datum;", null, null);
        return cw.toByteArray();
    }

    @Test
    public void reportsEachUseInDirectoryAndJar() throws Exception {
        // The class files go into classes/app and the parent directory is passed, so the walk must
        // recurse to find them.
        File dir = tmp.newFolder("classes", "app");
        Files.write(new File(dir, "Uses.class").toPath(), usesClass());
        Files.write(new File(dir, "Clean.class").toPath(), cleanClass());
        // Class bytes under a non-.class name are skipped, and the summary total of 4 confirms
        // they are not counted.
        Files.write(new File(dir, "notes.txt").toPath(), usesClass());
        File jar = tmp.newFile("app.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("app/Uses.class"));
            out.write(usesClass());
            out.putNextEntry(new JarEntry("app/notes.txt"));
            out.write(usesClass());
            out.putNextEntry(new JarEntry("app/Clean.class"));
            out.write(cleanClass());
        }

        // The tallies are static and last for the whole process, so stale counts from another test
        // would change the summary.
        Counter.passed = Counter.failed = Counter.warn = 0;
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            FindConcreteClass.main(new String[] {dir.getParent(), jar.getPath()});
        } finally {
            System.setOut(stdout);
        }

        String clean = "Class : app/Clean\nResult : PASS\n    No concrete classes found\n\n";
        String uses = "Class : app/Uses\nResult : FAILED\n"
                + "    [SuperClass]oracle/sql/STRUCT\n"
                + "    [Field] name=shared, desc=Loracle/sql/BLOB;, lineno=6\n"
                + "    [Field] name=own, desc=Loracle/sql/CLOB;, lineno=10\n"
                + "    [Method] name=get, desc=(Ljava/lang/Object;)[Loracle/sql/ARRAY;, lineno=13\n"
                + "    [CAST] desc= oracle/sql/REF  method name=get, lineno=13\n"
                + "    [MethodCall] desc= ()Loracle/sql/NCLOB;  method name=fetch, lineno=17\n\n";
        String line = "==========================================================\n";
        // The directory is walked in sorted order, giving Clean before Uses, while the jar follows
        // entry order, giving Uses before Clean.
        assertEquals(clean + uses + uses + clean + "- Summary - \n" + line
                + "Total : 4  Passed : 2  Warning : 0  Failed : 2\n" + line, buffer.toString());
    }
}

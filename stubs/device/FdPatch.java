// Stands in for the device's java.io.FileDescriptor.getInt$() (Android's libcore has it, the JVM's
// class lacks it): the build runs this to write the running JDK's own FileDescriptor class with
// getInt$() added, which surefire puts in front of java.base (--patch-module).
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Usage: java -cp asm.jar FdPatch.java OUTDIR; writes OUTDIR/java/io/FileDescriptor.class. */
public class FdPatch {

    public static void main(String[] args) throws IOException {
        ClassReader reader = new ClassReader(
                Files.readAllBytes(Path.of(URI.create("jrt:/java.base/java/io/FileDescriptor.class"))));
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitEnd() {
                // public int getInt$() { return fd; }
                MethodVisitor m = super.visitMethod(Opcodes.ACC_PUBLIC, "getInt$", "()I", null, null);
                m.visitCode();
                m.visitVarInsn(Opcodes.ALOAD, 0);
                m.visitFieldInsn(Opcodes.GETFIELD, "java/io/FileDescriptor", "fd", "I");
                m.visitInsn(Opcodes.IRETURN);
                m.visitMaxs(1, 1);
                m.visitEnd();
                super.visitEnd();
            }
        }, 0);
        Path out = Path.of(args[0], "java/io/FileDescriptor.class");
        Files.createDirectories(out.getParent());
        Files.write(out, writer.toByteArray());
    }
}

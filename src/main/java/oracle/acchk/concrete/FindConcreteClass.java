/*
 * Scans compiled classes for uses of the oracle/sql types ARRAY, BFILE, BLOB, CLOB, JAVA_STRUCT,
 * NCLOB, OPAQUE, REF and STRUCT, and prints a PASS or FAILED report per class followed by a run
 * summary. For each class, main parses it into an ASM ClassNode. It then passes one message list
 * through searchSuperClass, searchField and, for each method, searchMethod, searchCast and
 * searchMethodCall. Each of these appends a finding when isConcreteClass matches a name or
 * descriptor. The lineNumbers overloads map a field, method or local variable back to a source
 * line using the line-number entries in the bytecode, and 0 is reported as unknown.
 */
package oracle.acchk.concrete;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.util.Printer;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceMethodVisitor;

import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.CHECKCAST;
import static org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static org.objectweb.asm.Opcodes.PUTFIELD;
import static org.objectweb.asm.Opcodes.PUTSTATIC;
import static org.objectweb.asm.tree.AbstractInsnNode.FIELD_INSN;
import static org.objectweb.asm.tree.AbstractInsnNode.LABEL;
import static org.objectweb.asm.tree.AbstractInsnNode.LINE;

public class FindConcreteClass {
    
    private static void println(String s) {
        System.out.println(s);
    }
    
    private static void print(String s) {
        System.out.print(s);
    }

    private static void println() {
        System.out.println();
    }

    /**
     * Each argument is handed to Bytecode.consume with a callback, and each call of that callback
     * parses one class from b and prints one report for it.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            println("Please specify at least one directory, a class or a java archive file");
            return;
        }

        for (String s : args) {
            Bytecode.consume(new File(s), (b) -> {
                Outputter results = new Outputter();
                ArrayList<String> messages = new ArrayList<String>();

                // read class file
                ClassNode node = new ClassNode();
                ClassReader reader = new ClassReader(b);
                // Flags 0 keep the debug attributes, so LineNumberNode and local-variable entries
                // stay in the tree for the lineNumbers lookups.
                reader.accept(node, 0);
                results.setClassname(node.name);

                // search Concrete class
                List<String> findings = searchSuperClass(node, messages);

                List<FieldNode> fields = node.fields;
                if (null != fields) {
                    for (FieldNode fn : fields) {
                        findings = searchField(node, fn, findings);
                    }
                }

                List<MethodNode> methods = node.methods;
                if (null != methods) {
                    // Each method is checked three ways: its own descriptor, the CHECKCAST targets
                    // in its body and the descriptors of interface methods it calls.
                    for (MethodNode mn : methods) {
                        findings = searchMethod(node, mn, findings);
                        findings = searchCast(node, mn, findings);
                        findings = searchMethodCall(node, mn, findings);
                    }
                }

                // generate report
                if (findings.isEmpty()) {
                    Counter.passed++;
                    results.setLevel("PASS");
                    findings.add("No concrete classes found");
                } else {
                    Counter.failed++;
                    results.setLevel("FAILED");
                }

                results.setMessages(findings);
                results.printALL();
                println();
            });
        }

        // Counter totals are never reset in this class, so the summary covers every class from
        // every argument.
        println("- Summary - ");
        println("==========================================================");
        print("Total : " + (Counter.passed + Counter.failed + Counter.warn));
        print("  Passed : " + Counter.passed);
        print("  Warning : " + Counter.warn);
        println("  Failed : " + Counter.failed);
		println("==========================================================");

    }

    /**
     * Finds the source line where a field is assigned, by scanning the class initializer for
     * static fields or the constructors for instance fields. It returns 0 when no matching store
     * exists, for example for a field that is only declared.
     */
    private static int lineNumbers(@NotNull ClassNode classNode, @NotNull FieldNode fieldNode ) {
        int result = 0;

        List<MethodNode> methods = classNode.methods;
        boolean isStatic = (0 != (fieldNode.access & ACC_STATIC));
        String methodName = isStatic ? "<clinit>" : "<init>";
        int opCode = isStatic ? PUTSTATIC : PUTFIELD;
        for (MethodNode mn : methods) {
            if (methodName.equals(mn.name)) {
                int lineNo = 0;
                for (AbstractInsnNode n : mn.instructions.toArray()) {
                    // A LineNumberNode comes before the instructions of its line, so lineNo holds
                    // the line of the store that follows.
                    if (LINE == n.getType()) {
                        LineNumberNode lineNumberNode = (LineNumberNode)n;
                        lineNo = lineNumberNode.line;

                    } else if ( FIELD_INSN == n.getType() && opCode == n.getOpcode() ) {
                        FieldInsnNode fieldInsnNode = (FieldInsnNode)n;
                        if (fieldNode.name.equals(fieldInsnNode.name)) {
                            result = lineNo;
                            // This break leaves only the instruction loop, so if several
                            // constructors assign the field, the match in the last constructor
                            // scanned decides the result.
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the line of the first LineNumberNode in the method, which is the first source line
     * of its body. A method with no instructions, such as an abstract one, or one without line
     * entries gives 0.
     */
    private static int lineNumbers(@NotNull ClassNode classNode, @NotNull MethodNode methodNode ) {
        int result = 0;
        for (AbstractInsnNode n : methodNode.instructions.toArray()) {
            if (LINE == n.getType()) {
                LineNumberNode lineNumberNode = (LineNumberNode)n;
                result = lineNumberNode.line;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the last source line seen before the label where the local variable's scope starts,
     * or 0 if that label is never reached.
     */
    private static int lineNumbers(@NotNull ClassNode classNode, @NotNull MethodNode methodNode , @NotNull LocalVariableNode localVariableNode) {
        int result = 0;
        int lineNo = 0;
        for (AbstractInsnNode n : methodNode.instructions.toArray()) {
            if (LINE == n.getType()) {
                LineNumberNode lineNumberNode = (LineNumberNode)n;
                lineNo = lineNumberNode.line;
            }

            if (LABEL == n.getType()) {
                LabelNode ln = (LabelNode)n;
                if (localVariableNode.start.getLabel().equals(ln.getLabel())) {
                    result = lineNo;
                    break;
                }
            }
        }

        return result;
    }

    private static Printer printer = new Textifier();
    private static TraceMethodVisitor mp = new TraceMethodVisitor(printer);

    /**
     * Uses find, so the pattern may sit anywhere in the string: a field descriptor
     * "Loracle/sql/BLOB;", a method descriptor "(Loracle/sql/CLOB;)V" and a bare internal name
     * "oracle/sql/REF" all match.
     */
    private static boolean isConcreteClass(String desc) {

        boolean isMatch = false;

        // match concrete class name
        Pattern pat = Pattern.compile("oracle/sql/(ARRAY|BFILE|BLOB|CLOB|JAVA_STRUCT|NCLOB|OPAQUE|REF|STRUCT)");
        Matcher m = pat.matcher(desc);
        if (m.find()) {
            isMatch = true;
        }

        return isMatch;
    }

    private static List<String> searchSuperClass(ClassNode classNode, List<String> messages) {

        // superName is null only for java/lang/Object, so the guard keeps the matcher from getting
        // null.
        if ((null != classNode.superName) && (isConcreteClass(classNode.superName))) {
            messages.add("[SuperClass]" + classNode.superName);
        }

        return messages;
    }

    /**
     * Reports a field whose type descriptor names a matched type, for example
     * "Loracle/sql/STRUCT;", together with the line of its assignment.
     */
    private static List<String> searchField(ClassNode classNode, FieldNode fieldNode, List<String> messages) {

        if ((null != fieldNode.desc) && (isConcreteClass(fieldNode.desc))) {
            int lineNumbers = lineNumbers(classNode, fieldNode);
            if ( lineNumbers == 0 ) {
                messages.add("[Field] name=" + fieldNode.name + ", desc=" + fieldNode.desc + ", lineno=unknown" );
            } else {
                messages.add("[Field] name=" + fieldNode.name + ", desc=" + fieldNode.desc + ", lineno=" + lineNumbers );
            }
        }

        return messages;
    }

    /**
     * The method descriptor covers both parameter and return types, so one matched type in either
     * place flags the whole method at its first body line.
     */
    private static List<String> searchMethod(ClassNode classNode, MethodNode methodNode, List<String> messages) {

        if ((null != methodNode.desc) && (isConcreteClass(methodNode.desc)))  {
            int lineNumbers = lineNumbers(classNode , methodNode);
            if ( lineNumbers == 0 ) {
                messages.add("[Method] name=" + methodNode.name + ", desc=" + methodNode.desc + ", lineno=unknown" );
            } else {
                messages.add("[Method] name=" + methodNode.name + ", desc=" + methodNode.desc + ", lineno=" + lineNumbers );
            }
        }

        return messages;
    }

    /**
     * Walks the body and keeps the most recent source line, so each CHECKCAST to a matched type is
     * reported at the line it belongs to.
     */
    private static List<String> searchCast(ClassNode classNode, MethodNode methodNode , List<String> messages ) {
        int lineNo = 0;
        for (AbstractInsnNode n : methodNode.instructions.toArray()) {

            if (LINE == n.getType()) {
                LineNumberNode lineNumberNode = (LineNumberNode)n;
                lineNo = lineNumberNode.line;
            }

            // Label and line nodes have opcode -1, so only real instructions reach this test, and
            // a CHECKCAST node is always a TypeInsnNode in the ASM tree.
            if ( CHECKCAST  == n.getOpcode() ) {
                if (isConcreteClass( ((TypeInsnNode)n).desc) ) {
                    if ( lineNo == 0 ) {
                        messages.add("[CAST] desc= " + ((TypeInsnNode)n).desc + "  method name=" + methodNode.name + ", lineno=unknown");
                    } else {
                        messages.add("[CAST] desc= " + ((TypeInsnNode)n).desc + "  method name=" + methodNode.name + ", lineno=" + lineNo );
                    }
                }
            }
        }

        return messages;
    }

    /**
     * Only INVOKEINTERFACE calls are checked, and the test is on the called method's descriptor,
     * not on its owner. A call returning or taking a matched type is reported under the called
     * method's name.
     */
    private static List<String> searchMethodCall(ClassNode classNode, MethodNode methodNode , List<String> messages ) {
        int lineNo = 0;
        for (AbstractInsnNode n : methodNode.instructions.toArray()) {

            if (LINE == n.getType()) {
                LineNumberNode lineNumberNode = (LineNumberNode)n;
                lineNo = lineNumberNode.line;
            }

            if ( INVOKEINTERFACE  == n.getOpcode() ) {
                if (isConcreteClass( ((MethodInsnNode)n).desc) ) {
                    if ( lineNo == 0 ) {
                        messages.add("[MethodCall] desc= " + ((MethodInsnNode)n).desc + "  method name=" + ((MethodInsnNode)n).name + ", lineno=unknown");
                    } else {
                        messages.add("[MethodCall] desc= " + ((MethodInsnNode)n).desc + "  method name=" + ((MethodInsnNode)n).name + ", lineno=" + lineNo );
                    }
                }
            }
        }

        return messages;
    }

    /**
     * Reports a local variable whose descriptor names a matched type, using the line where its
     * scope begins.
     */
    private static List<String> searchLocalVariable(ClassNode classNode, MethodNode methodNode , LocalVariableNode localVariableNode, List<String> messages) {

        if ((null != localVariableNode.desc) && (isConcreteClass(localVariableNode.desc))) {

            int lineNumbers = lineNumbers(classNode , methodNode , localVariableNode );
            if ( lineNumbers == 0 ) {
                messages.add("[Local var] name=" + localVariableNode.name + "  desc =" + localVariableNode.desc  + "  method name=" + methodNode.name  + ", lineno=unknown" );
            } else {
                messages.add("[Local var] name=" + localVariableNode.name + "  desc =" + localVariableNode.desc  + "  method name=" + methodNode.name  + ", lineno=" + lineNumbers );
            }

        }

        return messages;
    }


}

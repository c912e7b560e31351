// Stand-in for Mixin's runtime transformer (org.spongepowered:mixin), which Maven Central does not serve:
// it weaves the mod's mixins into the stand-in host classes at build time.
package org.spongepowered.asm.mixin.transformer;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.*;

public final class MixinWeaver implements Opcodes {
    private static final String ANN = "Lorg/spongepowered/asm/mixin/";
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CIR = CI + "Returnable";
    private static final String[] WRAPPERS = {null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
            "java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double"};

    private final Path dir;
    /** Every instruction an injector added; its returns are not the methods' own returns. */
    private final Set<AbstractInsnNode> injected = Collections.newSetFromMap(new IdentityHashMap<>());

    private record Entry(ClassNode mixin, String target, int priority) {}

    private MixinWeaver(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) throw new IllegalArgumentException("usage: MixinWeaver <classesDir> <configName>");
        Path dir = Path.of(args[0]), config = dir.resolve(args[1]);
        if (!Files.isRegularFile(config)) {
            System.out.println("[MixinWeaver] no mixin config at " + config + ", nothing to weave");
            return;
        }
        new MixinWeaver(dir).weave(Files.readString(config));
    }

    private void weave(String json) throws IOException {
        // Only the package and mixins keys are read, and they are read by regex. Mixin's JSON
        // config also has client and server lists, which this weaver ignores.
        Matcher pm = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        String pkg = pm.find() ? pm.group(1) + "." : "";
        Matcher lm = Pattern.compile("\"mixins\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        List<Entry> entries = new ArrayList<>();
        for (Matcher nm = Pattern.compile("\"([^\"]+)\"").matcher(lm.find() ? lm.group(1) : ""); nm.find(); ) {
            ClassNode mixin = read((pkg + nm.group(1)).replace('.', '/'));
            AnnotationNode ann = ann(mixin.invisibleAnnotations, mixin.visibleAnnotations, "Mixin;");
            if (ann == null) throw new IllegalStateException(mixin.name + " has no @Mixin annotation");
            int priority = attr(ann, "priority") instanceof Integer p ? p : 1000;
            for (Object t : list(attr(ann, "value"))) entries.add(new Entry(mixin, ((Type) t).getInternalName(), priority));
            for (Object t : list(attr(ann, "targets"))) entries.add(new Entry(mixin, ((String) t).replace('.', '/'), priority));
        }
        entries.sort(Comparator.comparingInt(Entry::priority)); // stable: ties keep config order
        Map<String, List<ClassNode>> byTarget = new LinkedHashMap<>();
        for (Entry e : entries) byTarget.computeIfAbsent(e.target(), k -> new ArrayList<>()).add(e.mixin());
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, MixinWeaver.class.getClassLoader())) {
            for (Map.Entry<String, List<ClassNode>> e : byTarget.entrySet()) {
                ClassNode target = read(e.getKey());
                boolean changed = false;
                for (ClassNode mixin : e.getValue()) changed |= apply(mixin, target);
                if (!changed) continue;
                ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
                    @Override
                    protected ClassLoader getClassLoader() {
                        return loader;
                    }
                };
                target.accept(cw);
                Files.write(dir.resolve(target.name + ".class"), cw.toByteArray());
            }
        }
    }

    private ClassNode read(String internalName) throws IOException {
        Path file = dir.resolve(internalName + ".class");
        if (!Files.isRegularFile(file)) throw new IllegalStateException("class not found: " + file);
        ClassNode node = new ClassNode();
        new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_FRAMES);
        return node;
    }

    /** Copies one mixin into the target; returns false if the target was already woven with it. */
    private boolean apply(ClassNode raw, ClassNode target) {
        ClassNode mixin = new ClassNode();
        raw.accept(new ClassRemapper(mixin, new SimpleRemapper(ASM9, raw.name, target.name)));
        String what = raw.name.replace('/', '.') + " -> " + target.name.replace('/', '.');
        List<FieldNode> fields = new ArrayList<>();
        for (FieldNode f : mixin.fields) if (ann(f.invisibleAnnotations, f.visibleAnnotations, "Shadow;") == null) fields.add(f);
        List<MethodNode> methods = new ArrayList<>();
        for (MethodNode m : mixin.methods) {
            // Mixin merges a mixin's static initializer into the target; this weaver rejects one.
            if (m.name.equals("<clinit>")) throw new IllegalStateException("static initializer unsupported in " + raw.name);
            if (!m.name.equals("<init>") && (m.access & ACC_ABSTRACT) == 0
                    && ann(m.invisibleAnnotations, m.visibleAnnotations, "Shadow;") == null) methods.add(m);
        }
        Set<String> names = new HashSet<>();
        target.methods.forEach(m -> names.add(m.name));
        // Clashes are found by name alone. A copied method that shares any name with a target
        // method, even under another descriptor, makes the whole mixin be skipped as already
        // woven. Mixin tells methods apart by name and descriptor, and it renames injector
        // handlers.
        if (methods.stream().anyMatch(m -> names.contains(m.name))) return false; // woven before
        for (FieldNode f : fields) target.fields.add(new FieldNode(f.access, f.name, f.desc, f.signature, f.value));
        for (String itf : mixin.interfaces) if (!target.interfaces.contains(itf)) target.interfaces.add(itf);
        // Mixin inserts a mixin's field initializers just after the target constructor's super()
        // call. Here they are copied before every RETURN of each target constructor, so the
        // constructor body runs before those fields get their values.
        List<AbstractInsnNode> init = fieldInitializers(mixin);
        for (MethodNode ctor : target.methods) {
            if (!ctor.name.equals("<init>") || init.isEmpty()) continue;
            for (AbstractInsnNode insn : ctor.instructions.toArray()) {
                if (insn.getOpcode() != RETURN) continue;
                InsnList copy = new InsnList();
                for (AbstractInsnNode i : init) copy.add(i.clone(Map.of()));
                ctor.instructions.insertBefore(insn, copy);
            }
        }
        target.methods.addAll(methods);
        for (MethodNode h : methods) {
            AnnotationNode inject = ann(h.invisibleAnnotations, h.visibleAnnotations, "injection/Inject;");
            if (inject != null) {
                boolean cancellable = Boolean.TRUE.equals(attr(inject, "cancellable"));
                for (Object spec : list(attr(inject, "method"))) {
                    List<MethodNode> tms = targetMethods(target, (String) spec);
                    if (tms.isEmpty()) throw new IllegalStateException("@Inject " + h.name + ": no method " + spec + " in " + target.name);
                    for (Object at : list(attr(inject, "at"))) {
                        // Only HEAD and RETURN are supported; Mixin also offers injection points
                        // such as TAIL, INVOKE and FIELD.
                        String point = (String) attr((AnnotationNode) at, "value");
                        for (MethodNode tm : tms) {
                            if ("HEAD".equals(point)) injectHead(target, tm, h, cancellable);
                            else if ("RETURN".equals(point)) injectReturn(target, tm, h, cancellable);
                            else throw new IllegalStateException("@At(\"" + point + "\") unsupported on " + h.name);
                        }
                    }
                }
            }
            AnnotationNode modify = ann(h.invisibleAnnotations, h.visibleAnnotations, "injection/ModifyConstant;");
            if (modify != null) modifyConstant(target, h, modify);
        }
        System.out.println("[MixinWeaver] applied " + what);
        return true;
    }

    /** The instructions after the mixin constructor's super() call: its field initializers. */
    private static List<AbstractInsnNode> fieldInitializers(ClassNode mixin) {
        List<AbstractInsnNode> result = new ArrayList<>();
        MethodNode ctor = mixin.methods.stream().filter(m -> m.name.equals("<init>")).findFirst().orElse(null);
        if (ctor == null) return result;
        boolean afterSuper = false;
        for (AbstractInsnNode insn : ctor.instructions) {
            if (!afterSuper) {
                afterSuper = insn instanceof MethodInsnNode mi && mi.getOpcode() == INVOKESPECIAL
                        && mi.name.equals("<init>") && mi.owner.equals(mixin.superName);
            } else if (insn instanceof JumpInsnNode || insn instanceof TableSwitchInsnNode || insn instanceof LookupSwitchInsnNode) {
                throw new IllegalStateException("branching field initializer unsupported in " + mixin.name);
            } else if (insn.getOpcode() == RETURN) {
                break;
            } else if (!(insn instanceof LabelNode || insn instanceof LineNumberNode || insn instanceof FrameNode)) {
                result.add(insn);
            }
        }
        return result;
    }

    private static List<MethodNode> targetMethods(ClassNode target, String spec) {
        int p = spec.indexOf('(');
        String name = p < 0 ? spec : spec.substring(0, p), desc = p < 0 ? null : spec.substring(p);
        return target.methods.stream().filter(m -> m.name.equals(name) && (desc == null || m.desc.equals(desc))).toList();
    }

    private void injectHead(ClassNode target, MethodNode tm, MethodNode h, boolean cancellable) {
        if (tm.name.equals("<init>")) throw new IllegalStateException("@At(\"HEAD\") on a constructor unsupported: " + h.name);
        Type ret = Type.getReturnType(tm.desc);
        InsnList il = new InsnList();
        int ci = tm.maxLocals++;
        callHandler(target, tm, h, cancellable, il, ci, -1);
        if (cancellable) {
            LabelNode proceed = new LabelNode();
            il.add(new VarInsnNode(ALOAD, ci));
            il.add(new MethodInsnNode(INVOKEVIRTUAL, CI, "isCancelled", "()Z", false));
            il.add(new JumpInsnNode(IFEQ, proceed));
            if (ret.getSort() != Type.VOID) returnValue(il, ci, ret);
            il.add(new InsnNode(ret.getOpcode(IRETURN)));
            il.add(proceed);
        }
        il.forEach(injected::add);
        tm.instructions.insert(il);
    }

    private void injectReturn(ClassNode target, MethodNode tm, MethodNode h, boolean cancellable) {
        Type ret = Type.getReturnType(tm.desc);
        int ci = tm.maxLocals++, value = tm.maxLocals;
        tm.maxLocals += ret.getSize();
        for (AbstractInsnNode insn : tm.instructions.toArray()) {
            if (insn.getOpcode() < IRETURN || insn.getOpcode() > RETURN || injected.contains(insn)) continue;
            InsnList il = new InsnList();
            if (ret.getSort() == Type.VOID) {
                callHandler(target, tm, h, cancellable, il, ci, -1);
            } else { // the handler sees (and may replace) the value about to be returned
                il.add(new VarInsnNode(ret.getOpcode(ISTORE), value));
                callHandler(target, tm, h, cancellable, il, ci, value);
                returnValue(il, ci, ret);
            }
            il.forEach(injected::add);
            tm.instructions.insertBefore(insn, il);
        }
    }

    /** ci = new CallbackInfo[Returnable](name, cancellable[, value]); handler(leading args..., ci). */
    private static void callHandler(ClassNode target, MethodNode tm, MethodNode h, boolean cancellable, InsnList il, int ci, int value) {
        Type ret = Type.getReturnType(tm.desc);
        String type = ret.getSort() == Type.VOID ? CI : CIR;
        il.add(new TypeInsnNode(NEW, type));
        il.add(new InsnNode(DUP));
        il.add(new LdcInsnNode(tm.name));
        il.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
        if (value >= 0) {
            il.add(new VarInsnNode(ret.getOpcode(ILOAD), value));
            box(il, ret);
        }
        il.add(new MethodInsnNode(INVOKESPECIAL, type, "<init>",
                value >= 0 ? "(Ljava/lang/String;ZLjava/lang/Object;)V" : "(Ljava/lang/String;Z)V", false));
        il.add(new VarInsnNode(ASTORE, ci));
        boolean targetStatic = (tm.access & ACC_STATIC) != 0;
        Type[] targs = Type.getArgumentTypes(tm.desc), hargs = Type.getArgumentTypes(h.desc);
        // Mixin can also capture the target's local variables; this weaver cannot. Here the
        // handler gets only a leading run of the target's arguments, followed by the callback.
        if (hargs.length == 0 || hargs.length - 1 > targs.length)
            throw new IllegalStateException("handler " + h.name + h.desc + " does not fit " + tm.name + tm.desc);
        loadThis(il, tm, h);
        for (int i = 0, slot = targetStatic ? 0 : 1; i < hargs.length - 1; slot += targs[i++].getSize())
            il.add(new VarInsnNode(targs[i].getOpcode(ILOAD), slot));
        il.add(new VarInsnNode(ALOAD, ci));
        boolean itf = (target.access & ACC_INTERFACE) != 0;
        int op = (h.access & ACC_STATIC) != 0 ? INVOKESTATIC : (h.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL
                : itf ? INVOKEINTERFACE : INVOKEVIRTUAL;
        il.add(new MethodInsnNode(op, target.name, h.name, h.desc, itf));
    }

    private static void loadThis(InsnList il, MethodNode tm, MethodNode h) {
        if ((h.access & ACC_STATIC) != 0) return;
        if ((tm.access & ACC_STATIC) != 0) throw new IllegalStateException("instance handler " + h.name + " on static " + tm.name);
        il.add(new VarInsnNode(ALOAD, 0));
    }

    /** Pushes cir.getReturnValue(), cast or unboxed to the method's return type. */
    private static void returnValue(InsnList il, int ci, Type ret) {
        il.add(new VarInsnNode(ALOAD, ci));
        il.add(new MethodInsnNode(INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;", false));
        if (ret.getSort() <= Type.DOUBLE) {
            String wrapper = WRAPPERS[ret.getSort()];
            il.add(new TypeInsnNode(CHECKCAST, wrapper));
            il.add(new MethodInsnNode(INVOKEVIRTUAL, wrapper, ret.getClassName() + "Value", "()" + ret.getDescriptor(), false));
        } else if (!ret.getInternalName().equals("java/lang/Object")) {
            il.add(new TypeInsnNode(CHECKCAST, ret.getInternalName()));
        }
    }

    private static void box(InsnList il, Type t) {
        if (t.getSort() > Type.DOUBLE) return;
        String wrapper = WRAPPERS[t.getSort()];
        il.add(new MethodInsnNode(INVOKESTATIC, wrapper, "valueOf", "(" + t.getDescriptor() + ")L" + wrapper + ";", false));
    }

    private void modifyConstant(ClassNode target, MethodNode h, AnnotationNode modify) {
        if (!h.desc.equals("(I)I")) throw new IllegalStateException("@ModifyConstant handler " + h.name + " must be (I)I");
        int require = attr(modify, "require") instanceof Integer r ? r : -1, count = 0;
        Set<Integer> values = new HashSet<>();
        for (Object c : list(attr(modify, "constant"))) values.add(attr((AnnotationNode) c, "intValue") instanceof Integer v ? v : 0);
        for (Object spec : list(attr(modify, "method"))) {
            List<MethodNode> tms = targetMethods(target, (String) spec);
            if (tms.isEmpty() && require != 0)
                throw new IllegalStateException("@ModifyConstant " + h.name + ": no method " + spec + " in " + target.name);
            for (MethodNode tm : tms) {
                for (AbstractInsnNode insn : tm.instructions.toArray()) {
                    if (injected.contains(insn) || !values.contains(intConstant(insn))) continue;
                    InsnList il = new InsnList();
                    if ((h.access & ACC_STATIC) != 0) {
                        il.add(new MethodInsnNode(INVOKESTATIC, target.name, h.name, h.desc, (target.access & ACC_INTERFACE) != 0));
                    } else {
                        loadThis(il, tm, h);
                        il.add(new InsnNode(SWAP));
                        il.add(new MethodInsnNode(INVOKESPECIAL, target.name, h.name, h.desc, (target.access & ACC_INTERFACE) != 0));
                    }
                    il.forEach(injected::add);
                    tm.instructions.insert(insn, il);
                    count++;
                }
            }
        }
        if (require > 0 && count < require)
            throw new IllegalStateException("@ModifyConstant " + h.name + " matched " + count + " constants, require = " + require);
    }

    private static Integer intConstant(AbstractInsnNode insn) {
        int op = insn.getOpcode();
        if (op >= ICONST_M1 && op <= ICONST_5) return op - ICONST_0;
        if (op == BIPUSH || op == SIPUSH) return ((IntInsnNode) insn).operand;
        return insn instanceof LdcInsnNode ldc && ldc.cst instanceof Integer i ? i : null;
    }

    private static AnnotationNode ann(List<AnnotationNode> invisible, List<AnnotationNode> visible, String name) {
        for (List<AnnotationNode> list : List.of(invisible == null ? List.<AnnotationNode>of() : invisible,
                visible == null ? List.<AnnotationNode>of() : visible)) {
            for (AnnotationNode a : list) if (a.desc.equals(ANN + name)) return a;
        }
        return null;
    }

    private static Object attr(AnnotationNode a, String key) {
        for (int i = 0; a.values != null && i < a.values.size(); i += 2) if (key.equals(a.values.get(i))) return a.values.get(i + 1);
        return null;
    }

    private static List<?> list(Object o) {
        return o == null ? List.of() : o instanceof List<?> l ? l : List.of(o);
    }
}

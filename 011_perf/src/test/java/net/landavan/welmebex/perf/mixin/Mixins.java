package net.landavan.welmebex.perf.mixin;

import net.minecraft.client.renderer.extract.LevelExtractor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The perf mixins whose handlers the tests call where their targets would call them once the mixins are applied (the
 * stand-in host applies none).
 */
public final class Mixins {
    static {
        // LevelExtractorMixin's handler passes on the extractor itself ((LevelExtractor) (Object) this), as its code runs
        // inside LevelExtractor once applied; so the class is defined here, before anything loads it, with LevelExtractor
        // as its superclass (its constructor calls LevelExtractor's in place of Object's).
        String extractor = LevelExtractor.class.getName().replace('.', '/');
        try (InputStream in = Mixins.class.getResourceAsStream("LevelExtractorMixin.class")) {
            ClassReader reader = new ClassReader(in);
            ClassWriter writer = new ClassWriter(reader, 0);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                    super.visit(version, access, name, signature, extractor, interfaces);
                }

                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean itf) {
                            super.visitMethodInsn(opcode, owner.equals("java/lang/Object") ? extractor : owner, method, desc, itf);
                        }
                    };
                }
            }, 0);
            MethodHandles.lookup().defineClass(writer.toByteArray());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static final Object MINECRAFT = new MinecraftMixin() { };
    public static final Object RELOAD = new MinecraftReloadMixin() { };
    public static final Object RESOURCES = new ReloadableResourceManagerMixin() { };
    public static final Object GUI = new GuiMixin() { };

    private Mixins() {
    }

    /** Calls the mixin's handler of that name with the arguments its target passes. */
    @SuppressWarnings("unchecked")
    public static <T> T handler(Object mixin, String name, Object... args) {
        for (Method method : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                try {
                    method.setAccessible(true);
                    return (T) method.invoke(mixin, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no handler " + name);
    }

    /** A new LevelExtractor with LevelExtractorMixin applied, which notes allChanged and setBlocksDirty in calls. */
    public static LevelExtractor extractor(List<String> calls) {
        return (LevelExtractor) (Object) new Extractor(calls);
    }

    /** Compiled against the mixin, run as a LevelExtractor: its two methods override the extractor's. */
    static final class Extractor extends LevelExtractorMixin {
        private static final MethodHandle VANILLA;

        static {
            try {
                VANILLA = MethodHandles.lookup().findSpecial(LevelExtractor.class, "allChanged",
                        MethodType.methodType(void.class), Extractor.class);
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        private final List<String> calls;

        Extractor(List<String> calls) {
            this.calls = calls;
        }

        /** allChanged with the handler injected at its head; the @Shadow fields read the extractor's own. */
        public void allChanged() {
            try {
                for (String name : List.of("level", "lastViewDistance")) {
                    Field own = LevelExtractor.class.getDeclaredField(name);
                    Field shadow = LevelExtractorMixin.class.getDeclaredField(name);
                    own.setAccessible(true);
                    shadow.setAccessible(true);
                    shadow.set(this, own.get(this));
                }
                CallbackInfo ci = new CallbackInfo("allChanged", true);
                handler(this, "welmebex$keepWorld", ci);
                if (ci.isCancelled()) return;
                calls.add("allChanged");
                VANILLA.invoke(this);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }

        public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            calls.add("dirty " + minX + ".." + maxX + " " + minZ + ".." + maxZ);
        }
    }
}

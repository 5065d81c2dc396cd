/*
 * Generates the bytecode body of one proxy method, which forwards the call to the handler field of
 * the proxy object. It passes the handler the proxy, the Method held in the generated class's
 * static field METHOD_<methodID>, and an Object[] of the arguments. It then returns the handler's
 * result using the JVM return instruction that fits the method's return type. Handler entries
 * covering the whole body rethrow each declared exception, RuntimeException and Error unchanged.
 * Any other Throwable is wrapped in UndeclaredExceptionTypeException and thrown.
 */
package com.dorbevel.bytecode;

import com.dorbevel.util.ByteStringJrf;

import java.io.IOException;
import java.lang.reflect.Method;

public class ProxyCodeAttribute extends CodeAttribute {
    protected Method method;
    protected int methodID;

    public ProxyCodeAttribute(Method method, int methodID) {
        this.method = method;
        this.methodID = methodID;
    }

    protected void writeCode(CodeOutputStream out) throws IOException {
        out.writeLoadObject(0);

        // The parameter count is doubled so that long and double parameters, which take two slots
        // each, fit, and extra slots are added for the stored throwable.
        out.setMaxLocals(1 + method.getParameterTypes().length * 2 + 5);

        // Proxy handler;
        out.writeGetField2(new ByteStringJrf("com/dorbevel/reflect/Proxy"), new ByteStringJrf("handler"), new ByteStringJrf("Lcom/dorbevel/reflect/InvocationHandler;"), false);

        // handler.invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
        out.writeLoadObject(0);
        // method
        out.writeGetStatic2(out.getSerialization().getType().getName(), new ByteStringJrf("METHOD_" + methodID), new ByteStringJrf("Ljava/lang/reflect/Method;"), false);

        // Object[]
        Class[] arguments = method.getParameterTypes();

        // With no parameters, handler.invoke receives null instead of an empty array.
        if (arguments.length == 0) {
            out.writeLoadNull();
        } else {
            out.writeIntegerConstant(arguments.length);
            out.writeNewObjectArray(CodeOutputStream.JAVA_LANG_OBJECT);
        }

        // Local slot 0 holds this, so arguments start at slot 1; for (int, long, String) they are
        // read from slots 1, 2 and 4, because the long takes slots 2 and 3.
        int pos = 1;
        for (int i = 0; i < arguments.length; i++) {
            // The array reference is duplicated so it stays on the stack after each aastore.
            out.writeDuplicate();
            out.writeIntegerConstant(i);
            out.writeLoadObject(pos++, arguments[i]);
            if (arguments[i] == Long.TYPE || arguments[i] == Double.TYPE) {
                pos++;
            }
            out.writeObjectArrayStore();
        }

        out.writeInvokeInterfaceMethod(new ByteStringJrf("com/dorbevel/reflect/InvocationHandler"),
                new ByteStringJrf("invoke"),
                new ByteStringJrf("(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;"), 4, 2);

        Class returnType = this.method.getReturnType();

        out.writeConvertToType(returnType);

        // byte, char, boolean and short results all use the int return, since the JVM handles
        // these types as int on the operand stack.
        if (returnType == void.class) {
            out.writeReturn();
        } else if (returnType == int.class) {
            out.writeReturnInteger();
        } else if (returnType == byte.class) {
            out.writeReturnInteger();
        } else if (returnType == char.class) {
            out.writeReturnInteger();
        } else if (returnType == boolean.class) {
            out.writeReturnInteger();
        } else if (returnType == short.class) {
            out.writeReturnInteger();
        } else if (returnType == long.class) {
            out.writeReturnLong();
        } else if (returnType == double.class) {
            out.writeReturnDouble();
        } else if (returnType == float.class) {
            out.writeReturnFloat();
        } else {
            out.writeReturnObject();
        }

        // endPos is the last byte of the normal path, so the handler code written after it is
        // outside the protected range.
        int endPos = out.getPosition() - 1;

        Class[] exceptions = this.method.getExceptionTypes();

        for (int i = 0; i < exceptions.length; i++) {
            // Each handler starts with a stack depth of one, because the JVM pushes the caught
            // exception before jumping there.
            out.setCurrentStackDepth(1);
            // Class names are converted from dotted form to the slash-separated internal form.
            out.addException(new ExceptionRegion(0, endPos, out.getPosition(), new ByteStringJrf(exceptions[i].getName().replace('.', '/'))));
            out.writeThrow();
        }

        out.setCurrentStackDepth(1);
        out.addException(new ExceptionRegion(0, endPos, out.getPosition(), new ByteStringJrf("java/lang/RuntimeException")));
        out.writeThrow();

        out.setCurrentStackDepth(1);
        out.addException(new ExceptionRegion(0, endPos, out.getPosition(), new ByteStringJrf("java/lang/Error")));
        out.writeThrow();

        // any other Throwable:
        // throw new com.dorbevel.reflect.UndeclaredExceptionTypeException(t.getClass().getName(), t);
        out.setCurrentStackDepth(1);
        // A null type makes this a catch-all entry; it comes after the specific entries, so those
        // are matched first.
        out.addException(new ExceptionRegion(0, endPos, out.getPosition(),
                        (ByteStringJrf) null));

        // The caught throwable is stored in a local so it can be loaded twice, once for its class
        // name and once as the cause.
        out.writeStoreObject(1 + arguments.length);

        out.writeNew(new ByteStringJrf("com/dorbevel/reflect/UndeclaredExceptionTypeException"));
        out.writeDuplicate();

        out.writeLoadObject(1 + arguments.length);
        out.writeInvokeMethod(CodeOutputStream.JAVA_LANG_OBJECT,
                new ByteStringJrf("getClass"), new ByteStringJrf("()Ljava/lang/Class;"), -1);
        out.writeInvokeMethod(CodeOutputStream.JAVA_LANG_CLASS,
                CodeOutputStream.GETNAME, CodeOutputStream.JAVA_LANG_STRING_RETURN, -1);

        out.writeLoadObject(1 + arguments.length);
        out.writeInvokeSpecialMethod(new ByteStringJrf("com/dorbevel/reflect/UndeclaredExceptionTypeException"),
                CodeOutputStream.INIT, new ByteStringJrf("(Ljava/lang/String;Ljava/lang/Throwable;)V"), 2);
        out.writeThrow();
    }
}

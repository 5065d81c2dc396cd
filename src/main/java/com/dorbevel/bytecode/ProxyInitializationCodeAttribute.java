/*
 * Builds the initializer code that fills the static Method fields used by proxy methods. For each
 * index i in the method list, it calls Proxy.__getCurrentMethod(i) and stores the result in
 * METHOD_i of the class being generated. The list order therefore has to match the methodID given
 * to each ProxyCodeAttribute. Only the size of the list is read.
 */
package com.dorbevel.bytecode;

import com.dorbevel.util.ByteStringJrf;

import java.io.IOException;
import java.util.List;

public class ProxyInitializationCodeAttribute extends CodeAttribute {
    protected List methods;

    public ProxyInitializationCodeAttribute(List methods) {
        this.methods = methods;
    }

    protected void writeCode(CodeOutputStream out) throws IOException {
        // METHOD_i = Proxy.__getCurrentMethod(i);

        for (int i = 0; i < this.methods.size(); i++) {
            out.writeIntegerConstant(i);
            out.writeInvokeStaticMethod(new ByteStringJrf("com/dorbevel/reflect/Proxy"),
                    new ByteStringJrf("__getCurrentMethod"),
                    new ByteStringJrf("(I)Ljava/lang/reflect/Method;"), 0);
            out.writePutStatic2(out.getSerialization().getType().getName(), new ByteStringJrf("METHOD_" + i), new ByteStringJrf("Ljava/lang/reflect/Method;"), false);
        }

        out.writeReturn();
    }
}

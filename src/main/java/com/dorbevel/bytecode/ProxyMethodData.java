/*
 * Describes one proxy method by name and descriptor and attaches the forwarding body generated by
 * ProxyCodeAttribute.
 */
package com.dorbevel.bytecode;

import com.dorbevel.util.ByteStringJrf;
import com.dorbevel.util.ClassUtilsJrf;

import java.lang.reflect.Method;

public class ProxyMethodData extends MethodData {

    public ProxyMethodData(Method m, int methodID) {
        // access flags: public final
        super(new ByteStringJrf(m.getName()), new ByteStringJrf(ClassUtilsJrf.getCodedArguments(m)),
                17);

        add(new ProxyCodeAttribute(m, methodID));
    }
}

/* Stand-in for Aspose.Email's com.aspose.email.PidNamePropertyDescriptor (commercial library, not on
 * Maven Central): a named MAPI property given by its name within a property set. */
package com.aspose.email;

import java.util.UUID;

public class PidNamePropertyDescriptor extends PropertyDescriptor {

    private final String name;
    private final int type;
    private final UUID propertySet;

    public PidNamePropertyDescriptor(String name, int type, UUID propertySet) {
        this.name = name;
        this.type = type;
        this.propertySet = propertySet;
    }

    @Override
    String key() {
        return "name:" + propertySet + ":" + name;
    }

    @Override
    int type() {
        return type;
    }
}

/* Stand-in for Aspose.Email's com.aspose.email.PidLidPropertyDescriptor (commercial library, not on
 * Maven Central): a named MAPI property given by its long id within a property set. */
package com.aspose.email;

import java.util.UUID;

public class PidLidPropertyDescriptor extends PropertyDescriptor {

    private final long id;
    private final int type;
    private final UUID propertySet;

    public PidLidPropertyDescriptor(long id, int type, UUID propertySet) {
        this.id = id;
        this.type = type;
        this.propertySet = propertySet;
    }

    @Override
    String key() {
        return "lid:" + propertySet + ":" + id;
    }

    @Override
    int type() {
        return type;
    }
}

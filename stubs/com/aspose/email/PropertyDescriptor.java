/* Stand-in for Aspose.Email's com.aspose.email.PropertyDescriptor (commercial library, not on Maven
 * Central): names one MAPI property of an item, by tag, by long id in a property set, or by name in a
 * property set. */
package com.aspose.email;

public abstract class PropertyDescriptor {

    /** A text that is the same for the same property, used to keep an item's properties apart. */
    abstract String key();

    /** The MAPI type of the values (a MapiPropertyType value). */
    abstract int type();
}

/* Stand-in for Aspose.Email's com.aspose.email.PidTagPropertyDescriptor (commercial library, not on
 * Maven Central): a tagged MAPI property; the tag holds the property id in its high 16 bits and
 * the MAPI type in its low 16 bits. */
package com.aspose.email;

public class PidTagPropertyDescriptor extends PropertyDescriptor {

    private final long tag;

    public PidTagPropertyDescriptor(long tag) {
        this.tag = tag;
    }

    long getTag() {
        return tag;
    }

    int getId() {
        return (int) ((tag >>> 16) & 0xFFFF);
    }

    @Override
    String key() {
        return "tag:" + Long.toHexString(tag);
    }

    @Override
    int type() {
        return (int) (tag & 0xFFFF);
    }
}

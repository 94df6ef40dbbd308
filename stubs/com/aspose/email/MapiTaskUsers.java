/* Stand-in for Aspose.Email's com.aspose.email.MapiTaskUsers (commercial library, not on Maven
 * Central): who owns and last changed a task, kept on the task. */
package com.aspose.email;

public class MapiTaskUsers {

    private String owner;
    private int ownership;
    private String lastUser;
    private String lastDelegate;

    public void setOwner(String owner) { this.owner = owner; }

    public void setOwnership(int ownership) { this.ownership = ownership; }

    public void setLastUser(String lastUser) { this.lastUser = lastUser; }

    public void setLastDelegate(String lastDelegate) { this.lastDelegate = lastDelegate; }
}
